/*
 * A Thrift reply struct holding one required status code, which can be encoded through a Thrifty
 * protocol, where it is field 1 as an i32, and through an Android Parcel. The Builder guards the
 * required field twice: its setter rejects null and build throws if no status was set. The
 * adapter's read maps the wire integer back through CommStatusCode.findByValue and feeds the
 * builder, so an absent, mistyped or unrecognised status ends in an IllegalStateException from
 * build. The Parcel path bypasses the builder and restores the field directly.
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

public final class CommTreeReply implements Struct, Parcelable {
  public static final Adapter<CommTreeReply, Builder> ADAPTER = new CommTreeReplyAdapter();

  private static final ClassLoader CLASS_LOADER = CommTreeReply.class.getClassLoader();

  public final CommStatusCode status;

  private CommTreeReply(Builder builder) {
    // The builder has already been checked by build, so status is non-null on this path.
    this.status = builder.status;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommTreeReply)) return false;
    CommTreeReply that = (CommTreeReply) other;
    // Equality and the hash below depend only on status, so two replies with the same code are
    // interchangeable as map keys.
    return Objects.equals(this.status, that.status);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue records a type tag before the value; the Parcel constructor must call readValue
    // at the same position, and status is the only entry.
    dest.writeValue(this.status);
  }

  public static final Creator<CommTreeReply> CREATOR = new Creator<CommTreeReply>() {
    @Override
    public CommTreeReply createFromParcel(Parcel source) {
      return new CommTreeReply(source);
    }

    @Override
    public CommTreeReply[] newArray(int size) {
      return new CommTreeReply[size];
    }
  };

  private CommTreeReply(Parcel source) {
    // The cast relies on the Parcel holding exactly what writeToParcel wrote for this class.
    this.status = (CommStatusCode) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommTreeReply> {
    private CommStatusCode status;

    public Builder() {
    }

    public Builder(CommTreeReply struct) {
      this.status = struct.status;
    }

    /**
     * Passing null fails at once here instead of later in build, so the error points at the caller
     * that supplied it.
     */
    public Builder status(CommStatusCode status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    @Override
    public CommTreeReply build() {
      // A builder that never received a status, or was reset, cannot produce a reply.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new CommTreeReply(this);
    }

    @Override
    public void reset() {
      // After reset, status must be set again before build succeeds.
      this.status = null;
    }
  }

  private static final class CommTreeReplyAdapter implements Adapter<CommTreeReply, Builder> {
    @Override
    public void write(Protocol protocol, CommTreeReply struct) throws IOException {
      protocol.writeStructBegin("CommTreeReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // status.value is the integer code put on the wire; it is non-null because every instance
      // built through the builder passed the check in build.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommTreeReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // findByValue yields null for an integer with no matching constant; in that case the
              // builder is left unset, so build at the end throws instead of returning a reply
              // without a status.
              CommStatusCode value = CommStatusCode.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              // Field 1 arriving with a type other than I32 is skipped, which has the same outcome
              // as the field being absent.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when field 1 was missing, mistyped or unrecognised.
      return builder.build();
    }

    @Override
    public CommTreeReply read(Protocol protocol) throws IOException {
      // A fresh Builder per read keeps values from an earlier decode from leaking into this one.
      return read(protocol, new Builder());
    }
  }
}
