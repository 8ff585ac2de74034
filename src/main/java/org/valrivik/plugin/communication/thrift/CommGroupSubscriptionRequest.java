/*
 * Represents a subscription request that carries no fields but can still be written to a Thrifty
 * Protocol and passed through an Android Parcel. On the wire it is just a struct start, a STOP
 * marker and a struct end. The reader skips whatever fields appear before STOP, and
 * Builder.build() always returns a new empty instance, so all instances behave identically.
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

public final class CommGroupSubscriptionRequest implements Struct, Parcelable {
  public static final Adapter<CommGroupSubscriptionRequest, Builder> ADAPTER = new CommGroupSubscriptionRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CommGroupSubscriptionRequest.class.getClassLoader();


  private CommGroupSubscriptionRequest(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommGroupSubscriptionRequest)) return false;
    // The only check is the class; since there are no fields, any two instances are equal.
    return true;
  }

  @Override
  public int hashCode() {
    // With no arguments, Objects.hash returns 1, so every instance has the same hash, which
    // matches equals.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The body is empty, matching the Parcel constructor, which reads nothing back.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommGroupSubscriptionRequest> CREATOR = new Creator<CommGroupSubscriptionRequest>() {
    @Override
    public CommGroupSubscriptionRequest createFromParcel(Parcel source) {
      return new CommGroupSubscriptionRequest(source);
    }

    @Override
    public CommGroupSubscriptionRequest[] newArray(int size) {
      return new CommGroupSubscriptionRequest[size];
    }
  };

  private CommGroupSubscriptionRequest(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommGroupSubscriptionRequest> {

    public Builder() {
    }

    public Builder(CommGroupSubscriptionRequest struct) {
    }

    @Override
    public CommGroupSubscriptionRequest build() {
      return new CommGroupSubscriptionRequest(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommGroupSubscriptionRequestAdapter implements Adapter<CommGroupSubscriptionRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommGroupSubscriptionRequest struct) throws IOException {
      protocol.writeStructBegin("CommGroupSubscriptionRequest");
      // An empty struct still needs the STOP marker so the reader's field loop can end.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommGroupSubscriptionRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // There are no cases, so every incoming field, whatever its id or type, is skipped with
        // ProtocolUtil.skip so the stream stays aligned.
        switch (field.fieldId) {
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build() has nothing to validate, so this always succeeds once STOP has been read.
      return builder.build();
    }

    @Override
    public CommGroupSubscriptionRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
