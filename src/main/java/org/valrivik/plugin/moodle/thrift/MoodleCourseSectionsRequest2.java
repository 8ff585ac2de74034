/*
 * Holds a single required string id and converts it to and from the Thrift wire format and an
 * Android Parcel. The id is required: Builder rejects null at the setter, and build() refuses a
 * builder that never received one. The adapter writes the id as string field 1 and decodes by
 * reading fields into a fresh Builder until the stop marker.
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

public final class MoodleCourseSectionsRequest2 implements Struct, Parcelable {
  public static final Adapter<MoodleCourseSectionsRequest2, Builder> ADAPTER = new MoodleCourseSectionsRequest2Adapter();

  private static final ClassLoader CLASS_LOADER = MoodleCourseSectionsRequest2.class.getClassLoader();

  /**
   * Non-null on every instance produced by build().
   */
  public final String courseId;

  private MoodleCourseSectionsRequest2(Builder builder) {
    this.courseId = builder.courseId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleCourseSectionsRequest2)) return false;
    MoodleCourseSectionsRequest2 that = (MoodleCourseSectionsRequest2) other;
    // Equality and hash depend on the id alone.
    return Objects.equals(this.courseId, that.courseId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(courseId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Paired with the Parcel constructor, which reads this one value back.
    dest.writeValue(this.courseId);
  }

  public static final Creator<MoodleCourseSectionsRequest2> CREATOR = new Creator<MoodleCourseSectionsRequest2>() {
    @Override
    public MoodleCourseSectionsRequest2 createFromParcel(Parcel source) {
      return new MoodleCourseSectionsRequest2(source);
    }

    @Override
    public MoodleCourseSectionsRequest2[] newArray(int size) {
      return new MoodleCourseSectionsRequest2[size];
    }
  };

  private MoodleCourseSectionsRequest2(Parcel source) {
    this.courseId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleCourseSectionsRequest2> {
    private String courseId;

    public Builder() {
    }

    /**
     * Copies the id so a builder can start from an existing request.
     */
    public Builder(MoodleCourseSectionsRequest2 struct) {
      this.courseId = struct.courseId;
    }

    public Builder courseId(String courseId) {
      // Rejected here as well as in build(): the setter catches an explicit null, and build()
      // catches a setter that was never called.
      if (courseId == null) {
        throw new NullPointerException("Required field 'courseId' cannot be null");
      }
      this.courseId = courseId;
      return this;
    }

    @Override
    public MoodleCourseSectionsRequest2 build() {
      if (this.courseId == null) {
        throw new IllegalStateException("Required field 'courseId' is missing");
      }
      return new MoodleCourseSectionsRequest2(this);
    }

    @Override
    public void reset() {
      this.courseId = null;
    }
  }

  private static final class MoodleCourseSectionsRequest2Adapter implements Adapter<MoodleCourseSectionsRequest2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleCourseSectionsRequest2 struct) throws IOException {
      protocol.writeStructBegin("MoodleCourseSectionsRequest2");
      protocol.writeFieldBegin("courseId", 1, TType.STRING);
      // Written without a null check, because build() guarantees a value.
      protocol.writeString(struct.courseId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseSectionsRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 of another wire type is skipped, so the id stays unset and build() then
            // throws IllegalStateException.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.courseId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Any other field id is skipped, so a peer that sends extra fields is still decoded.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Example: a stream holding only a stop marker reaches here with no id and fails.
      return builder.build();
    }

    @Override
    public MoodleCourseSectionsRequest2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
