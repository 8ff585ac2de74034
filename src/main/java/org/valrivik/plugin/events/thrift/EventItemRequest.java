/*
 * Wraps a single required 64-bit event item id as a Thrift struct that can also cross an Android
 * Parcel. Builder refuses a null id in both the setter and build(), so instances from build()
 * always carry an id. The ADAPTER writes the id as field 1 of type I64 and reads it back through a
 * field loop into a Builder. The Parcel path stores and restores the same single value with
 * writeValue and readValue.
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

public final class EventItemRequest implements Struct, Parcelable {
  /**
   * A single adapter instance is shared by every request. The adapter class has no fields, so
   * write and both read overloads can be called from any instance.
   */
  public static final Adapter<EventItemRequest, Builder> ADAPTER = new EventItemRequestAdapter();

  private static final ClassLoader CLASS_LOADER = EventItemRequest.class.getClassLoader();

  public final Long eventItemId;

  private EventItemRequest(Builder builder) {
    this.eventItemId = builder.eventItemId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventItemRequest)) return false;
    EventItemRequest that = (EventItemRequest) other;
    // Value equality on the boxed Long, consistent with hashCode below.
    return Objects.equals(this.eventItemId, that.eventItemId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(eventItemId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.eventItemId);
  }

  public static final Creator<EventItemRequest> CREATOR = new Creator<EventItemRequest>() {
    @Override
    public EventItemRequest createFromParcel(Parcel source) {
      return new EventItemRequest(source);
    }

    @Override
    public EventItemRequest[] newArray(int size) {
      return new EventItemRequest[size];
    }
  };

  private EventItemRequest(Parcel source) {
    // Reads back the Long stored by writeToParcel. The cast throws ClassCastException if the
    // Parcel holds something else at this position.
    this.eventItemId = (Long) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventItemRequest> {
    private Long eventItemId;

    public Builder() {
    }

    /**
     * Copies the id so that a modified request can be built from an existing one.
     */
    public Builder(EventItemRequest struct) {
      this.eventItemId = struct.eventItemId;
    }

    public Builder eventItemId(Long eventItemId) {
      if (eventItemId == null) {
        throw new NullPointerException("Required field 'eventItemId' cannot be null");
      }
      this.eventItemId = eventItemId;
      return this;
    }

    @Override
    public EventItemRequest build() {
      if (this.eventItemId == null) {
        throw new IllegalStateException("Required field 'eventItemId' is missing");
      }
      return new EventItemRequest(this);
    }

    @Override
    public void reset() {
      this.eventItemId = null;
    }
  }

  private static final class EventItemRequestAdapter implements Adapter<EventItemRequest, Builder> {
    @Override
    public void write(Protocol protocol, EventItemRequest struct) throws IOException {
      protocol.writeStructBegin("EventItemRequest");
      protocol.writeFieldBegin("eventItemId", 1, TType.I64);
      // Unboxes eventItemId, which build() guarantees is not null.
      protocol.writeI64(struct.eventItemId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventItemRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // Only an I64-typed field 1 is accepted. An id sent as I32 or STRING is skipped, which
            // leaves the builder empty, so build() throws.
            if (field.typeId == TType.I64) {
              Long value = protocol.readI64();
              builder.eventItemId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Closes each field, whether it was consumed or skipped, before the next header is read.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public EventItemRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
