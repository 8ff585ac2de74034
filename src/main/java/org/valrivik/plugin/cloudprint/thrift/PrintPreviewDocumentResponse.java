/*
 * Defines the reply to a print-preview request: a required status code plus an optional page
 * count. As with the other request and reply types, it encodes to Thrift through the nested
 * adapter and to an Android Parcel through writeToParcel and the Parcel constructor. Decoding goes
 * field by field into a Builder, and build() rejects a reply that lacks a usable status code.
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

public final class PrintPreviewDocumentResponse implements Struct, Parcelable {
  public static final Adapter<PrintPreviewDocumentResponse, Builder> ADAPTER = new PrintPreviewDocumentResponseAdapter();

  private static final ClassLoader CLASS_LOADER = PrintPreviewDocumentResponse.class.getClassLoader();

  /**
   * Required; both build() and the status setter refuse null.
   */
  public final CloudPrintStatusCode statusCode;
  /**
   * Optional and boxed, so null means the reply carried no count, which is different from a count
   * of zero.
   */
  public final Integer numberOfPages;

  private PrintPreviewDocumentResponse(Builder builder) {
    this.statusCode = builder.statusCode;
    this.numberOfPages = builder.numberOfPages;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PrintPreviewDocumentResponse)) return false;
    PrintPreviewDocumentResponse that = (PrintPreviewDocumentResponse) other;
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.numberOfPages, that.numberOfPages);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, numberOfPages);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here must match the Parcel constructor: the status code first, then the page
    // count.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.numberOfPages);
  }

  public static final Creator<PrintPreviewDocumentResponse> CREATOR = new Creator<PrintPreviewDocumentResponse>() {
    @Override
    public PrintPreviewDocumentResponse createFromParcel(Parcel source) {
      return new PrintPreviewDocumentResponse(source);
    }

    @Override
    public PrintPreviewDocumentResponse[] newArray(int size) {
      return new PrintPreviewDocumentResponse[size];
    }
  };

  /**
   * Bypasses Builder, so no required-field check runs when restoring from a Parcel.
   */
  private PrintPreviewDocumentResponse(Parcel source) {
    this.statusCode = (CloudPrintStatusCode) source.readValue(CLASS_LOADER);
    this.numberOfPages = (Integer) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<PrintPreviewDocumentResponse> {
    private CloudPrintStatusCode statusCode;
    private Integer numberOfPages;

    public Builder() {
    }

    public Builder(PrintPreviewDocumentResponse struct) {
      this.statusCode = struct.statusCode;
      this.numberOfPages = struct.numberOfPages;
    }

    /**
     * Rejects null at once. An unrecognised wire value never reaches this setter, because read()
     * checks the lookup result first.
     */
    public Builder statusCode(CloudPrintStatusCode statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Accepts null and any int, negative or zero included; no range is enforced.
     */
    public Builder numberOfPages(Integer numberOfPages) {
      this.numberOfPages = numberOfPages;
      return this;
    }

    @Override
    public PrintPreviewDocumentResponse build() {
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new PrintPreviewDocumentResponse(this);
    }

    @Override
    public void reset() {
      this.statusCode = null;
      this.numberOfPages = null;
    }
  }

  private static final class PrintPreviewDocumentResponseAdapter implements Adapter<PrintPreviewDocumentResponse, Builder> {
    @Override
    public void write(Protocol protocol, PrintPreviewDocumentResponse struct) throws IOException {
      protocol.writeStructBegin("PrintPreviewDocumentResponse");
      // Written without a null check, relying on build() having ensured the field is set.
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // Omitted from the wire when null, so a decoded copy of such a reply also has a null
      // numberOfPages.
      if (struct.numberOfPages != null) {
        protocol.writeFieldBegin("numberOfPages", 2, TType.I32);
        protocol.writeI32(struct.numberOfPages);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintPreviewDocumentResponse read(Protocol protocol, Builder builder) throws IOException {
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
              // If the number is not a known status, the field stays unset and build() below
              // throws IllegalStateException.
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // A field 2 of the wrong type is skipped and the count stays null; this does not fail
          // the decode, since the field is optional.
          case 2:
            if (field.typeId == TType.I32) {
              Integer value = protocol.readI32();
              builder.numberOfPages(value);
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
      // Requires only statusCode. For example, an input holding just field 2 with the value 3
      // still throws here.
      return builder.build();
    }

    @Override
    public PrintPreviewDocumentResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
