/*
 * Holds one required event item id as a string inside a Thrift struct that also implements
 * Parcelable. A Builder gathers the id, and build() refuses to finish without it. The ADAPTER
 * writes the id as field 1 of type STRING. On reading, it walks field headers until the stop
 * marker, takes only a STRING field 1 and skips everything else. The Parcel constructor restores
 * the id written by writeToParcel.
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

public final class EventItemRequest2 implements Struct, Parcelable {
  public static final Adapter<EventItemRequest2, Builder> ADAPTER = new EventItemRequest2Adapter();

  private static final ClassLoader CLASS_LOADER = EventItemRequest2.class.getClassLoader();

  /**
   * Never null on instances from build(). An empty string is accepted, since only null is checked.
   */
  public final String eventItemId;

  private EventItemRequest2(Builder builder) {
    this.eventItemId = builder.eventItemId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventItemRequest2)) return false;
    EventItemRequest2 that = (EventItemRequest2) other;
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
    // Written with writeValue so that both null and non-null values round-trip. readValue below
    // must read the same slot.
    dest.writeValue(this.eventItemId);
  }

  public static final Creator<EventItemRequest2> CREATOR = new Creator<EventItemRequest2>() {
    @Override
    public EventItemRequest2 createFromParcel(Parcel source) {
      return new EventItemRequest2(source);
    }

    @Override
    public EventItemRequest2[] newArray(int size) {
      return new EventItemRequest2[size];
    }
  };

  private EventItemRequest2(Parcel source) {
    this.eventItemId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventItemRequest2> {
    private String eventItemId;

    public Builder() {
    }

    public Builder(EventItemRequest2 struct) {
      this.eventItemId = struct.eventItemId;
    }

    /**
     * Null is rejected immediately with NullPointerException rather than waiting for build().
     */
    public Builder eventItemId(String eventItemId) {
      if (eventItemId == null) {
        throw new NullPointerException("Required field 'eventItemId' cannot be null");
      }
      this.eventItemId = eventItemId;
      return this;
    }

    @Override
    public EventItemRequest2 build() {
      if (this.eventItemId == null) {
        throw new IllegalStateException("Required field 'eventItemId' is missing");
      }
      return new EventItemRequest2(this);
    }

    @Override
    public void reset() {
      // Clears the id so the same Builder can be reused, for example by read(protocol, builder)
      // for another struct.
      this.eventItemId = null;
    }
  }

  private static final class EventItemRequest2Adapter implements Adapter<EventItemRequest2, Builder> {
    @Override
    public void write(Protocol protocol, EventItemRequest2 struct) throws IOException {
      protocol.writeStructBegin("EventItemRequest2");
      protocol.writeFieldBegin("eventItemId", 1, TType.STRING);
      // Assumes a non-null id, which build() guarantees.
      protocol.writeString(struct.eventItemId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventItemRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Dispatch goes by field id, not name: an incoming field 1 is treated as the id whatever
        // name the writer used. Id 2 or any other id is skipped through ProtocolUtil.skip.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.eventItemId(value);
            } else {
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
      // Throws IllegalStateException when the stream had no STRING field 1, so a struct missing
      // its id never reaches callers.
      return builder.build();
    }

    @Override
    public EventItemRequest2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
