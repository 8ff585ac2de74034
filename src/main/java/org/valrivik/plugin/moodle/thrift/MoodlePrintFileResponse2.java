/*
 * Holds the reply to a print-file request: a required status code and an optional document id,
 * which cannot change once the object is built. Instances come from Builder.build(), from ADAPTER
 * reading a Thrift protocol, or from an Android Parcel through CREATOR, and they go back out
 * through ADAPTER.write or writeToParcel. Reading fills a Builder one field at a time and ends in
 * build(), so decoded data passes the same required-field check as objects built by hand.
 */
package org.valrivik.plugin.moodle.thrift;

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

public final class MoodlePrintFileResponse2 implements Struct, Parcelable {
  /**
   * A shared codec with no state of its own. Both write(Protocol) below and the service client's
   * printFile reply parsing use it.
   */
  public static final Adapter<MoodlePrintFileResponse2, Builder> ADAPTER = new MoodlePrintFileResponse2Adapter();

  /**
   * Passed to Parcel.readValue so that values of this package's types, such as the status code,
   * can be resolved when the object is unparceled.
   */
  private static final ClassLoader CLASS_LOADER = MoodlePrintFileResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  /**
   * Boxed so that absence can be represented. Null means field 2 was not on the wire, and the
   * adapter then leaves it out when writing.
   */
  public final Long documentId;

  private MoodlePrintFileResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    this.documentId = builder.documentId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodlePrintFileResponse2)) return false;
    MoodlePrintFileResponse2 that = (MoodlePrintFileResponse2) other;
    // Null-aware value equality over both fields. hashCode below uses the same two fields, so
    // equal objects hash alike.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.documentId, that.documentId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, documentId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match the Parcel constructor, which reads statusCode and then documentId.
    // writeValue tags each value with its type, so a null documentId survives the round trip.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.documentId);
  }

  public static final Creator<MoodlePrintFileResponse2> CREATOR = new Creator<MoodlePrintFileResponse2>() {
    @Override
    public MoodlePrintFileResponse2 createFromParcel(Parcel source) {
      return new MoodlePrintFileResponse2(source);
    }

    @Override
    public MoodlePrintFileResponse2[] newArray(int size) {
      return new MoodlePrintFileResponse2[size];
    }
  };

  /**
   * Reads the two values in the same order writeToParcel wrote them.
   */
  private MoodlePrintFileResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    this.documentId = (Long) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodlePrintFileResponse2> {
    private MoodleStatusCode2 statusCode;
    private Long documentId;

    public Builder() {
    }

    public Builder(MoodlePrintFileResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.documentId = struct.documentId;
    }

    /**
     * Rejects null at once, so a status code that has been set can only be cleared through
     * reset().
     */
    public Builder statusCode(MoodleStatusCode2 statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Accepts null, which leaves the optional field absent.
     */
    public Builder documentId(Long documentId) {
      this.documentId = documentId;
      return this;
    }

    @Override
    public MoodlePrintFileResponse2 build() {
      // For example, new Builder().documentId(7L).build() throws here because no status code was
      // ever set.
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new MoodlePrintFileResponse2(this);
    }

    @Override
    public void reset() {
      // Returns the builder to the empty state of the no-argument constructor so that it can be
      // reused.
      this.statusCode = null;
      this.documentId = null;
    }
  }

  private static final class MoodlePrintFileResponse2Adapter implements Adapter<MoodlePrintFileResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodlePrintFileResponse2 struct) throws IOException {
      // Field 1 is always written as the enum's numeric value. Field 2 is written only when
      // present, and then the STOP marker ends the struct.
      protocol.writeStructBegin("MoodlePrintFileResponse2");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      if (struct.documentId != null) {
        protocol.writeFieldBegin("documentId", 2, TType.I64);
        protocol.writeI64(struct.documentId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePrintFileResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // Loops until the STOP marker. Fields may arrive in any order, and ids this code does not
        // know are skipped, so a peer that sends extra fields can still be read.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An integer that findByValue does not map gives null and leaves statusCode unset.
              // Unless another field 1 supplies a value, build() below then throws
              // IllegalStateException.
              MoodleStatusCode2 value = MoodleStatusCode2.findByValue(protocol.readI32());
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              // A known field id with an unexpected wire type is skipped instead of failing the
              // whole read.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.I64) {
              Long value = protocol.readI64();
              builder.documentId(value);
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
      // Throws IllegalStateException when field 1 never arrived with a recognised value.
      return builder.build();
    }

    @Override
    public MoodlePrintFileResponse2 read(Protocol protocol) throws IOException {
      // Starts from an empty builder. With the two-argument form, a caller can pass a pre-filled
      // builder instead, and only the fields present in the stream overwrite its values.
      return read(protocol, new Builder());
    }
  }
}
