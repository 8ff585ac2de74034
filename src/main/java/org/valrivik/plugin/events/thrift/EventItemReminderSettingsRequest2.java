/*
 * Holds a request naming an event item by eventItemId and a required remind flag, and moves it to
 * and from Thrift wire form and an Android Parcel. Both fields are required: Builder setters
 * refuse null and build() refuses either one left unset. ADAPTER writes the id as STRING field 1
 * and the flag as BOOL field 2 and ends with a stop marker; the reader takes the two in any order,
 * skips wrong types and unknown ids, then builds. The Parcel path writes and reads the two values
 * in a fixed order.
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

public final class EventItemReminderSettingsRequest2 implements Struct, Parcelable {
  /**
   * Stateless codec used by write(Protocol) and by callers decoding this request.
   */
  public static final Adapter<EventItemReminderSettingsRequest2, Builder> ADAPTER = new EventItemReminderSettingsRequest2Adapter();

  /**
   * Lets Parcel.readValue resolve classes when CREATOR rebuilds a request.
   */
  private static final ClassLoader CLASS_LOADER = EventItemReminderSettingsRequest2.class.getClassLoader();

  public final String eventItemId;
  /**
   * Boxed only so Builder can tell unset from false; a built request always has a non-null value.
   */
  public final Boolean remind;

  private EventItemReminderSettingsRequest2(Builder builder) {
    this.eventItemId = builder.eventItemId;
    this.remind = builder.remind;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventItemReminderSettingsRequest2)) return false;
    EventItemReminderSettingsRequest2 that = (EventItemReminderSettingsRequest2) other;
    // Both fields must match; hashCode below combines the same two.
    return Objects.equals(this.eventItemId, that.eventItemId)
        && Objects.equals(this.remind, that.remind);
  }

  @Override
  public int hashCode() {
    return Objects.hash(eventItemId, remind);
  }

  @Override
  public int describeContents() {
    // Zero: only a string and a boolean are written, no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order is eventItemId then remind; the Parcel constructor must read in this order or the
    // casts fail.
    dest.writeValue(this.eventItemId);
    dest.writeValue(this.remind);
  }

  public static final Creator<EventItemReminderSettingsRequest2> CREATOR = new Creator<EventItemReminderSettingsRequest2>() {
    @Override
    public EventItemReminderSettingsRequest2 createFromParcel(Parcel source) {
      return new EventItemReminderSettingsRequest2(source);
    }

    @Override
    public EventItemReminderSettingsRequest2[] newArray(int size) {
      return new EventItemReminderSettingsRequest2[size];
    }
  };

  /**
   * Reads the two values back in writeToParcel's order.
   */
  private EventItemReminderSettingsRequest2(Parcel source) {
    this.eventItemId = (String) source.readValue(CLASS_LOADER);
    this.remind = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventItemReminderSettingsRequest2> {
    private String eventItemId;
    private Boolean remind;

    public Builder() {
    }

    /**
     * Copies both fields so, for example, the same item's request can be rebuilt with remind
     * flipped.
     */
    public Builder(EventItemReminderSettingsRequest2 struct) {
      this.eventItemId = struct.eventItemId;
      this.remind = struct.remind;
    }

    public Builder eventItemId(String eventItemId) {
      // Null is refused on set, so a field is missing only when its setter was never called.
      if (eventItemId == null) {
        throw new NullPointerException("Required field 'eventItemId' cannot be null");
      }
      this.eventItemId = eventItemId;
      return this;
    }

    public Builder remind(Boolean remind) {
      // remind is required like eventItemId; false is a valid value, only null is refused.
      if (remind == null) {
        throw new NullPointerException("Required field 'remind' cannot be null");
      }
      this.remind = remind;
      return this;
    }

    @Override
    public EventItemReminderSettingsRequest2 build() {
      // eventItemId is checked first, so when both are unset the exception names it.
      if (this.eventItemId == null) {
        throw new IllegalStateException("Required field 'eventItemId' is missing");
      }
      if (this.remind == null) {
        throw new IllegalStateException("Required field 'remind' is missing");
      }
      return new EventItemReminderSettingsRequest2(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the builder can be reused for the next decode.
      this.eventItemId = null;
      this.remind = null;
    }
  }

  private static final class EventItemReminderSettingsRequest2Adapter implements Adapter<EventItemReminderSettingsRequest2, Builder> {
    @Override
    public void write(Protocol protocol, EventItemReminderSettingsRequest2 struct) throws IOException {
      protocol.writeStructBegin("EventItemReminderSettingsRequest2");
      protocol.writeFieldBegin("eventItemId", 1, TType.STRING);
      // No null checks needed here because build() guarantees both fields.
      protocol.writeString(struct.eventItemId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("remind", 2, TType.BOOL);
      // Unboxes remind; a request built through Builder always has it set.
      protocol.writeBool(struct.remind);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventItemReminderSettingsRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // One field per pass until STOP; a stream holding field 2 as BOOL true, then field 1 as
      // STRING "e1", then STOP yields eventItemId "e1" and remind true.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A non-STRING field 1 is skipped, leaving eventItemId unset so build() throws.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.eventItemId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            // remind is read only from a BOOL; any other type under id 2 is skipped.
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.remind(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Ids other than 1 and 2 are skipped whole.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Closes each field before the next readFieldBegin, as the protocol expects.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if either required field was not read.
      return builder.build();
    }

    @Override
    public EventItemReminderSettingsRequest2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
