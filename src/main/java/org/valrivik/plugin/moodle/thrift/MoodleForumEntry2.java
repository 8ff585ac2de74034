/*
 * Represents one forum entry as three strings: a required id, an optional subject and a required
 * message. Values enter through the Builder, which rejects null in the required setters and checks
 * the required fields again in build(). They leave either through the nested adapter's Thrift
 * write and read or through an Android Parcel. Both forum response structs call this adapter once
 * per list element, so each write and each read must cover exactly one struct, including its stop
 * marker.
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

public final class MoodleForumEntry2 implements Struct, Parcelable {
  /**
   * Shared by both forum response structs to encode and decode their list elements.
   */
  public static final Adapter<MoodleForumEntry2, Builder> ADAPTER = new MoodleForumEntry2Adapter();

  /**
   * Passed to Parcel.readValue when the three strings are read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodleForumEntry2.class.getClassLoader();

  public final String id;
  public final String subject;
  public final String message;

  private MoodleForumEntry2(Builder builder) {
    this.id = builder.id;
    this.subject = builder.subject;
    this.message = builder.message;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleForumEntry2)) return false;
    MoodleForumEntry2 that = (MoodleForumEntry2) other;
    // All three strings take part in the comparison; a null subject equals only another null
    // subject.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.subject, that.subject)
        && Objects.equals(this.message, that.message);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hash(id, subject, message);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The parcel order is id, subject, message, and the Parcel constructor must read in exactly
    // that order.
    dest.writeValue(this.id);
    dest.writeValue(this.subject);
    dest.writeValue(this.message);
  }

  public static final Creator<MoodleForumEntry2> CREATOR = new Creator<MoodleForumEntry2>() {
    @Override
    public MoodleForumEntry2 createFromParcel(Parcel source) {
      return new MoodleForumEntry2(source);
    }

    @Override
    public MoodleForumEntry2[] newArray(int size) {
      return new MoodleForumEntry2[size];
    }
  };

  private MoodleForumEntry2(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.subject = (String) source.readValue(CLASS_LOADER);
    this.message = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleForumEntry2> {
    private String id;
    private String subject;
    private String message;

    public Builder() {
    }

    /**
     * Copies all three values from an existing entry, so a caller can change one field and build a
     * new entry.
     */
    public Builder(MoodleForumEntry2 struct) {
      this.id = struct.id;
      this.subject = struct.subject;
      this.message = struct.message;
    }

    public Builder id(String id) {
      // Failing here points at the exact setter that received null. build() covers the other case,
      // where the setter was never called at all.
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    /**
     * subject is the only field allowed to be null; the writer then omits field 2.
     */
    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder message(String message) {
      if (message == null) {
        throw new NullPointerException("Required field 'message' cannot be null");
      }
      this.message = message;
      return this;
    }

    @Override
    public MoodleForumEntry2 build() {
      // The fields are checked in order, id first and then message, so a builder missing both
      // reports id.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.message == null) {
        throw new IllegalStateException("Required field 'message' is missing");
      }
      return new MoodleForumEntry2(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder starts empty again.
      this.id = null;
      this.subject = null;
      this.message = null;
    }
  }

  private static final class MoodleForumEntry2Adapter implements Adapter<MoodleForumEntry2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleForumEntry2 struct) throws IOException {
      protocol.writeStructBegin("MoodleForumEntry2");
      // id and message are written without null checks because build() guarantees both; only
      // subject is guarded.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      if (struct.subject != null) {
        protocol.writeFieldBegin("subject", 2, TType.STRING);
        protocol.writeString(struct.subject);
        protocol.writeFieldEnd();
      }
      // For an entry without a subject, the writer emits ids 1 then 3. The reader accepts this
      // because it dispatches by id, not by position.
      protocol.writeFieldBegin("message", 3, TType.STRING);
      protocol.writeString(struct.message);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumEntry2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads field headers until the stop marker; a repeated id lets the later value replace the
      // earlier one.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.id(value);
            } else {
              // A field with the wrong wire type is skipped, which leaves that builder field as it
              // was.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.subject(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.message(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Ids other than 1 to 3 are skipped by type so the stream stays aligned.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // If the stream lacked field 1 or field 3, or sent either one with a non-string type so that
      // it was skipped, build() throws here.
      return builder.build();
    }

    @Override
    public MoodleForumEntry2 read(Protocol protocol) throws IOException {
      // Starts from an empty builder, so only values present in the stream can satisfy the
      // required-field checks.
      return read(protocol, new Builder());
    }
  }
}
