/*
 * Represents a message-properties request that carries no fields yet is still encoded through a
 * Thrifty Protocol and an Android Parcel. Encoding emits only a struct start, a STOP marker and a
 * struct end. Decoding skips every field until STOP and builds an empty instance. Instances hold
 * no state, so they are all equal and share one hash.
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

public final class CommMessagePropertiesRequest implements Struct, Parcelable {
  public static final Adapter<CommMessagePropertiesRequest, Builder> ADAPTER = new CommMessagePropertiesRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CommMessagePropertiesRequest.class.getClassLoader();


  private CommMessagePropertiesRequest(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommMessagePropertiesRequest)) return false;
    // Since there are no fields, any other instance of this class counts as equal.
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash with an empty argument list returns 1, so every instance hashes to 1 and agrees
    // with equals.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Empty on purpose to match the Parcel constructor, which also reads nothing.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommMessagePropertiesRequest> CREATOR = new Creator<CommMessagePropertiesRequest>() {
    @Override
    public CommMessagePropertiesRequest createFromParcel(Parcel source) {
      return new CommMessagePropertiesRequest(source);
    }

    @Override
    public CommMessagePropertiesRequest[] newArray(int size) {
      return new CommMessagePropertiesRequest[size];
    }
  };

  private CommMessagePropertiesRequest(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommMessagePropertiesRequest> {

    public Builder() {
    }

    public Builder(CommMessagePropertiesRequest struct) {
    }

    @Override
    public CommMessagePropertiesRequest build() {
      return new CommMessagePropertiesRequest(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommMessagePropertiesRequestAdapter implements Adapter<CommMessagePropertiesRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommMessagePropertiesRequest struct) throws IOException {
      protocol.writeStructBegin("CommMessagePropertiesRequest");
      // The STOP marker is what ends a reader's field loop, so it is written even with no fields.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommMessagePropertiesRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // With no cases, each field is skipped by its declared type, so input with unexpected
        // fields still decodes.
        switch (field.fieldId) {
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // There are no required fields, so build() here cannot throw.
      return builder.build();
    }

    @Override
    public CommMessagePropertiesRequest read(Protocol protocol) throws IOException {
      // A new Builder is used for each decode, although it holds no state.
      return read(protocol, new Builder());
    }
  }
}
