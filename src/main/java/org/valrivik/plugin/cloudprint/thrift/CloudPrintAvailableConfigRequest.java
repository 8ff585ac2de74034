/*
 * Thrift struct carrying an optional document id, also Parcelable so it can be passed through a
 * Parcel. Instances are immutable and are created through Builder. ADAPTER writes and reads the
 * Thrift form: it writes field 1 as an i64 only when the id is set, and when reading it skips
 * unknown or mistyped fields. The Parcel form stores the id with writeValue, so a null id survives
 * the round trip.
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

public final class CloudPrintAvailableConfigRequest implements Struct, Parcelable {
  public static final Adapter<CloudPrintAvailableConfigRequest, Builder> ADAPTER = new CloudPrintAvailableConfigRequestAdapter();

  /**
   * Passed to readValue so it can load the boxed Long when reading from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = CloudPrintAvailableConfigRequest.class.getClassLoader();

  /**
   * null means the id is absent, and it is then left out of the Thrift output.
   */
  public final Long documentId;

  private CloudPrintAvailableConfigRequest(Builder builder) {
    this.documentId = builder.documentId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CloudPrintAvailableConfigRequest)) return false;
    CloudPrintAvailableConfigRequest that = (CloudPrintAvailableConfigRequest) other;
    // Objects.equals treats two null ids as equal.
    return Objects.equals(this.documentId, that.documentId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(documentId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue records the value's type along with it, so a null id is written and read back as
    // null.
    dest.writeValue(this.documentId);
  }

  public static final Creator<CloudPrintAvailableConfigRequest> CREATOR = new Creator<CloudPrintAvailableConfigRequest>() {
    @Override
    public CloudPrintAvailableConfigRequest createFromParcel(Parcel source) {
      return new CloudPrintAvailableConfigRequest(source);
    }

    @Override
    public CloudPrintAvailableConfigRequest[] newArray(int size) {
      return new CloudPrintAvailableConfigRequest[size];
    }
  };

  private CloudPrintAvailableConfigRequest(Parcel source) {
    // Must read the one value that writeToParcel writes.
    this.documentId = (Long) source.readValue(CLASS_LOADER);
  }

  /**
   * Mutable. reset sets the id back to null so the builder can be reused.
   */
  public static final class Builder implements StructBuilder<CloudPrintAvailableConfigRequest> {
    private Long documentId;

    public Builder() {
    }

    public Builder(CloudPrintAvailableConfigRequest struct) {
      this.documentId = struct.documentId;
    }

    public Builder documentId(Long documentId) {
      this.documentId = documentId;
      return this;
    }

    @Override
    public CloudPrintAvailableConfigRequest build() {
      return new CloudPrintAvailableConfigRequest(this);
    }

    @Override
    public void reset() {
      this.documentId = null;
    }
  }

  private static final class CloudPrintAvailableConfigRequestAdapter implements Adapter<CloudPrintAvailableConfigRequest, Builder> {
    @Override
    public void write(Protocol protocol, CloudPrintAvailableConfigRequest struct) throws IOException {
      protocol.writeStructBegin("CloudPrintAvailableConfigRequest");
      // An absent id is not written at all, so a reader leaves it unset.
      if (struct.documentId != null) {
        protocol.writeFieldBegin("documentId", 1, TType.I64);
        // Unboxing cannot fail here, because null was excluded above.
        protocol.writeI64(struct.documentId);
        protocol.writeFieldEnd();
      }
      // The stop marker tells a reader that the struct's fields have ended.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CloudPrintAvailableConfigRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // Reading ends at the stop marker that write emits.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 with a type other than i64 is skipped rather than misread.
            if (field.typeId == TType.I64) {
              Long value = protocol.readI64();
              builder.documentId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so extra fields in the input do not stop reading.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // If the builder passed in already holds an id and the input has no usable field 1, that id
      // is kept in the result.
      return builder.build();
    }

    @Override
    public CloudPrintAvailableConfigRequest read(Protocol protocol) throws IOException {
      // Uses a fresh builder, so no earlier value can carry over into the result.
      return read(protocol, new Builder());
    }
  }
}
