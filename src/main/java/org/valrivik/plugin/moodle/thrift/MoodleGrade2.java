/*
 * Carries one grade row as six strings. title and grade are required, while weight, range,
 * courseContribution and feedback are optional. The Builder gathers values, and build() refuses to
 * create an instance without the two required ones. The nested adapter writes or reads fields 1 to
 * 6 over a Thrift protocol, and writeToParcel with the Parcel constructor carry the same six
 * values across an Android Parcel in a fixed order. No code here parses the strings, so numbers,
 * ranges and feedback text pass through exactly as received.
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

public final class MoodleGrade2 implements Struct, Parcelable {
  /**
   * Stateless and shared by all instances; write(Protocol) delegates to it.
   */
  public static final Adapter<MoodleGrade2, Builder> ADAPTER = new MoodleGrade2Adapter();

  /**
   * Supplied to Parcel.readValue when the six strings are read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodleGrade2.class.getClassLoader();

  public final String title;
  public final String grade;
  public final String weight;
  public final String range;
  public final String courseContribution;
  public final String feedback;

  /**
   * Copies the builder's six references. Because strings are immutable, the grade cannot change
   * after construction.
   */
  private MoodleGrade2(Builder builder) {
    this.title = builder.title;
    this.grade = builder.grade;
    this.weight = builder.weight;
    this.range = builder.range;
    this.courseContribution = builder.courseContribution;
    this.feedback = builder.feedback;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleGrade2)) return false;
    MoodleGrade2 that = (MoodleGrade2) other;
    // Every one of the six fields must match. Null optional fields are equal only to null.
    return Objects.equals(this.title, that.title)
        && Objects.equals(this.grade, that.grade)
        && Objects.equals(this.weight, that.weight)
        && Objects.equals(this.range, that.range)
        && Objects.equals(this.courseContribution, that.courseContribution)
        && Objects.equals(this.feedback, that.feedback);
  }

  @Override
  public int hashCode() {
    // Covers the same six fields as equals, so equal grades always hash alike.
    return Objects.hash(title, grade, weight, range, courseContribution, feedback);
  }

  @Override
  public int describeContents() {
    // Zero signals that the parcel contains no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order is title, grade, weight, range, courseContribution, feedback. The Parcel
    // constructor reads in this same order, and a mismatch would swap values between fields.
    dest.writeValue(this.title);
    dest.writeValue(this.grade);
    dest.writeValue(this.weight);
    dest.writeValue(this.range);
    dest.writeValue(this.courseContribution);
    dest.writeValue(this.feedback);
  }

  public static final Creator<MoodleGrade2> CREATOR = new Creator<MoodleGrade2>() {
    @Override
    public MoodleGrade2 createFromParcel(Parcel source) {
      return new MoodleGrade2(source);
    }

    @Override
    public MoodleGrade2[] newArray(int size) {
      return new MoodleGrade2[size];
    }
  };

  /**
   * Each readValue call consumes the next value written by writeToParcel, so this sequence must
   * mirror that method's order.
   */
  private MoodleGrade2(Parcel source) {
    this.title = (String) source.readValue(CLASS_LOADER);
    this.grade = (String) source.readValue(CLASS_LOADER);
    this.weight = (String) source.readValue(CLASS_LOADER);
    this.range = (String) source.readValue(CLASS_LOADER);
    this.courseContribution = (String) source.readValue(CLASS_LOADER);
    this.feedback = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleGrade2> {
    private String title;
    private String grade;
    private String weight;
    private String range;
    private String courseContribution;
    private String feedback;

    public Builder() {
    }

    /**
     * Copies every field from an existing grade so a caller can adjust one value, such as
     * feedback, and build a new grade.
     */
    public Builder(MoodleGrade2 struct) {
      this.title = struct.title;
      this.grade = struct.grade;
      this.weight = struct.weight;
      this.range = struct.range;
      this.courseContribution = struct.courseContribution;
      this.feedback = struct.feedback;
    }

    public Builder title(String title) {
      // Throws at once on null so a required field can only be missing if the setter was never
      // called, a case build() reports separately.
      if (title == null) {
        throw new NullPointerException("Required field 'title' cannot be null");
      }
      this.title = title;
      return this;
    }

    public Builder grade(String grade) {
      // grade follows the same rule as title: null is refused here and an unset value is refused
      // in build().
      if (grade == null) {
        throw new NullPointerException("Required field 'grade' cannot be null");
      }
      this.grade = grade;
      return this;
    }

    /**
     * Null is accepted for weight and the following optional setters; a null optional field is
     * simply left out when written.
     */
    public Builder weight(String weight) {
      this.weight = weight;
      return this;
    }

    public Builder range(String range) {
      this.range = range;
      return this;
    }

    public Builder courseContribution(String courseContribution) {
      this.courseContribution = courseContribution;
      return this;
    }

    public Builder feedback(String feedback) {
      this.feedback = feedback;
      return this;
    }

    @Override
    public MoodleGrade2 build() {
      // title is checked before grade, so a builder lacking both reports title.
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      if (this.grade == null) {
        throw new IllegalStateException("Required field 'grade' is missing");
      }
      return new MoodleGrade2(this);
    }

    @Override
    public void reset() {
      // Returns every field to null so the builder starts empty again.
      this.title = null;
      this.grade = null;
      this.weight = null;
      this.range = null;
      this.courseContribution = null;
      this.feedback = null;
    }
  }

  private static final class MoodleGrade2Adapter implements Adapter<MoodleGrade2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleGrade2 struct) throws IOException {
      protocol.writeStructBegin("MoodleGrade2");
      // title and grade are written with no null checks because build() has already guaranteed
      // them.
      protocol.writeFieldBegin("title", 1, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("grade", 2, TType.STRING);
      protocol.writeString(struct.grade);
      protocol.writeFieldEnd();
      // Each optional field is guarded, so a grade with only title, grade and feedback writes ids
      // 1, 2 and 6 and nothing between them.
      if (struct.weight != null) {
        protocol.writeFieldBegin("weight", 3, TType.STRING);
        protocol.writeString(struct.weight);
        protocol.writeFieldEnd();
      }
      if (struct.range != null) {
        protocol.writeFieldBegin("range", 4, TType.STRING);
        protocol.writeString(struct.range);
        protocol.writeFieldEnd();
      }
      if (struct.courseContribution != null) {
        protocol.writeFieldBegin("courseContribution", 5, TType.STRING);
        protocol.writeString(struct.courseContribution);
        protocol.writeFieldEnd();
      }
      if (struct.feedback != null) {
        protocol.writeFieldBegin("feedback", 6, TType.STRING);
        protocol.writeString(struct.feedback);
        protocol.writeFieldEnd();
      }
      // The stop marker tells the reader that no more fields follow.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleGrade2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops over field headers until the stop marker. A repeated id overwrites the value read
      // earlier.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Each id from 1 to 6 maps to one setter. A mismatched wire type skips the field and
        // leaves the builder value unchanged.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              // If the builder passed in already held a title, this value replaces it.
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.grade(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              // An optional field read from the stream is never null, so after reading the absent
              // state comes only from the field being missing.
              builder.weight(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.range(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.courseContribution(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.feedback(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Ids beyond 6 are skipped by type, so extra fields leave the known ones intact.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if title or grade never arrived as strings. For example, a
      // stream holding only field 3 fails here.
      return builder.build();
    }

    @Override
    public MoodleGrade2 read(Protocol protocol) throws IOException {
      // Uses a new builder each time. The two-argument read could instead carry over values from a
      // caller's builder for fields the stream omits.
      return read(protocol, new Builder());
    }
  }
}
