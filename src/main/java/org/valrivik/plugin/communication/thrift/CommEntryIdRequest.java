/*
 * Thrift struct with no fields, so all instances carry the same content and are interchangeable.
 * Writing emits only a struct begin, a stop marker and an end. Reading skips whatever fields
 * arrive, and the Parcel form writes and reads nothing. Builder has no setters, and its build has
 * no checks.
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

public final class CommEntryIdRequest implements Struct, Parcelable {
  public static final Adapter<CommEntryIdRequest, Builder> ADAPTER = new CommEntryIdRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CommEntryIdRequest.class.getClassLoader();


  private CommEntryIdRequest(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommEntryIdRequest)) return false;
    // With no fields to compare, any two instances are equal.
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash with no arguments returns the same constant for every instance, which matches
    // equals.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Nothing is written, and the Parcel constructor reads nothing, so the two stay in step.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommEntryIdRequest> CREATOR = new Creator<CommEntryIdRequest>() {
    @Override
    public CommEntryIdRequest createFromParcel(Parcel source) {
      return new CommEntryIdRequest(source);
    }

    @Override
    public CommEntryIdRequest[] newArray(int size) {
      return new CommEntryIdRequest[size];
    }
  };

  private CommEntryIdRequest(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommEntryIdRequest> {

    public Builder() {
    }

    public Builder(CommEntryIdRequest struct) {
    }

    @Override
    public CommEntryIdRequest build() {
      return new CommEntryIdRequest(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommEntryIdRequestAdapter implements Adapter<CommEntryIdRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommEntryIdRequest struct) throws IOException {
      protocol.writeStructBegin("CommEntryIdRequest");
      // The stop marker alone tells a reader that the struct has ended.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntryIdRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          // Every field id is unknown here and is skipped by its declared type, so a sender that
          // includes fields is still read as an empty request.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Cannot fail for missing data, since Builder.build checks nothing.
      return builder.build();
    }

    @Override
    public CommEntryIdRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
