/*
 * Carries a reply with a required status and an optional error message, encoded for Thrift by
 * ADAPTER and for Android Parcels by writeToParcel and CREATOR. Over Thrift the status travels as
 * its numeric value and is mapped back through CommStatusCode.findByValue. Builder.build refuses
 * to make a reply without a status, so decoding a payload that lacks a recognised status throws
 * instead of returning a partial reply.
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

public final class CommStatusReply implements Struct, Parcelable {
  public static final Adapter<CommStatusReply, Builder> ADAPTER = new CommStatusReplyAdapter();

  private static final ClassLoader CLASS_LOADER = CommStatusReply.class.getClassLoader();

  /**
   * Non-null in every built instance, since both the setter and build reject null.
   */
  public final CommStatusCode status;
  public final String errorMessage;

  private CommStatusReply(Builder builder) {
    this.status = builder.status;
    this.errorMessage = builder.errorMessage;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommStatusReply)) return false;
    CommStatusReply that = (CommStatusReply) other;
    // Enum constants are compared by identity through Objects.equals, and the message comparison
    // is null-safe, so two replies without a message are equal when their status matches.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.errorMessage, that.errorMessage);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, errorMessage);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The enum is written with Parcel's general writeValue and cast back on read; the Parcel
    // constructor must read these two values in this order.
    dest.writeValue(this.status);
    dest.writeValue(this.errorMessage);
  }

  public static final Creator<CommStatusReply> CREATOR = new Creator<CommStatusReply>() {
    @Override
    public CommStatusReply createFromParcel(Parcel source) {
      return new CommStatusReply(source);
    }

    @Override
    public CommStatusReply[] newArray(int size) {
      return new CommStatusReply[size];
    }
  };

  private CommStatusReply(Parcel source) {
    this.status = (CommStatusCode) source.readValue(CLASS_LOADER);
    this.errorMessage = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommStatusReply> {
    private CommStatusCode status;
    private String errorMessage;

    public Builder() {
    }

    public Builder(CommStatusReply struct) {
      this.status = struct.status;
      this.errorMessage = struct.errorMessage;
    }

    /**
     * Rejects null at once, so a missing status can exist only in a new or reset builder.
     */
    public Builder status(CommStatusCode status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder errorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    @Override
    public CommStatusReply build() {
      // Guards the adapter's write, which uses status.value without a check.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new CommStatusReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.errorMessage = null;
    }
  }

  private static final class CommStatusReplyAdapter implements Adapter<CommStatusReply, Builder> {
    @Override
    public void write(Protocol protocol, CommStatusReply struct) throws IOException {
      protocol.writeStructBegin("CommStatusReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Writes the numeric code, for example 407 for AUTHENTICATION_ERROR.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // The message is left out when null, so a reader keeps whatever message its builder already
      // holds.
      if (struct.errorMessage != null) {
        protocol.writeFieldBegin("errorMessage", 2, TType.STRING);
        protocol.writeString(struct.errorMessage);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommStatusReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unknown code such as 404 maps to null and is dropped, leaving any earlier
              // status in the builder; if none was set, build below throws IllegalStateException.
              CommStatusCode value = CommStatusCode.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.errorMessage(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Field ids other than 1 and 2 are skipped by their wire type so newer payloads still
          // decode.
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
    public CommStatusReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
