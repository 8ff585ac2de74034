/*
 * Pairs a required status code with an optional nested EventItem2, encoded as a Thrift struct that
 * can also be passed through an Android Parcel. Builder enforces that status is set before
 * build(). The ADAPTER writes status as its i32 value in field 1 and writes eventItem in field 2
 * only when present, delegating the nested struct to EventItem2.ADAPTER. Reading maps the i32 back
 * to a code through EventsStatusCode.findByValue and collects fields into a Builder until the stop
 * marker.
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

public final class EventItemReply2 implements Struct, Parcelable {
  public static final Adapter<EventItemReply2, Builder> ADAPTER = new EventItemReply2Adapter();

  private static final ClassLoader CLASS_LOADER = EventItemReply2.class.getClassLoader();

  public final EventsStatusCode status;
  public final EventItem2 eventItem;

  private EventItemReply2(Builder builder) {
    this.status = builder.status;
    this.eventItem = builder.eventItem;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventItemReply2)) return false;
    EventItemReply2 that = (EventItemReply2) other;
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.eventItem, that.eventItem);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, eventItem);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Both values go through writeValue in this order, and the Parcel constructor reads them back
    // in the same order. Reordering either side would cast the wrong value.
    dest.writeValue(this.status);
    dest.writeValue(this.eventItem);
  }

  public static final Creator<EventItemReply2> CREATOR = new Creator<EventItemReply2>() {
    @Override
    public EventItemReply2 createFromParcel(Parcel source) {
      return new EventItemReply2(source);
    }

    @Override
    public EventItemReply2[] newArray(int size) {
      return new EventItemReply2[size];
    }
  };

  private EventItemReply2(Parcel source) {
    // The casts assume the Parcel was written by writeToParcel above. eventItem can come back null
    // because it is optional.
    this.status = (EventsStatusCode) source.readValue(CLASS_LOADER);
    this.eventItem = (EventItem2) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventItemReply2> {
    private EventsStatusCode status;
    private EventItem2 eventItem;

    public Builder() {
    }

    public Builder(EventItemReply2 struct) {
      this.status = struct.status;
      this.eventItem = struct.eventItem;
    }

    public Builder status(EventsStatusCode status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    /**
     * Unlike status, eventItem accepts null, which clears it.
     */
    public Builder eventItem(EventItem2 eventItem) {
      this.eventItem = eventItem;
      return this;
    }

    @Override
    public EventItemReply2 build() {
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new EventItemReply2(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.eventItem = null;
    }
  }

  private static final class EventItemReply2Adapter implements Adapter<EventItemReply2, Builder> {
    @Override
    public void write(Protocol protocol, EventItemReply2 struct) throws IOException {
      protocol.writeStructBegin("EventItemReply2");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // The enum is sent as its numeric value. A null status would fail here, which build()
      // prevents.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Field 2 is left out entirely when null, so a reader sees no eventItem field rather than an
      // empty struct.
      if (struct.eventItem != null) {
        protocol.writeFieldBegin("eventItem", 2, TType.STRUCT);
        EventItem2.ADAPTER.write(protocol, struct.eventItem);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventItemReply2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // findByValue may return null for a number it does not map; that value is then
              // dropped and status stays unset. build() below then throws, unless an earlier field
              // 1 in the same stream supplied a known code.
              EventsStatusCode value = EventsStatusCode.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRUCT) {
              // The nested struct is parsed by its own adapter, which consumes the inner fields up
              // to their own stop marker before this loop continues.
              EventItem2 value = EventItem2.ADAPTER.read(protocol);
              builder.eventItem(value);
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
      // Only status is checked here, so a reply without field 2 builds with eventItem null.
      return builder.build();
    }

    @Override
    public EventItemReply2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
