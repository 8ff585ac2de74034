/*
 * Attachment value with a required id and name. It moves to and from a Thrift Protocol through
 * ADAPTER and an Android Parcel through writeToParcel and CREATOR, and code builds it through
 * Builder. Builder.build, and so the Thrift reader, never yields an instance with either field
 * null. Equality and hash compare both fields.
 */
package org.valrivik.plugin.communication.thrift;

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

public final class CommAttachment implements Struct, Parcelable {
  public static final Adapter<CommAttachment, Builder> ADAPTER = new CommAttachmentAdapter();

  /**
   * Passed to readValue so the Parcel resolves value classes with this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = CommAttachment.class.getClassLoader();

  public final String id;
  public final String name;

  private CommAttachment(Builder builder) {
    this.id = builder.id;
    this.name = builder.name;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommAttachment)) return false;
    CommAttachment that = (CommAttachment) other;
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue tags each value with its type. The Parcel constructor must read id and then name,
    // in this same order.
    dest.writeValue(this.id);
    dest.writeValue(this.name);
  }

  public static final Creator<CommAttachment> CREATOR = new Creator<CommAttachment>() {
    @Override
    public CommAttachment createFromParcel(Parcel source) {
      return new CommAttachment(source);
    }

    @Override
    public CommAttachment[] newArray(int size) {
      return new CommAttachment[size];
    }
  };

  private CommAttachment(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.name = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommAttachment> {
    private String id;
    private String name;

    public Builder() {
    }

    public Builder(CommAttachment struct) {
      this.id = struct.id;
      this.name = struct.name;
    }

    /**
     * Null is rejected at once with NullPointerException, so a bad value fails at the call and not
     * later in build.
     */
    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Required field 'name' cannot be null");
      }
      this.name = name;
      return this;
    }

    @Override
    public CommAttachment build() {
      // Catches a Builder on which id or name was never set, such as a new Builder or one after
      // reset.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }
      return new CommAttachment(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.name = null;
    }
  }

  private static final class CommAttachmentAdapter implements Adapter<CommAttachment, Builder> {
    @Override
    public void write(Protocol protocol, CommAttachment struct) throws IOException {
      // Writes id as field 1 and name as field 2, both strings, then a stop marker. Neither is
      // checked for null because build guarantees both.
      protocol.writeStructBegin("CommAttachment");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("name", 2, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommAttachment read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Fields are matched by id, not by position. A known id with the wrong type, and any
        // unknown id, is skipped, so a sender with extra fields still parses.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.id(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.name(value);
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
      // If field 1 or field 2 never arrived as a string, build throws IllegalStateException; for
      // example, a struct holding only field 2 fails on id.
      return builder.build();
    }

    @Override
    public CommAttachment read(Protocol protocol) throws IOException {
      // Starts from an empty Builder. The two-argument form accepts a prefilled Builder whose
      // values stay unless the stream replaces them.
      return read(protocol, new Builder());
    }
  }
}
