/*
 * Represents a request that has no fields but can still be encoded to a Thrifty Protocol and
 * passed through an Android Parcel. Writing emits only the struct start, a STOP marker and the
 * struct end. Reading skips every field it meets until STOP and then builds an empty instance.
 * With no state, any two instances are interchangeable.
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

public final class CommGlobalSettingsRequest implements Struct, Parcelable {
  public static final Adapter<CommGlobalSettingsRequest, Builder> ADAPTER = new CommGlobalSettingsRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CommGlobalSettingsRequest.class.getClassLoader();


  private CommGlobalSettingsRequest(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommGlobalSettingsRequest)) return false;
    // There are no fields to compare, so any other instance of this class counts as equal.
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash with no arguments hashes an empty array, which gives 1. Every instance
    // therefore has hash 1, which is consistent with equals.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Nothing is written here, and the Parcel constructor reads nothing, so both sides agree on zero
   * values.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommGlobalSettingsRequest> CREATOR = new Creator<CommGlobalSettingsRequest>() {
    @Override
    public CommGlobalSettingsRequest createFromParcel(Parcel source) {
      return new CommGlobalSettingsRequest(source);
    }

    @Override
    public CommGlobalSettingsRequest[] newArray(int size) {
      return new CommGlobalSettingsRequest[size];
    }
  };

  private CommGlobalSettingsRequest(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommGlobalSettingsRequest> {

    public Builder() {
    }

    public Builder(CommGlobalSettingsRequest struct) {
    }

    @Override
    public CommGlobalSettingsRequest build() {
      return new CommGlobalSettingsRequest(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommGlobalSettingsRequestAdapter implements Adapter<CommGlobalSettingsRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommGlobalSettingsRequest struct) throws IOException {
      protocol.writeStructBegin("CommGlobalSettingsRequest");
      // The STOP marker is still needed so that a reader can tell where the struct ends.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommGlobalSettingsRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Every field id falls through to default and is skipped, so input containing fields this
        // struct does not define still decodes to an empty request.
        switch (field.fieldId) {
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // The empty Builder has no required fields, so build() cannot fail here.
      return builder.build();
    }

    @Override
    public CommGlobalSettingsRequest read(Protocol protocol) throws IOException {
      // A new Builder is used on each call, although with no fields it holds no state anyway.
      return read(protocol, new Builder());
    }
  }
}
