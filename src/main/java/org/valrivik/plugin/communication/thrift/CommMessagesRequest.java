/*
 * Defines a request message with no fields that can travel two ways: as a Thrift struct through
 * the shared ADAPTER, or inside an Android Parcel through writeToParcel and CREATOR. Both
 * constructors are private, so instances come only from Builder.build or from CREATOR. Encoding
 * writes an empty struct. Decoding reads and discards every field up to the stop marker, so any
 * payload shaped as a struct yields an equal instance.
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

public final class CommMessagesRequest implements Struct, Parcelable {
  /**
   * The adapter holds no state, so one static instance serves both write and any caller that
   * decodes.
   */
  public static final Adapter<CommMessagesRequest, Builder> ADAPTER = new CommMessagesRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CommMessagesRequest.class.getClassLoader();


  private CommMessagesRequest(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommMessagesRequest)) return false;
    // With no fields to compare, any two instances of this class are equal, which matches the
    // constant hash below.
    return true;
  }

  @Override
  public int hashCode() {
    // Hashing an empty argument list gives the same value, 1, for every instance.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes nothing, and the Parcel constructor reads nothing; if fields are added, the two must
   * add them in the same order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommMessagesRequest> CREATOR = new Creator<CommMessagesRequest>() {
    @Override
    public CommMessagesRequest createFromParcel(Parcel source) {
      return new CommMessagesRequest(source);
    }

    @Override
    public CommMessagesRequest[] newArray(int size) {
      return new CommMessagesRequest[size];
    }
  };

  private CommMessagesRequest(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommMessagesRequest> {

    public Builder() {
    }

    public Builder(CommMessagesRequest struct) {
    }

    @Override
    public CommMessagesRequest build() {
      return new CommMessagesRequest(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommMessagesRequestAdapter implements Adapter<CommMessagesRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommMessagesRequest struct) throws IOException {
      protocol.writeStructBegin("CommMessagesRequest");
      // The stop marker follows the struct header directly, which gives an empty field list on the
      // wire.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommMessagesRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          // No field id is known here, so each field is skipped by its wire type to leave the
          // stream at the next field header.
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
    public CommMessagesRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
