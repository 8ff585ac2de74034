/*
 * Carries a camipro account reply, made of a required status and an optional balance, as a Thrift
 * struct and as a Parcelable. Builder enforces the required field, and the adapter writes status
 * as its integer value and balance only when present. The parcel form writes both fields in a
 * fixed order.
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

public final class CamiproAccountReply implements Struct, Parcelable {
  public static final Adapter<CamiproAccountReply, Builder> ADAPTER = new CamiproAccountReplyAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproAccountReply.class.getClassLoader();

  public final CamiproStatus status;
  /**
   * Null when the reply carried no balance.
   */
  public final Double balance;

  private CamiproAccountReply(Builder builder) {
    this.status = builder.status;
    this.balance = builder.balance;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproAccountReply)) return false;
    CamiproAccountReply that = (CamiproAccountReply) other;
    // Equal when status and balance match; two null balances count as equal.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.balance, that.balance);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, balance);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads these back in this order, so the two lines must stay in step
    // with it.
    dest.writeValue(this.status);
    dest.writeValue(this.balance);
  }

  public static final Creator<CamiproAccountReply> CREATOR = new Creator<CamiproAccountReply>() {
    @Override
    public CamiproAccountReply createFromParcel(Parcel source) {
      return new CamiproAccountReply(source);
    }

    @Override
    public CamiproAccountReply[] newArray(int size) {
      return new CamiproAccountReply[size];
    }
  };

  private CamiproAccountReply(Parcel source) {
    // Order matches writeToParcel: status first, then balance.
    this.status = (CamiproStatus) source.readValue(CLASS_LOADER);
    this.balance = (Double) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproAccountReply> {
    private CamiproStatus status;
    private Double balance;

    public Builder() {
    }

    public Builder(CamiproAccountReply struct) {
      this.status = struct.status;
      this.balance = struct.balance;
    }

    public Builder status(CamiproStatus status) {
      if (status == null) {
        // A null status is rejected at once, while balance accepts null.
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder balance(Double balance) {
      this.balance = balance;
      return this;
    }

    @Override
    public CamiproAccountReply build() {
      // Status is required, and a reply without it fails here.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new CamiproAccountReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.balance = null;
    }
  }

  private static final class CamiproAccountReplyAdapter implements Adapter<CamiproAccountReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproAccountReply struct) throws IOException {
      protocol.writeStructBegin("CamiproAccountReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Status goes out as its integer value; Builder makes sure it is set.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // An absent balance is left out of the stream, so a reader leaves it null.
      if (struct.balance != null) {
        protocol.writeFieldBegin("balance", 2, TType.DOUBLE);
        protocol.writeDouble(struct.balance);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproAccountReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // The integer is mapped back with findByValue. If that gives null the field stays
              // unset, and build then fails with IllegalStateException.
              CamiproStatus value = CamiproStatus.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              // A status field of another type is skipped, which also ends in that build failure.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.DOUBLE) {
              // Boxed into a Double for the builder.
              Double value = protocol.readDouble();
              builder.balance(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no valid status was read; a missing balance is allowed.
      return builder.build();
    }

    @Override
    public CamiproAccountReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
