/*
 * Holds the single required integer status of an exchange reply and moves it between a Thrift
 * protocol and an Android Parcel. Instances come from Builder, which refuses a null status. The
 * private adapter writes the status as field 1 of type I32. It decodes by filling a Builder, so
 * decoded replies pass the same required-field check.
 */
package org.valrivik.plugin.events.thrift;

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

public final class ExchangeReply implements Struct, Parcelable {
  /**
   * Shared codec instance; write() delegates to it, and callers decode through ADAPTER.read.
   */
  public static final Adapter<ExchangeReply, Builder> ADAPTER = new ExchangeReplyAdapter();

  /**
   * Passed to Parcel.readValue so the boxed value can be resolved when unparcelling.
   */
  private static final ClassLoader CLASS_LOADER = ExchangeReply.class.getClassLoader();

  public final Integer status;

  private ExchangeReply(Builder builder) {
    this.status = builder.status;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ExchangeReply)) return false;
    ExchangeReply that = (ExchangeReply) other;
    // Equality and hashCode depend only on status, so two replies with the same code act as the
    // same map key.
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
    // writeValue tags the entry with its type, which readValue in the Parcel constructor relies on
    // to return an Integer.
    dest.writeValue(this.status);
  }

  public static final Creator<ExchangeReply> CREATOR = new Creator<ExchangeReply>() {
    @Override
    public ExchangeReply createFromParcel(Parcel source) {
      return new ExchangeReply(source);
    }

    @Override
    public ExchangeReply[] newArray(int size) {
      return new ExchangeReply[size];
    }
  };

  private ExchangeReply(Parcel source) {
    this.status = (Integer) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<ExchangeReply> {
    private Integer status;

    public Builder() {
    }

    public Builder(ExchangeReply struct) {
      this.status = struct.status;
    }

    public Builder status(Integer status) {
      // Rejects null at the setter, so the failure points at the caller rather than at build().
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    @Override
    public ExchangeReply build() {
      // Covers a builder whose status() was never called, including after reset() or a decode that
      // carried no usable field 1.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new ExchangeReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
    }
  }

  private static final class ExchangeReplyAdapter implements Adapter<ExchangeReply, Builder> {
    @Override
    public void write(Protocol protocol, ExchangeReply struct) throws IOException {
      protocol.writeStructBegin("ExchangeReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Unboxes status, which build() guarantees is present for builder-made instances.
      protocol.writeI32(struct.status);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public ExchangeReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 with an unexpected wire type is skipped, leaving status unset, so build()
            // then throws.
            if (field.typeId == TType.I32) {
              Integer value = protocol.readI32();
              builder.status(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are consumed and ignored, so a payload carrying extra fields still
            // decodes.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public ExchangeReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
