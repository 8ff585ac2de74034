/*
 * Defines a reply message with no fields, which can be sent as a Thrift struct through ADAPTER or
 * placed in an Android Parcel through writeToParcel and CREATOR. Construction goes only through
 * Builder.build or CREATOR, as both constructors are private. Writing produces an empty struct.
 * Reading skips every field until the stop marker and then builds, so any struct payload decodes
 * to an instance equal to all others.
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

public final class CommTabsReply implements Struct, Parcelable {
  /**
   * Holds no state, so one shared adapter instance covers both encoding and decoding.
   */
  public static final Adapter<CommTabsReply, Builder> ADAPTER = new CommTabsReplyAdapter();

  private static final ClassLoader CLASS_LOADER = CommTabsReply.class.getClassLoader();


  private CommTabsReply(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommTabsReply)) return false;
    // Having no fields, every instance equals every other, which is consistent with the constant
    // hash.
    return true;
  }

  @Override
  public int hashCode() {
    // The empty argument list hashes to 1 for every instance.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes nothing, matching the Parcel constructor that reads nothing; fields added later must
   * keep the two in the same order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommTabsReply> CREATOR = new Creator<CommTabsReply>() {
    @Override
    public CommTabsReply createFromParcel(Parcel source) {
      return new CommTabsReply(source);
    }

    @Override
    public CommTabsReply[] newArray(int size) {
      return new CommTabsReply[size];
    }
  };

  private CommTabsReply(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommTabsReply> {

    public Builder() {
    }

    public Builder(CommTabsReply struct) {
    }

    @Override
    public CommTabsReply build() {
      return new CommTabsReply(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommTabsReplyAdapter implements Adapter<CommTabsReply, Builder> {
    @Override
    public void write(Protocol protocol, CommTabsReply struct) throws IOException {
      protocol.writeStructBegin("CommTabsReply");
      // Header followed at once by the stop marker gives an empty field list.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommTabsReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          // Every id is unknown here, so each field is skipped by wire type to keep the stream at
          // the next header.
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
    public CommTabsReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
