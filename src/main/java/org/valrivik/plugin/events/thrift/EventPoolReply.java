/*
 * Carries a single required 32-bit status value between a Thrift protocol and an Android Parcel. A
 * Builder collects and checks the value, build() creates the immutable struct, and the nested
 * adapter either writes it as field 1 or reads it back by filling a Builder.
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

public final class EventPoolReply implements Struct, Parcelable {
  /**
   * Shared adapter with no per-call state. write() and any Thrift reader delegate to it, so the
   * wire layout is defined in one place.
   */
  public static final Adapter<EventPoolReply, Builder> ADAPTER = new EventPoolReplyAdapter();

  /**
   * Loader handed to Parcel.readValue so values written with writeValue resolve against this
   * class's loader.
   */
  private static final ClassLoader CLASS_LOADER = EventPoolReply.class.getClassLoader();

  public final Integer status;

  /**
   * Reached only through Builder.build(), which has already rejected a missing status.
   */
  private EventPoolReply(Builder builder) {
    this.status = builder.status;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventPoolReply)) return false;
    EventPoolReply that = (EventPoolReply) other;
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
    // Written as a boxed value with writeValue, so the Parcel constructor must read it back with
    // readValue at the same position.
    dest.writeValue(this.status);
  }

  public static final Creator<EventPoolReply> CREATOR = new Creator<EventPoolReply>() {
    @Override
    public EventPoolReply createFromParcel(Parcel source) {
      return new EventPoolReply(source);
    }

    @Override
    public EventPoolReply[] newArray(int size) {
      return new EventPoolReply[size];
    }
  };

  private EventPoolReply(Parcel source) {
    this.status = (Integer) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventPoolReply> {
    private Integer status;

    public Builder() {
    }

    public Builder(EventPoolReply struct) {
      this.status = struct.status;
    }

    /**
     * Rejects null at the setter, so the error surfaces at the call that caused it rather than
     * later in build().
     */
    public Builder status(Integer status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    @Override
    public EventPoolReply build() {
      // The struct cannot exist without status, which lets the adapter unbox it without a null
      // check.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new EventPoolReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
    }
  }

  private static final class EventPoolReplyAdapter implements Adapter<EventPoolReply, Builder> {
    @Override
    public void write(Protocol protocol, EventPoolReply struct) throws IOException {
      protocol.writeStructBegin("EventPoolReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Unboxes status, which build() guarantees is set. For example, status 200 is written as
      // field 1 of type I32, followed by the stop marker.
      protocol.writeI32(struct.status);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPoolReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // The stop marker ends the field list, so the loop reads fields until it arrives.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // If field 1 arrives with any other type, it is skipped and status stays unset, so
            // build() below throws IllegalStateException.
            if (field.typeId == TType.I32) {
              Integer value = protocol.readI32();
              builder.status(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so payloads that carry extra fields still decode.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if the input had no usable field 1 and the supplied builder
      // held no status.
      return builder.build();
    }

    @Override
    public EventPoolReply read(Protocol protocol) throws IOException {
      // Starts from an empty Builder, so only values found in the input end up in the struct.
      return read(protocol, new Builder());
    }
  }
}
