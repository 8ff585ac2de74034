/*
 * Wraps a list of courses for transfer over Thrift and between Android components through a
 * Parcel. The list is the only field and is optional: build() performs no checks, so an instance
 * may hold null, an empty list or any number of courses. The adapter writes the list as field 1
 * only when non-null, encoding each course through MoodleCourse2's adapter. It decodes by
 * rebuilding an ArrayList of the announced size.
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

public final class MoodleCourseListResponse implements Struct, Parcelable {
  public static final Adapter<MoodleCourseListResponse, Builder> ADAPTER = new MoodleCourseListResponseAdapter();

  private static final ClassLoader CLASS_LOADER = MoodleCourseListResponse.class.getClassLoader();

  /**
   * Null means the field was absent on the wire or never set, which is distinct from an empty
   * list.
   */
  public final List<MoodleCourse2> courses;

  private MoodleCourseListResponse(Builder builder) {
    this.courses = builder.courses;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleCourseListResponse)) return false;
    MoodleCourseListResponse that = (MoodleCourseListResponse) other;
    // Two responses without a list compare equal, and lists compare element by element.
    return Objects.equals(this.courses, that.courses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(courses);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The only value in the Parcel, read back by the Parcel constructor with the same class
    // loader.
    dest.writeValue(this.courses);
  }

  public static final Creator<MoodleCourseListResponse> CREATOR = new Creator<MoodleCourseListResponse>() {
    @Override
    public MoodleCourseListResponse createFromParcel(Parcel source) {
      return new MoodleCourseListResponse(source);
    }

    @Override
    public MoodleCourseListResponse[] newArray(int size) {
      return new MoodleCourseListResponse[size];
    }
  };

  private MoodleCourseListResponse(Parcel source) {
    this.courses = (List<MoodleCourse2>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleCourseListResponse> {
    private List<MoodleCourse2> courses;

    public Builder() {
    }

    public Builder(MoodleCourseListResponse struct) {
      // Shares the source's list reference rather than copying it.
      this.courses = struct.courses;
    }

    public Builder courses(List<MoodleCourse2> courses) {
      this.courses = courses;
      return this;
    }

    @Override
    public MoodleCourseListResponse build() {
      // There are no required fields, so this never throws.
      return new MoodleCourseListResponse(this);
    }

    @Override
    public void reset() {
      this.courses = null;
    }
  }

  private static final class MoodleCourseListResponseAdapter implements Adapter<MoodleCourseListResponse, Builder> {
    @Override
    public void write(Protocol protocol, MoodleCourseListResponse struct) throws IOException {
      protocol.writeStructBegin("MoodleCourseListResponse");
      // When courses is null the struct is just a stop marker, which the reader turns back into a
      // null list.
      if (struct.courses != null) {
        protocol.writeFieldBegin("courses", 1, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.courses.size());
        for (MoodleCourse2 item1 : struct.courses) {
          MoodleCourse2.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseListResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              // The header's size sets the loop count, and a size of 0 produces an empty, non-null
              // list.
              ListMetadata meta2 = protocol.readListBegin();
              List<MoodleCourse2> value = new ArrayList<MoodleCourse2>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                // Each element goes through MoodleCourse2's reader, whose build() throws if a
                // course lacks an id or title, which aborts the whole list.
                MoodleCourse2 item2 = MoodleCourse2.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              builder.courses(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Fields other than 1 are skipped, keeping the stream aligned.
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
    public MoodleCourseListResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
