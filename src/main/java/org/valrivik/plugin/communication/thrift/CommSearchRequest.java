/*
 * Represents a search request with no fields, encoded for Thrift by the shared ADAPTER and for
 * Android Parcels by writeToParcel and CREATOR. Instances can only be made through Builder.build
 * or CREATOR, because both constructors are private. The Thrift form is an empty struct. On read,
 * every incoming field is skipped by type until the stop marker, so unknown fields never cause a
 * failure.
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

public final class CommSearchRequest implements Struct, Parcelable {
  /**
   * The adapter has no fields, so one static instance is shared by write and by decoding callers.
   */
  public static final Adapter<CommSearchRequest, Builder> ADAPTER = new CommSearchRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CommSearchRequest.class.getClassLoader();


  private CommSearchRequest(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommSearchRequest)) return false;
    // No state to compare, so every instance of this class equals every other, which agrees with
    // the constant hash code.
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash with no arguments returns 1, the same for every instance.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * An empty body that pairs with the empty Parcel constructor; a field added to one must be added
   * to the other in the same order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommSearchRequest> CREATOR = new Creator<CommSearchRequest>() {
    @Override
    public CommSearchRequest createFromParcel(Parcel source) {
      return new CommSearchRequest(source);
    }

    @Override
    public CommSearchRequest[] newArray(int size) {
      return new CommSearchRequest[size];
    }
  };

  private CommSearchRequest(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommSearchRequest> {

    public Builder() {
    }

    public Builder(CommSearchRequest struct) {
    }

    @Override
    public CommSearchRequest build() {
      return new CommSearchRequest(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommSearchRequestAdapter implements Adapter<CommSearchRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommSearchRequest struct) throws IOException {
      protocol.writeStructBegin("CommSearchRequest");
      // The stop marker comes straight after the header, so the written struct has no fields.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommSearchRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          // There are no known ids, so each field is skipped by its wire type, keeping the stream
          // aligned for the next header.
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
    public CommSearchRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
