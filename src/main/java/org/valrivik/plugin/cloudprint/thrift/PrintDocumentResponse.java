/*
 * Defines the reply to a print request, carrying a single required status code. It can be encoded
 * with Thrift through the nested adapter or with an Android Parcel. Decoding feeds a Builder and
 * calls build(), so a reply without a recognised status code throws instead of producing an
 * instance.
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

public final class PrintDocumentResponse implements Struct, Parcelable {
  public static final Adapter<PrintDocumentResponse, Builder> ADAPTER = new PrintDocumentResponseAdapter();

  private static final ClassLoader CLASS_LOADER = PrintDocumentResponse.class.getClassLoader();

  /**
   * Required field; both Builder paths refuse to leave it null.
   */
  public final CloudPrintStatusCode statusCode;

  private PrintDocumentResponse(Builder builder) {
    this.statusCode = builder.statusCode;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PrintDocumentResponse)) return false;
    PrintDocumentResponse that = (PrintDocumentResponse) other;
    return Objects.equals(this.statusCode, that.statusCode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcel layout is this single value, which the Parcel constructor reads back in the same
    // position.
    dest.writeValue(this.statusCode);
  }

  public static final Creator<PrintDocumentResponse> CREATOR = new Creator<PrintDocumentResponse>() {
    @Override
    public PrintDocumentResponse createFromParcel(Parcel source) {
      return new PrintDocumentResponse(source);
    }

    @Override
    public PrintDocumentResponse[] newArray(int size) {
      return new PrintDocumentResponse[size];
    }
  };

  private PrintDocumentResponse(Parcel source) {
    this.statusCode = (CloudPrintStatusCode) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<PrintDocumentResponse> {
    private CloudPrintStatusCode statusCode;

    public Builder() {
    }

    public Builder(PrintDocumentResponse struct) {
      this.statusCode = struct.statusCode;
    }

    /**
     * Throws on null immediately; build() repeats the check for builders whose setter was never
     * called.
     */
    public Builder statusCode(CloudPrintStatusCode statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Throws IllegalStateException while statusCode is unset, including right after reset().
     */
    @Override
    public PrintDocumentResponse build() {
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new PrintDocumentResponse(this);
    }

    @Override
    public void reset() {
      this.statusCode = null;
    }
  }

  private static final class PrintDocumentResponseAdapter implements Adapter<PrintDocumentResponse, Builder> {
    @Override
    public void write(Protocol protocol, PrintDocumentResponse struct) throws IOException {
      protocol.writeStructBegin("PrintDocumentResponse");
      // Written unconditionally as its numeric value; build() ensures it is present for instances
      // made through Builder.
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintDocumentResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // A matching id with the wrong wire type is skipped, and so is any unknown id, so only a
        // correctly typed field 1 can set the status.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              CloudPrintStatusCode value = CloudPrintStatusCode.findByValue(protocol.readI32());
              // A number that findByValue does not recognise leaves statusCode unset. build() then
              // throws, so an unknown status fails the whole decode rather than being dropped.
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Runs only after the stop marker, so the required-field check covers the entire input.
      return builder.build();
    }

    @Override
    public PrintDocumentResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
