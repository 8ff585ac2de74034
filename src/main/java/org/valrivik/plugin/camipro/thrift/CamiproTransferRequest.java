/*
 * Describes a credit transfer to send: a recipient string and an amount, both required. The
 * Builder refuses null for either, and build checks that both were set. The adapter writes them as
 * Thrift fields 1 (string) and 2 (double). It reads them back through a Builder, so decoding a
 * request that lacks either field throws. An Android Parcel carries the same two values in field
 * order.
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

public final class CamiproTransferRequest implements Struct, Parcelable {
  public static final Adapter<CamiproTransferRequest, Builder> ADAPTER = new CamiproTransferRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproTransferRequest.class.getClassLoader();

  /**
   * This field is required and is passed to the adapter's writeString as it is.
   */
  public final String recipient;
  /**
   * This field is required and is unboxed when written.
   */
  public final Double amount;

  private CamiproTransferRequest(Builder builder) {
    this.recipient = builder.recipient;
    this.amount = builder.amount;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproTransferRequest)) return false;
    CamiproTransferRequest that = (CamiproTransferRequest) other;
    return Objects.equals(this.recipient, that.recipient)
        && Objects.equals(this.amount, that.amount);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recipient, amount);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Recipient is written before amount, and the Parcel constructor reads them back in that
    // order.
    dest.writeValue(this.recipient);
    dest.writeValue(this.amount);
  }

  public static final Creator<CamiproTransferRequest> CREATOR = new Creator<CamiproTransferRequest>() {
    @Override
    public CamiproTransferRequest createFromParcel(Parcel source) {
      return new CamiproTransferRequest(source);
    }

    @Override
    public CamiproTransferRequest[] newArray(int size) {
      return new CamiproTransferRequest[size];
    }
  };

  private CamiproTransferRequest(Parcel source) {
    this.recipient = (String) source.readValue(CLASS_LOADER);
    this.amount = (Double) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproTransferRequest> {
    private String recipient;
    private Double amount;

    public Builder() {
    }

    public Builder(CamiproTransferRequest struct) {
      this.recipient = struct.recipient;
      this.amount = struct.amount;
    }

    /**
     * Only null is checked here, so an empty string is accepted.
     */
    public Builder recipient(String recipient) {
      if (recipient == null) {
        throw new NullPointerException("Required field 'recipient' cannot be null");
      }
      this.recipient = recipient;
      return this;
    }

    /**
     * Any non-null Double passes, including zero or a negative value; the builder does no range
     * check.
     */
    public Builder amount(Double amount) {
      if (amount == null) {
        throw new NullPointerException("Required field 'amount' cannot be null");
      }
      this.amount = amount;
      return this;
    }

    @Override
    public CamiproTransferRequest build() {
      // Recipient is checked first, so a builder missing both fields reports recipient in the
      // exception.
      if (this.recipient == null) {
        throw new IllegalStateException("Required field 'recipient' is missing");
      }
      if (this.amount == null) {
        throw new IllegalStateException("Required field 'amount' is missing");
      }
      return new CamiproTransferRequest(this);
    }

    @Override
    public void reset() {
      this.recipient = null;
      this.amount = null;
    }
  }

  private static final class CamiproTransferRequestAdapter implements Adapter<CamiproTransferRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproTransferRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproTransferRequest");
      // Both fields are written without null checks, unlike the optional fields in the reply
      // structs.
      protocol.writeFieldBegin("recipient", 1, TType.STRING);
      protocol.writeString(struct.recipient);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("amount", 2, TType.DOUBLE);
      protocol.writeDouble(struct.amount);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproTransferRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field with the expected id but another type is skipped, and that field then counts
            // as missing when build runs.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.recipient(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.DOUBLE) {
              Double value = protocol.readDouble();
              builder.amount(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped according to their type.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A struct holding only a recipient, for example, fails with "Required field 'amount' is
      // missing".
      return builder.build();
    }

    @Override
    public CamiproTransferRequest read(Protocol protocol) throws IOException {
      // Each read uses a fresh Builder, so values from an earlier read never carry over.
      return read(protocol, new Builder());
    }
  }
}
