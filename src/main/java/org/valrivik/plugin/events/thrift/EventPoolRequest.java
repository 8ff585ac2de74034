/*
 * Carries one required 64-bit pool identifier as a Thrift struct that can also travel in an
 * Android Parcel. A Builder checks that the id is present, build() produces the immutable struct,
 * and the nested adapter writes the id as field 1 of type I64 or reads it back into a Builder. Any
 * other field found while reading is skipped.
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

public final class EventPoolRequest implements Struct, Parcelable {
  /**
   * Shared adapter with no per-call state, used by write() and by any code that decodes this
   * struct.
   */
  public static final Adapter<EventPoolRequest, Builder> ADAPTER = new EventPoolRequestAdapter();

  /**
   * Loader passed to Parcel.readValue when the boxed Long is restored.
   */
  private static final ClassLoader CLASS_LOADER = EventPoolRequest.class.getClassLoader();

  public final Long eventPoolId;

  /**
   * Reached only through Builder.build(), so eventPoolId is never null here.
   */
  private EventPoolRequest(Builder builder) {
    this.eventPoolId = builder.eventPoolId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventPoolRequest)) return false;
    EventPoolRequest that = (EventPoolRequest) other;
    return Objects.equals(this.eventPoolId, that.eventPoolId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(eventPoolId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written as a boxed Long, so the Parcel constructor must read it back with readValue.
    dest.writeValue(this.eventPoolId);
  }

  public static final Creator<EventPoolRequest> CREATOR = new Creator<EventPoolRequest>() {
    @Override
    public EventPoolRequest createFromParcel(Parcel source) {
      return new EventPoolRequest(source);
    }

    @Override
    public EventPoolRequest[] newArray(int size) {
      return new EventPoolRequest[size];
    }
  };

  private EventPoolRequest(Parcel source) {
    // Reads the single value written by writeToParcel.
    this.eventPoolId = (Long) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventPoolRequest> {
    private Long eventPoolId;

    public Builder() {
    }

    /**
     * Seeds a builder from an existing struct so a modified copy can be built.
     */
    public Builder(EventPoolRequest struct) {
      this.eventPoolId = struct.eventPoolId;
    }

    /**
     * Null is refused immediately, because the field is required and the adapter unboxes it when
     * writing.
     */
    public Builder eventPoolId(Long eventPoolId) {
      if (eventPoolId == null) {
        throw new NullPointerException("Required field 'eventPoolId' cannot be null");
      }
      this.eventPoolId = eventPoolId;
      return this;
    }

    @Override
    public EventPoolRequest build() {
      // Guards against a builder that was never given an id, for example after reset().
      if (this.eventPoolId == null) {
        throw new IllegalStateException("Required field 'eventPoolId' is missing");
      }
      return new EventPoolRequest(this);
    }

    @Override
    public void reset() {
      this.eventPoolId = null;
    }
  }

  private static final class EventPoolRequestAdapter implements Adapter<EventPoolRequest, Builder> {
    @Override
    public void write(Protocol protocol, EventPoolRequest struct) throws IOException {
      protocol.writeStructBegin("EventPoolRequest");
      protocol.writeFieldBegin("eventPoolId", 1, TType.I64);
      // Unboxes the id that build() guaranteed. For example, 42 is written as field 1 of type I64,
      // followed by the stop marker.
      protocol.writeI64(struct.eventPoolId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPoolRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 arriving with any other type is skipped, leaving the id unset so build()
            // throws IllegalStateException.
            if (field.typeId == TType.I64) {
              Long value = protocol.readI64();
              builder.eventPoolId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so a payload with extra fields still decodes.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fails with IllegalStateException if the input held no I64 field 1 and the builder held no
      // id.
      return builder.build();
    }

    @Override
    public EventPoolRequest read(Protocol protocol) throws IOException {
      // Uses a fresh Builder so that no earlier values leak into the result.
      return read(protocol, new Builder());
    }
  }
}
