/*
 * Holds a course's id and title, both required, and converts it to and from the Thrift wire format
 * and an Android Parcel. Builder rejects null for either field at the setter and again in build(),
 * so a built instance always has both. The adapter writes id as field 1 and title as field 2, and
 * decodes by filling a fresh Builder until the stop marker.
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

public final class MoodleCourse2 implements Struct, Parcelable {
  public static final Adapter<MoodleCourse2, Builder> ADAPTER = new MoodleCourse2Adapter();

  private static final ClassLoader CLASS_LOADER = MoodleCourse2.class.getClassLoader();

  public final String id;
  public final String title;

  /**
   * No checks are made here; build() has already verified both fields.
   */
  private MoodleCourse2(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleCourse2)) return false;
    MoodleCourse2 that = (MoodleCourse2) other;
    // Equality and hash both use id and title, so two courses with the same id but different
    // titles are not equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, title);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes id and then title; the Parcel constructor must read them in that same order.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
  }

  public static final Creator<MoodleCourse2> CREATOR = new Creator<MoodleCourse2>() {
    @Override
    public MoodleCourse2 createFromParcel(Parcel source) {
      return new MoodleCourse2(source);
    }

    @Override
    public MoodleCourse2[] newArray(int size) {
      return new MoodleCourse2[size];
    }
  };

  private MoodleCourse2(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleCourse2> {
    private String id;
    private String title;

    public Builder() {
    }

    /**
     * Copies both values, so a changed copy can be made by setting one field and calling build().
     */
    public Builder(MoodleCourse2 struct) {
      this.id = struct.id;
      this.title = struct.title;
    }

    public Builder id(String id) {
      // Null is rejected immediately because both fields are required; the check in build() covers
      // a builder whose setter was never called.
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Required field 'title' cannot be null");
      }
      this.title = title;
      return this;
    }

    @Override
    public MoodleCourse2 build() {
      // Checks id before title, so when both are missing the message names id.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      return new MoodleCourse2(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.title = null;
    }
  }

  private static final class MoodleCourse2Adapter implements Adapter<MoodleCourse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleCourse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleCourse2");
      // Both fields are written unconditionally, which is why build() must guarantee they are
      // non-null.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 with a wrong wire type, for example I32, is skipped, which leaves id unset
            // so build() throws.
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
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Ids other than 1 and 2 are skipped, so extra fields from a peer do not stop decoding.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public MoodleCourse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
