/*
 * Carries a required status code and an optional list of assignments, converting it to and from
 * the Thrift wire format and an Android Parcel. Builder.build() refuses to produce an instance
 * without a status code. The adapter writes the status code as field 1 and, when the list is
 * non-null, writes field 2 as a list header with the element count followed by each assignment
 * through its own adapter; reading reverses this into a fresh Builder. A null list and an empty
 * list stay distinct: the first is left out of the wire data, the second is written with a count
 * of zero.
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

public final class MoodleCourseAssignmentsResponse2 implements Struct, Parcelable {
  public static final Adapter<MoodleCourseAssignmentsResponse2, Builder> ADAPTER = new MoodleCourseAssignmentsResponse2Adapter();

  private static final ClassLoader CLASS_LOADER = MoodleCourseAssignmentsResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  /**
   * May be null when no list was set or read, so callers must check before iterating.
   */
  public final List<MoodleAssignment2> assignments;

  private MoodleCourseAssignmentsResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    // The builder's list is stored by reference, not copied, so later changes to that list show
    // through this object.
    this.assignments = builder.assignments;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleCourseAssignmentsResponse2)) return false;
    MoodleCourseAssignmentsResponse2 that = (MoodleCourseAssignmentsResponse2) other;
    // Lists compare element by element, so equality depends on MoodleAssignment2's own equals.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.assignments, that.assignments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, assignments);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.statusCode);
    // The list goes through Parcel.writeValue; the Parcel constructor reads it back with the same
    // class loader, after the status code.
    dest.writeValue(this.assignments);
  }

  public static final Creator<MoodleCourseAssignmentsResponse2> CREATOR = new Creator<MoodleCourseAssignmentsResponse2>() {
    @Override
    public MoodleCourseAssignmentsResponse2 createFromParcel(Parcel source) {
      return new MoodleCourseAssignmentsResponse2(source);
    }

    @Override
    public MoodleCourseAssignmentsResponse2[] newArray(int size) {
      return new MoodleCourseAssignmentsResponse2[size];
    }
  };

  private MoodleCourseAssignmentsResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    // readValue returns an untyped list, so its element type is not verified at this point.
    this.assignments = (List<MoodleAssignment2>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleCourseAssignmentsResponse2> {
    private MoodleStatusCode2 statusCode;
    private List<MoodleAssignment2> assignments;

    public Builder() {
    }

    public Builder(MoodleCourseAssignmentsResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.assignments = struct.assignments;
    }

    public Builder statusCode(MoodleStatusCode2 statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Accepts null, which marks the optional list as absent.
     */
    public Builder assignments(List<MoodleAssignment2> assignments) {
      this.assignments = assignments;
      return this;
    }

    @Override
    public MoodleCourseAssignmentsResponse2 build() {
      // write() reads statusCode.value without a null check, so this guard must stay.
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new MoodleCourseAssignmentsResponse2(this);
    }

    @Override
    public void reset() {
      this.statusCode = null;
      this.assignments = null;
    }
  }

  private static final class MoodleCourseAssignmentsResponse2Adapter implements Adapter<MoodleCourseAssignmentsResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleCourseAssignmentsResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleCourseAssignmentsResponse2");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // Example: a list of two assignments writes a header with type STRUCT and size 2, then two
      // nested structs.
      if (struct.assignments != null) {
        protocol.writeFieldBegin("assignments", 2, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.assignments.size());
        for (MoodleAssignment2 item1 : struct.assignments) {
          MoodleAssignment2.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseAssignmentsResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unrecognised status value leaves the field unset, and build() then throws.
              MoodleStatusCode2 value = MoodleStatusCode2.findByValue(protocol.readI32());
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            // Reads the header count first; for size 3 it presizes the ArrayList to 3 and calls
            // the element adapter three times, each call consuming one nested struct.
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              List<MoodleAssignment2> value = new ArrayList<MoodleAssignment2>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                MoodleAssignment2 item2 = MoodleAssignment2.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              builder.assignments(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Skipping consumes the whole value, which keeps the stream aligned for the next field
          // header.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A response with no list field yields a null assignments list, not an empty one.
      return builder.build();
    }

    @Override
    public MoodleCourseAssignmentsResponse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
