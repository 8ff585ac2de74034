/*
 * Holds a Thrift request carrying a single required amount, sent as field 1 with type DOUBLE. The
 * Builder refuses null and build refuses an unset amount, so every instance has one. The adapter
 * writes the amount between struct markers and a stop marker. Its read loop accepts field 1 only
 * when the wire type is DOUBLE, and skips everything else. Parcel support writes and reads the
 * single boxed value.
 */
package org.valrivik.plugin.camipro.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

public final class CamiproRechargeRequest implements Struct, Parcelable {
  public static final Adapter<CamiproRechargeRequest, Builder> ADAPTER = new CamiproRechargeRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproRechargeRequest.class.getClassLoader();

  /**
   * This is never null in a built instance.
   */
  public final Double amount;

  private CamiproRechargeRequest(Builder builder) {
    this.amount = builder.amount;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproRechargeRequest)) return false;
    CamiproRechargeRequest that = (CamiproRechargeRequest) other;
    // Double.equals compares bit patterns, so requests for NaN are equal to each other, while 0.0
    // and -0.0 are not.
    return Objects.equals(this.amount, that.amount);
  }

  @Override
  public int hashCode() {
    return Objects.hash(amount);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The one value written here is the one the Parcel constructor reads back.
    dest.writeValue(this.amount);
  }

  public static final Creator<CamiproRechargeRequest> CREATOR = new Creator<CamiproRechargeRequest>() {
    @Override
    public CamiproRechargeRequest createFromParcel(Parcel source) {
      return new CamiproRechargeRequest(source);
    }

    @Override
    public CamiproRechargeRequest[] newArray(int size) {
      return new CamiproRechargeRequest[size];
    }
  };

  private CamiproRechargeRequest(Parcel source) {
    // The cast relies on writeToParcel having stored a Double.
    this.amount = (Double) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproRechargeRequest> {
    private Double amount;

    public Builder() {
    }

    public Builder(CamiproRechargeRequest struct) {
      this.amount = struct.amount;
    }

    public Builder amount(Double amount) {
      // Null is rejected at once, so an amount can only be unset by reset.
      if (amount == null) {
        throw new NullPointerException("Required field 'amount' cannot be null");
      }
      this.amount = amount;
      return this;
    }

    @Override
    public CamiproRechargeRequest build() {
      // This fires when decoding finds no DOUBLE field 1 before the stop marker.
      if (this.amount == null) {
        throw new IllegalStateException("Required field 'amount' is missing");
      }
      return new CamiproRechargeRequest(this);
    }

    @Override
    public void reset() {
      this.amount = null;
    }
  }

  private static final class CamiproRechargeRequestAdapter implements Adapter<CamiproRechargeRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproRechargeRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproRechargeRequest");
      protocol.writeFieldBegin("amount", 1, TType.DOUBLE);
      // This unboxes amount, which build guarantees is non-null.
      protocol.writeDouble(struct.amount);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproRechargeRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 with another wire type, for example an I32 holding 5, is skipped and not
            // converted, so build later reports the amount as missing.
            if (field.typeId == TType.DOUBLE) {
              Double value = protocol.readDouble();
              // The setter overwrites, so a repeated field 1 keeps the last amount read.
              builder.amount(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped by wire type so the next header is read correctly.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // This throws IllegalStateException when no valid amount was decoded.
      return builder.build();
    }

    @Override
    public CamiproRechargeRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
