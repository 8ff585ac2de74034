/*
 * Holds a balance reply: a required status code and an optional balance, usable as a Thrift struct
 * and as an Android Parcel. Builder requires statusCode but lets balance stay null. The adapter
 * writes the status as its integer code in field 1, and writes field 2 only when a balance exists.
 * On reading it maps the code back through CloudPrintStatusCode.findByValue and skips unknown
 * fields, and the Parcel methods keep the order statusCode then balance.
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

public final class PrintAccountBalanceResponse implements Struct, Parcelable {
  /**
   * The one serializer used by write below and by GetAccountBalanceCall to decode replies.
   */
  public static final Adapter<PrintAccountBalanceResponse, Builder> ADAPTER = new PrintAccountBalanceResponseAdapter();

  private static final ClassLoader CLASS_LOADER = PrintAccountBalanceResponse.class.getClassLoader();

  public final CloudPrintStatusCode statusCode;
  /**
   * Null when the reply carried no balance field.
   */
  public final Double balance;

  /**
   * Reached only through build, which has already checked statusCode.
   */
  private PrintAccountBalanceResponse(Builder builder) {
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
    if (!(other instanceof PrintAccountBalanceResponse)) return false;
    PrintAccountBalanceResponse that = (PrintAccountBalanceResponse) other;
    // Objects.equals treats two null balances as equal.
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
    // readValue in the Parcel constructor must take these back in this same order.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.balance);
  }

  public static final Creator<PrintAccountBalanceResponse> CREATOR = new Creator<PrintAccountBalanceResponse>() {
    @Override
    public PrintAccountBalanceResponse createFromParcel(Parcel source) {
      return new PrintAccountBalanceResponse(source);
    }

    @Override
    public PrintAccountBalanceResponse[] newArray(int size) {
      return new PrintAccountBalanceResponse[size];
    }
  };

  /**
   * Reads in writeToParcel's order; unlike build, nothing here checks that statusCode is non-null.
   */
  private PrintAccountBalanceResponse(Parcel source) {
    this.statusCode = (CloudPrintStatusCode) source.readValue(CLASS_LOADER);
    this.balance = (Double) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<PrintAccountBalanceResponse> {
    private CloudPrintStatusCode statusCode;
    private Double balance;

    public Builder() {
    }

    public Builder(PrintAccountBalanceResponse struct) {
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
    public PrintAccountBalanceResponse build() {
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new PrintAccountBalanceResponse(this);
    }

    @Override
    public void reset() {
      // After reset, build fails until statusCode is set again.
      this.statusCode = null;
      this.balance = null;
    }
  }

  private static final class PrintAccountBalanceResponseAdapter implements Adapter<PrintAccountBalanceResponse, Builder> {
    @Override
    public void write(Protocol protocol, PrintAccountBalanceResponse struct) throws IOException {
      protocol.writeStructBegin("PrintAccountBalanceResponse");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      // statusCode is non-null because build checked it; its integer code is what goes on the
      // wire, so FILE_TOO_BIG goes out as 3.
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // An optional field: a null balance is left out entirely and reads back as null.
      if (struct.balance != null) {
        protocol.writeFieldBegin("balance", 2, TType.DOUBLE);
        protocol.writeDouble(struct.balance);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintAccountBalanceResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              CloudPrintStatusCode value = CloudPrintStatusCode.findByValue(protocol.readI32());
              // An unknown code such as 9 maps to null and is ignored here, so build later throws
              // IllegalStateException as if the field were absent.
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.DOUBLE) {
              // The primitive double is boxed so it fits the nullable Double field.
              Double value = protocol.readDouble();
              builder.balance(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so newer replies with extra fields still parse.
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
    public PrintAccountBalanceResponse read(Protocol protocol) throws IOException {
      // Uses a fresh Builder so each read starts with both fields unset.
      return read(protocol, new Builder());
    }
  }
}
