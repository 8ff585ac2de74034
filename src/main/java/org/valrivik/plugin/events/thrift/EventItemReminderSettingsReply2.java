/*
 * Carries a required status of type EventsStatusCode and moves it between Thrift wire form and an
 * Android Parcel. On the wire the status is an I32 taken from the enum's value field, and reading
 * maps that integer back through EventsStatusCode.findByValue. Builder refuses null on set and
 * refuses a missing status on build, so any reply that is decoded or built holds a status. The
 * Parcel path writes the enum object itself with writeValue and casts it back on read.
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

public final class EventItemReminderSettingsReply2 implements Struct, Parcelable {
  /**
   * Codec for the wire form, shared and stateless.
   */
  public static final Adapter<EventItemReminderSettingsReply2, Builder> ADAPTER = new EventItemReminderSettingsReply2Adapter();

  /**
   * Given to Parcel.readValue when CREATOR rebuilds a reply.
   */
  private static final ClassLoader CLASS_LOADER = EventItemReminderSettingsReply2.class.getClassLoader();

  public final EventsStatusCode status;

  private EventItemReminderSettingsReply2(Builder builder) {
    this.status = builder.status;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventItemReminderSettingsReply2)) return false;
    EventItemReminderSettingsReply2 that = (EventItemReminderSettingsReply2) other;
    // Compares the enum constants; hashCode below uses the same single field.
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
    // The enum goes through Parcel.writeValue as one value, and the Parcel constructor casts it
    // back to EventsStatusCode.
    dest.writeValue(this.status);
  }

  public static final Creator<EventItemReminderSettingsReply2> CREATOR = new Creator<EventItemReminderSettingsReply2>() {
    @Override
    public EventItemReminderSettingsReply2 createFromParcel(Parcel source) {
      return new EventItemReminderSettingsReply2(source);
    }

    @Override
    public EventItemReminderSettingsReply2[] newArray(int size) {
      return new EventItemReminderSettingsReply2[size];
    }
  };

  private EventItemReminderSettingsReply2(Parcel source) {
    this.status = (EventsStatusCode) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventItemReminderSettingsReply2> {
    private EventsStatusCode status;

    public Builder() {
    }

    public Builder(EventItemReminderSettingsReply2 struct) {
      this.status = struct.status;
    }

    public Builder status(EventsStatusCode status) {
      // Null is refused here, so build() fails only when status was never set.
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    @Override
    public EventItemReminderSettingsReply2 build() {
      // Any built reply has a non-null status, which the adapter's write depends on.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new EventItemReminderSettingsReply2(this);
    }

    @Override
    public void reset() {
      this.status = null;
    }
  }

  private static final class EventItemReminderSettingsReply2Adapter implements Adapter<EventItemReminderSettingsReply2, Builder> {
    @Override
    public void write(Protocol protocol, EventItemReminderSettingsReply2 struct) throws IOException {
      protocol.writeStructBegin("EventItemReminderSettingsReply2");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // The enum's integer value is what goes on the wire, not its name or ordinal.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventItemReminderSettingsReply2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // One field per pass until STOP; field 1 as I32 is mapped to a status constant.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // findByValue turns the integer read back into a constant.
              EventsStatusCode value = EventsStatusCode.findByValue(protocol.readI32());
              // A null result leaves status unset, so a code findByValue doesn't map ends in
              // build() throwing "missing" rather than in a reply holding null.
              if (value != null) {
                builder.status(value);
              }
            } else {
              // A field 1 of a type other than I32 is skipped and status stays unset.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped so extra fields don't stop the read.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no mappable status was read.
      return builder.build();
    }

    @Override
    public EventItemReminderSettingsReply2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
