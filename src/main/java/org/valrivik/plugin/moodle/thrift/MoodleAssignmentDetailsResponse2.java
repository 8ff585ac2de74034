/*
 * Carries a status code and an optional assignment, and converts it both to the Thrift wire format
 * and to an Android Parcel. Instances come only from Builder, whose build() rejects a missing
 * status code, so every built object has one. The nested adapter writes the status code as field 1
 * and, when present, the assignment as field 2. It reads a struct back by feeding a fresh Builder
 * field by field. Parcel writing and the Parcel constructor must handle the fields in the same
 * order.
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

public final class MoodleAssignmentDetailsResponse2 implements Struct, Parcelable {
  /**
   * Single shared adapter used by write() and by decoding callers; the adapter class has no
   * fields, so sharing it keeps no per-call state.
   */
  public static final Adapter<MoodleAssignmentDetailsResponse2, Builder> ADAPTER = new MoodleAssignmentDetailsResponse2Adapter();

  /**
   * Passed to readValue so the Parcel can resolve the classes of the stored field values.
   */
  private static final ClassLoader CLASS_LOADER = MoodleAssignmentDetailsResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  public final MoodleAssignment2 assignment;

  /**
   * Copies the builder's fields without checking them, because the required-field check lives in
   * Builder.build().
   */
  private MoodleAssignmentDetailsResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    this.assignment = builder.assignment;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleAssignmentDetailsResponse2)) return false;
    MoodleAssignmentDetailsResponse2 that = (MoodleAssignmentDetailsResponse2) other;
    // Objects.equals treats two null assignments as equal, so responses without an assignment
    // compare by status code alone.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.assignment, that.assignment);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, assignment);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order matters: the Parcel constructor reads the status code first and then the assignment,
    // so swapping either side misreads both values.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.assignment);
  }

  public static final Creator<MoodleAssignmentDetailsResponse2> CREATOR = new Creator<MoodleAssignmentDetailsResponse2>() {
    @Override
    public MoodleAssignmentDetailsResponse2 createFromParcel(Parcel source) {
      return new MoodleAssignmentDetailsResponse2(source);
    }

    @Override
    public MoodleAssignmentDetailsResponse2[] newArray(int size) {
      return new MoodleAssignmentDetailsResponse2[size];
    }
  };

  private MoodleAssignmentDetailsResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    this.assignment = (MoodleAssignment2) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleAssignmentDetailsResponse2> {
    private MoodleStatusCode2 statusCode;
    private MoodleAssignment2 assignment;

    public Builder() {
    }

    /**
     * Copies references only, so the new builder shares the same assignment object as the source.
     */
    public Builder(MoodleAssignmentDetailsResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.assignment = struct.assignment;
    }

    public Builder statusCode(MoodleStatusCode2 statusCode) {
      // The status code is required, so null is rejected at once; assignment() below accepts null
      // because that field is optional.
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    public Builder assignment(MoodleAssignment2 assignment) {
      this.assignment = assignment;
      return this;
    }

    @Override
    public MoodleAssignmentDetailsResponse2 build() {
      // Keeps the invariant that write() relies on, since write() dereferences statusCode.value
      // without a null check.
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new MoodleAssignmentDetailsResponse2(this);
    }

    @Override
    public void reset() {
      this.statusCode = null;
      this.assignment = null;
    }
  }

  private static final class MoodleAssignmentDetailsResponse2Adapter implements Adapter<MoodleAssignmentDetailsResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleAssignmentDetailsResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleAssignmentDetailsResponse2");
      // Field 1 is always written; field 2 is written only when assignment is non-null, so a
      // reader sees it as absent.
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      if (struct.assignment != null) {
        protocol.writeFieldBegin("assignment", 2, TType.STRUCT);
        MoodleAssignment2.ADAPTER.write(protocol, struct.assignment);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleAssignmentDetailsResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields may arrive in any order; each is dispatched by id and checked for the expected wire
      // type before it is decoded.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // A status value with no matching enum constant leaves the builder's status code
              // unset, and build() then throws unless another field 1 supplies a known value.
              MoodleStatusCode2 value = MoodleStatusCode2.findByValue(protocol.readI32());
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRUCT) {
              MoodleAssignment2 value = MoodleAssignment2.ADAPTER.read(protocol);
              builder.assignment(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Unknown field ids, for example a field 3 sent by a peer, are skipped so decoding
          // continues.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if no usable status code was read.
      return builder.build();
    }

    @Override
    public MoodleAssignmentDetailsResponse2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
