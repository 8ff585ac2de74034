/*
 * Holds a Thrift reply that carries one required status enum, sent on the wire as field 1 with the
 * enum's numeric value as an I32. The Builder rejects null eagerly and refuses to build without a
 * status. The adapter's read loop feeds decoded values into the Builder and ends by calling build.
 * Parcel support writes and reads the same single value in matching order.
 */
package org.valrivik.plugin.camipro.thrift;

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

public final class CamiproBlockReply implements Struct, Parcelable {
  public static final Adapter<CamiproBlockReply, Builder> ADAPTER = new CamiproBlockReplyAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproBlockReply.class.getClassLoader();

  /**
   * This is never null in a built instance, because build throws when status is unset.
   */
  public final CamiproStatus status;

  private CamiproBlockReply(Builder builder) {
    this.status = builder.status;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproBlockReply)) return false;
    CamiproBlockReply that = (CamiproBlockReply) other;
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
    // The order of writeValue calls must match the reads in the Parcel constructor.
    dest.writeValue(this.status);
  }

  public static final Creator<CamiproBlockReply> CREATOR = new Creator<CamiproBlockReply>() {
    @Override
    public CamiproBlockReply createFromParcel(Parcel source) {
      return new CamiproBlockReply(source);
    }

    @Override
    public CamiproBlockReply[] newArray(int size) {
      return new CamiproBlockReply[size];
    }
  };

  private CamiproBlockReply(Parcel source) {
    // The cast relies on writeToParcel having written a status first. CLASS_LOADER lets readValue
    // resolve this package's types.
    this.status = (CamiproStatus) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproBlockReply> {
    private CamiproStatus status;

    public Builder() {
    }

    public Builder(CamiproBlockReply struct) {
      this.status = struct.status;
    }

    public Builder status(CamiproStatus status) {
      if (status == null) {
        // Rejecting null here makes a bad argument fail at the call site instead of later at
        // build.
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    @Override
    public CamiproBlockReply build() {
      // This catches a reader that never met field 1, or met a number with no matching enum
      // constant.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new CamiproBlockReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
    }
  }

  private static final class CamiproBlockReplyAdapter implements Adapter<CamiproBlockReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproBlockReply struct) throws IOException {
      protocol.writeStructBegin("CamiproBlockReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // The field is written unconditionally because build guarantees a status. Only the enum's
      // numeric value goes on the wire.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              CamiproStatus value = CamiproStatus.findByValue(protocol.readI32());
              // When findByValue finds no constant for the number, the value is silently dropped.
              // A reply whose only field 1 holds such a number therefore reaches build with no
              // status and throws IllegalStateException.
              if (value != null) {
                builder.status(value);
              }
            } else {
              // A field 1 of any other wire type is skipped rather than misread as an enum.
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
      // This throws IllegalStateException if no usable status arrived before the stop marker.
      return builder.build();
    }

    @Override
    public CamiproBlockReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
