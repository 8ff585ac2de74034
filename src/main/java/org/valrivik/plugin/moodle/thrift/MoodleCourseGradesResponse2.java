/*
 * Carries a status code, an optional course title, a required list of grades and an optional
 * overall grade, converting it to and from the Thrift wire format and an Android Parcel. Builder
 * enforces the two required fields both at their setters and in build(). The adapter depends on
 * that: it writes fields 1 and 3 unconditionally and writes fields 2 and 4 only when they are
 * non-null. Decoding walks field headers until the stop marker, filling a fresh Builder, then
 * calls build(), so a stream without a known status code or a grades list fails. The Parcel path
 * stores the four fields in declaration order.
 */
package org.valrivik.plugin.moodle.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MoodleCourseGradesResponse2 implements Struct, Parcelable {
  public static final Adapter<MoodleCourseGradesResponse2, Builder> ADAPTER = new MoodleCourseGradesResponse2Adapter();

  private static final ClassLoader CLASS_LOADER = MoodleCourseGradesResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  public final String courseTitle;
  /**
   * Never null on a built instance, though it may be empty.
   */
  public final List<MoodleGrade2> grades;
  public final MoodleGrade2 globalGrade;

  private MoodleCourseGradesResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    this.courseTitle = builder.courseTitle;
    // References from the builder are kept as they are, so the grades list is shared, not copied.
    this.grades = builder.grades;
    this.globalGrade = builder.globalGrade;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleCourseGradesResponse2)) return false;
    MoodleCourseGradesResponse2 that = (MoodleCourseGradesResponse2) other;
    // All four fields take part, and null optional fields compare equal to each other.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.courseTitle, that.courseTitle)
        && Objects.equals(this.grades, that.grades)
        && Objects.equals(this.globalGrade, that.globalGrade);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, courseTitle, grades, globalGrade);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads these four values back in this exact order; adding a field
    // means adding it at the same position in both places.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.courseTitle);
    dest.writeValue(this.grades);
    dest.writeValue(this.globalGrade);
  }

  public static final Creator<MoodleCourseGradesResponse2> CREATOR = new Creator<MoodleCourseGradesResponse2>() {
    @Override
    public MoodleCourseGradesResponse2 createFromParcel(Parcel source) {
      return new MoodleCourseGradesResponse2(source);
    }

    @Override
    public MoodleCourseGradesResponse2[] newArray(int size) {
      return new MoodleCourseGradesResponse2[size];
    }
  };

  private MoodleCourseGradesResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    this.courseTitle = (String) source.readValue(CLASS_LOADER);
    this.grades = (List<MoodleGrade2>) source.readValue(CLASS_LOADER);
    this.globalGrade = (MoodleGrade2) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleCourseGradesResponse2> {
    private MoodleStatusCode2 statusCode;
    private String courseTitle;
    private List<MoodleGrade2> grades;
    private MoodleGrade2 globalGrade;

    public Builder() {
    }

    /**
     * Shares the source's grades list and grade objects by reference.
     */
    public Builder(MoodleCourseGradesResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.courseTitle = struct.courseTitle;
      this.grades = struct.grades;
      this.globalGrade = struct.globalGrade;
    }

    public Builder statusCode(MoodleStatusCode2 statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Optional: null simply leaves the title out of the encoded struct.
     */
    public Builder courseTitle(String courseTitle) {
      this.courseTitle = courseTitle;
      return this;
    }

    public Builder grades(List<MoodleGrade2> grades) {
      // Grades are required, so null is refused; pass an empty list when there are no grades.
      if (grades == null) {
        throw new NullPointerException("Required field 'grades' cannot be null");
      }
      this.grades = grades;
      return this;
    }

    public Builder globalGrade(MoodleGrade2 globalGrade) {
      this.globalGrade = globalGrade;
      return this;
    }

    @Override
    public MoodleCourseGradesResponse2 build() {
      // The status code is checked before grades, so a builder missing both reports the status
      // code.
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      if (this.grades == null) {
        throw new IllegalStateException("Required field 'grades' is missing");
      }
      return new MoodleCourseGradesResponse2(this);
    }

    @Override
    public void reset() {
      this.statusCode = null;
      this.courseTitle = null;
      this.grades = null;
      this.globalGrade = null;
    }
  }

  private static final class MoodleCourseGradesResponse2Adapter implements Adapter<MoodleCourseGradesResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleCourseGradesResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleCourseGradesResponse2");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // Field 2 is written only when present, so a null title never reaches writeString.
      if (struct.courseTitle != null) {
        protocol.writeFieldBegin("courseTitle", 2, TType.STRING);
        protocol.writeString(struct.courseTitle);
        protocol.writeFieldEnd();
      }
      // Always written, even when empty: an empty list produces a header of type STRUCT with size
      // 0 and no elements.
      protocol.writeFieldBegin("grades", 3, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.grades.size());
      for (MoodleGrade2 item1 : struct.grades) {
        MoodleGrade2.ADAPTER.write(protocol, item1);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      // Field 4 follows the same rule as field 2 and is left out when null.
      if (struct.globalGrade != null) {
        protocol.writeFieldBegin("globalGrade", 4, TType.STRUCT);
        MoodleGrade2.ADAPTER.write(protocol, struct.globalGrade);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseGradesResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unknown status value is dropped here, which leads build() to throw unless field
              // 1 appears again with a known value.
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
              builder.courseTitle(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            // For a header of size 2, two MoodleGrade2 structs are read in order and handed to
            // grades(), which accepts the non-null list.
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              List<MoodleGrade2> value = new ArrayList<MoodleGrade2>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                MoodleGrade2 item2 = MoodleGrade2.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              builder.grades(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            // The overall grade is decoded with the same adapter as each list element.
            if (field.typeId == TType.STRUCT) {
              MoodleGrade2 value = MoodleGrade2.ADAPTER.read(protocol);
              builder.globalGrade(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Unknown ids are skipped so decoding continues past fields this struct does not know.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when field 1 or field 3 never arrived with a usable value.
      return builder.build();
    }

    @Override
    public MoodleCourseGradesResponse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
