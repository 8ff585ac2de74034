/*
 * Holds the reply to an account recharge: a required status code and an optional resulting
 * balance, usable as a Thrift struct and as an Android Parcel. Builder enforces statusCode and
 * lets balance be null. The adapter writes the status's integer code as field 1 and adds field 2
 * only when a balance is present. When reading, it converts the code with
 * CloudPrintStatusCode.findByValue, skips unknown fields, and builds at the end, so a missing or
 * unrecognized status fails the read.
 */
package org.valrivik.plugin.cloudprint.thrift;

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

public final class PrintAccountTransferResponse implements Struct, Parcelable {
  /**
   * RechargeAccountCall.receive decodes the reply with this adapter.
   */
  public static final Adapter<PrintAccountTransferResponse, Builder> ADAPTER = new PrintAccountTransferResponseAdapter();

  private static final ClassLoader CLASS_LOADER = PrintAccountTransferResponse.class.getClassLoader();

  public final CloudPrintStatusCode statusCode;
  /**
   * Null when the reply carried no balance field.
   */
  public final Double balance;

  /**
   * Reached only through build, which has already checked statusCode.
   */
  private PrintAccountTransferResponse(Builder builder) {
    this.statusCode = builder.statusCode;
    this.balance = builder.balance;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PrintAccountTransferResponse)) return false;
    PrintAccountTransferResponse that = (PrintAccountTransferResponse) other;
    // Two replies with null balances and the same status compare equal.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.balance, that.balance);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, balance);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads statusCode first and then balance, so this order must not
    // change.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.balance);
  }

  public static final Creator<PrintAccountTransferResponse> CREATOR = new Creator<PrintAccountTransferResponse>() {
    @Override
    public PrintAccountTransferResponse createFromParcel(Parcel source) {
      return new PrintAccountTransferResponse(source);
    }

    @Override
    public PrintAccountTransferResponse[] newArray(int size) {
      return new PrintAccountTransferResponse[size];
    }
  };

  /**
   * Restores the fields without the builder's check, so statusCode is taken exactly as the parcel
   * held it.
   */
  private PrintAccountTransferResponse(Parcel source) {
    this.statusCode = (CloudPrintStatusCode) source.readValue(CLASS_LOADER);
    this.balance = (Double) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<PrintAccountTransferResponse> {
    private CloudPrintStatusCode statusCode;
    private Double balance;

    public Builder() {
    }

    public Builder(PrintAccountTransferResponse struct) {
      this.statusCode = struct.statusCode;
      this.balance = struct.balance;
    }

    /**
     * Rejects null at once, while the balance setter below accepts null.
     */
    public Builder statusCode(CloudPrintStatusCode statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    public Builder balance(Double balance) {
      this.balance = balance;
      return this;
    }

    @Override
    public PrintAccountTransferResponse build() {
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new PrintAccountTransferResponse(this);
    }

    @Override
    public void reset() {
      // After reset, build fails until statusCode is set again.
      this.statusCode = null;
      this.balance = null;
    }
  }

  private static final class PrintAccountTransferResponseAdapter implements Adapter<PrintAccountTransferResponse, Builder> {
    @Override
    public void write(Protocol protocol, PrintAccountTransferResponse struct) throws IOException {
      protocol.writeStructBegin("PrintAccountTransferResponse");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      // The enum's integer code goes on the wire, so PRINT_ERROR is written as 5.
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // Leaves the optional field out entirely when balance is null.
      if (struct.balance != null) {
        protocol.writeFieldBegin("balance", 2, TType.DOUBLE);
        protocol.writeDouble(struct.balance);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintAccountTransferResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // A code of 4 becomes UNSUPPORTED_FILE_FORMAT, while 7 becomes null and is not
              // stored.
              CloudPrintStatusCode value = CloudPrintStatusCode.findByValue(protocol.readI32());
              // Dropping a null here means an unknown code ends in IllegalStateException from
              // build instead of a half-filled reply.
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.DOUBLE) {
              // The primitive double is boxed for the nullable Double field.
              Double value = protocol.readDouble();
              builder.balance(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so replies with added fields still parse.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no known status code was read.
      return builder.build();
    }

    @Override
    public PrintAccountTransferResponse read(Protocol protocol) throws IOException {
      // Uses a fresh Builder so each read starts with both fields unset.
      return read(protocol, new Builder());
    }
  }
}
