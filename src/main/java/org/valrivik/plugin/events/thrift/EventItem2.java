/*
 * Models an event entry with required id and title plus optional subtitle, details and
 * reminderSet, and moves it to and from Thrift wire form and an Android Parcel. Builder enforces
 * only the two required fields; the optional ones may stay null. ADAPTER writes fields 1 and 2
 * always and fields 3 to 5 only when non-null, then a stop marker, and its reader fills a Builder
 * from whatever fields arrive before calling build(). A field left out on the wire therefore reads
 * back as null, and the Parcel path keeps nulls as they are.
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

public final class EventItem2 implements Struct, Parcelable {
  /**
   * Codec for the wire form; write(Protocol) delegates to it.
   */
  public static final Adapter<EventItem2, Builder> ADAPTER = new EventItem2Adapter();

  /**
   * Handed to Parcel.readValue when CREATOR rebuilds an item.
   */
  private static final ClassLoader CLASS_LOADER = EventItem2.class.getClassLoader();

  public final String id;
  public final String title;
  public final String subtitle;
  public final String details;
  /**
   * Boxed so it can be null, meaning the value was not given; the adapter then leaves field 5 out.
   */
  public final Boolean reminderSet;

  private EventItem2(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.subtitle = builder.subtitle;
    this.details = builder.details;
    this.reminderSet = builder.reminderSet;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventItem2)) return false;
    EventItem2 that = (EventItem2) other;
    // All five fields take part, and a null optional field equals only another null; for example,
    // an item with subtitle null differs from one whose subtitle is "".
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.subtitle, that.subtitle)
        && Objects.equals(this.details, that.details)
        && Objects.equals(this.reminderSet, that.reminderSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, title, subtitle, details, reminderSet);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Five values in a fixed order; the Parcel constructor reads them in the same order, and
    // writeValue handles nulls, so optional fields survive as null.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
    dest.writeValue(this.subtitle);
    dest.writeValue(this.details);
    dest.writeValue(this.reminderSet);
  }

  public static final Creator<EventItem2> CREATOR = new Creator<EventItem2>() {
    @Override
    public EventItem2 createFromParcel(Parcel source) {
      return new EventItem2(source);
    }

    @Override
    public EventItem2[] newArray(int size) {
      return new EventItem2[size];
    }
  };

  /**
   * Each readValue takes the next value written by writeToParcel; the casts match the order there.
   */
  private EventItem2(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.subtitle = (String) source.readValue(CLASS_LOADER);
    this.details = (String) source.readValue(CLASS_LOADER);
    this.reminderSet = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventItem2> {
    private String id;
    private String title;
    private String subtitle;
    private String details;
    private Boolean reminderSet;

    public Builder() {
    }

    /**
     * Copies all five fields, nulls included, so a changed item can be built from an existing one.
     */
    public Builder(EventItem2 struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.subtitle = struct.subtitle;
      this.details = struct.details;
      this.reminderSet = struct.reminderSet;
    }

    public Builder id(String id) {
      // id and title refuse null on set; the optional setters below accept it, which clears the
      // value.
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Required field 'title' cannot be null");
      }
      this.title = title;
      return this;
    }

    public Builder subtitle(String subtitle) {
      // Passing null here is allowed and means field 3 will not be written.
      this.subtitle = subtitle;
      return this;
    }

    public Builder details(String details) {
      this.details = details;
      return this;
    }

    public Builder reminderSet(Boolean reminderSet) {
      this.reminderSet = reminderSet;
      return this;
    }

    @Override
    public EventItem2 build() {
      // Only id and title are checked; subtitle, details and reminderSet may all be null in a
      // built item.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      return new EventItem2(this);
    }

    @Override
    public void reset() {
      // Clears optional fields too, so a reused builder keeps no value from the last item.
      this.id = null;
      this.title = null;
      this.subtitle = null;
      this.details = null;
      this.reminderSet = null;
    }
  }

  private static final class EventItem2Adapter implements Adapter<EventItem2, Builder> {
    @Override
    public void write(Protocol protocol, EventItem2 struct) throws IOException {
      protocol.writeStructBegin("EventItem2");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      // Fields 1 and 2 are written unconditionally because build() guarantees them.
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      // Optional fields are written only when present; an item with only id and title emits fields
      // 1, 2 and STOP.
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 3, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.details != null) {
        protocol.writeFieldBegin("details", 4, TType.STRING);
        protocol.writeString(struct.details);
        protocol.writeFieldEnd();
      }
      if (struct.reminderSet != null) {
        protocol.writeFieldBegin("reminderSet", 5, TType.BOOL);
        // Unboxes reminderSet, which is safe because of the null check just above.
        protocol.writeBool(struct.reminderSet);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventItem2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields in any order until STOP; a field that never arrives leaves its builder value
      // null.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // For every id, a field whose type does not match is skipped instead of read, so it
            // counts as absent.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.id(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.subtitle(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.details(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            // reminderSet is taken only from a BOOL; readBool's result is boxed into the builder.
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.reminderSet(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Ids outside 1 to 5 are skipped, so unknown fields don't stop the read.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException only if id or title is missing; absent optional fields don't
      // matter.
      return builder.build();
    }

    @Override
    public EventItem2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
