/*
 * Holds a required status code and an optional string id, converted to and from Thrift encoding
 * and Android parcels. The adapter writes the status as I32 field 1 and the id as string field 2,
 * but only when the id is set. Reading fills a Builder until STOP and leaves build() to insist on
 * a status. The parcel form writes the status and then the id, and the Parcel constructor reads
 * them back in that order.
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

public final class MoodleForumAddResponse2 implements Struct, Parcelable {
  /**
   * One stateless codec, used by write() and by readers of this struct.
   */
  public static final Adapter<MoodleForumAddResponse2, Builder> ADAPTER = new MoodleForumAddResponse2Adapter();

  /**
   * Used by readValue to load the enum class when rebuilding from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = MoodleForumAddResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  /**
   * Optional; null when it was not set or was not present in the stream.
   */
  public final String id;

  private MoodleForumAddResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    this.id = builder.id;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleForumAddResponse2)) return false;
    MoodleForumAddResponse2 that = (MoodleForumAddResponse2) other;
    // Two responses with the same status and both ids null are equal.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.id, that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Must stay in the order the Parcel constructor reads: status, then id.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.id);
  }

  public static final Creator<MoodleForumAddResponse2> CREATOR = new Creator<MoodleForumAddResponse2>() {
    @Override
    public MoodleForumAddResponse2 createFromParcel(Parcel source) {
      return new MoodleForumAddResponse2(source);
    }

    @Override
    public MoodleForumAddResponse2[] newArray(int size) {
      return new MoodleForumAddResponse2[size];
    }
  };

  private MoodleForumAddResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    this.id = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleForumAddResponse2> {
    private MoodleStatusCode2 statusCode;
    private String id;

    public Builder() {
    }

    /**
     * Copies both references from an existing response.
     */
    public Builder(MoodleForumAddResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.id = struct.id;
    }

    /**
     * Rejects null at once; build() separately rejects a status that was never set.
     */
    public Builder statusCode(MoodleStatusCode2 statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Accepts null so the id can be cleared, and the writer then omits field 2.
     */
    public Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public MoodleForumAddResponse2 build() {
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new MoodleForumAddResponse2(this);
    }

    @Override
    public void reset() {
      this.statusCode = null;
      this.id = null;
    }
  }

  private static final class MoodleForumAddResponse2Adapter implements Adapter<MoodleForumAddResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleForumAddResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleForumAddResponse2");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      // build() guarantees statusCode is set for instances made by a Builder, so its numeric value
      // can be written directly.
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // A null id is left out of the stream instead of being written as an empty string.
      if (struct.id != null) {
        protocol.writeFieldBegin("id", 2, TType.STRING);
        protocol.writeString(struct.id);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumAddResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unknown number yields null, which keeps the status unset, so build() throws
              // unless the builder already held one.
              MoodleStatusCode2 value = MoodleStatusCode2.findByValue(protocol.readI32());
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              // A later field 2 overwrites an earlier one.
              builder.id(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Skips unknown ids and their payload, so the next readFieldBegin starts at a field
            // boundary.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Checks the required status after the struct end has been read.
      return builder.build();
    }

    @Override
    public MoodleForumAddResponse2 read(Protocol protocol) throws IOException {
      // Decodes into a fresh builder so no earlier values carry over.
      return read(protocol, new Builder());
    }
  }
}
