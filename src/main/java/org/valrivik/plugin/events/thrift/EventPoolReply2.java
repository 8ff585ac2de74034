/*
 * Holds a reply made of a required status code plus an optional event pool, lists of categories
 * and tags, and two optional strings, and moves it across a Thrift protocol or an Android Parcel.
 * Values flow into a Builder, which insists on status before build() creates the struct. The
 * nested adapter writes status as field 1 and each other field only when it is non-null, then
 * reads fields back by dispatching on their id into a Builder. Nested structs and list items are
 * delegated to the ADAPTER of their own types.
 */
package org.valrivik.plugin.events.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class EventPoolReply2 implements Struct, Parcelable {
  public static final Adapter<EventPoolReply2, Builder> ADAPTER = new EventPoolReply2Adapter();

  private static final ClassLoader CLASS_LOADER = EventPoolReply2.class.getClassLoader();

  /**
   * Only the code's numeric value travels on the wire; decoding maps it back with findByValue.
   */
  public final EventsStatusCode status;
  public final EventPool2 eventPool;
  /**
   * The Builder and the adapter store the given list reference directly, without taking a copy.
   */
  public final List<EventCategory2> categories;
  public final List<EventTag2> tags;
  public final String tagsButtonText;
  public final String tagsButtonOverrideLink;

  /**
   * Reached only through Builder.build(), which has already checked that status is present.
   */
  private EventPoolReply2(Builder builder) {
    this.status = builder.status;
    this.eventPool = builder.eventPool;
    this.categories = builder.categories;
    this.tags = builder.tags;
    this.tagsButtonText = builder.tagsButtonText;
    this.tagsButtonOverrideLink = builder.tagsButtonOverrideLink;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventPoolReply2)) return false;
    EventPoolReply2 that = (EventPoolReply2) other;
    // Lists and nested structs are compared with their own equals, so two replies with equal
    // contents held in different list instances are equal.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.eventPool, that.eventPool)
        && Objects.equals(this.categories, that.categories)
        && Objects.equals(this.tags, that.tags)
        && Objects.equals(this.tagsButtonText, that.tagsButtonText)
        && Objects.equals(this.tagsButtonOverrideLink, that.tagsButtonOverrideLink);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, eventPool, categories, tags, tagsButtonText, tagsButtonOverrideLink);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The six values are written in declaration order. The Parcel constructor reads them back by
    // position, so reordering either side breaks decoding.
    dest.writeValue(this.status);
    dest.writeValue(this.eventPool);
    dest.writeValue(this.categories);
    dest.writeValue(this.tags);
    dest.writeValue(this.tagsButtonText);
    dest.writeValue(this.tagsButtonOverrideLink);
  }

  public static final Creator<EventPoolReply2> CREATOR = new Creator<EventPoolReply2>() {
    @Override
    public EventPoolReply2 createFromParcel(Parcel source) {
      return new EventPoolReply2(source);
    }

    @Override
    public EventPoolReply2[] newArray(int size) {
      return new EventPoolReply2[size];
    }
  };

  private EventPoolReply2(Parcel source) {
    // Must mirror the order in writeToParcel exactly, since readValue carries no field names.
    this.status = (EventsStatusCode) source.readValue(CLASS_LOADER);
    this.eventPool = (EventPool2) source.readValue(CLASS_LOADER);
    this.categories = (List<EventCategory2>) source.readValue(CLASS_LOADER);
    this.tags = (List<EventTag2>) source.readValue(CLASS_LOADER);
    this.tagsButtonText = (String) source.readValue(CLASS_LOADER);
    this.tagsButtonOverrideLink = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventPoolReply2> {
    private EventsStatusCode status;
    private EventPool2 eventPool;
    private List<EventCategory2> categories;
    private List<EventTag2> tags;
    private String tagsButtonText;
    private String tagsButtonOverrideLink;

    public Builder() {
    }

    /**
     * Copies references, not contents: the new builder shares the same list objects as the source
     * struct.
     */
    public Builder(EventPoolReply2 struct) {
      this.status = struct.status;
      this.eventPool = struct.eventPool;
      this.categories = struct.categories;
      this.tags = struct.tags;
      this.tagsButtonText = struct.tagsButtonText;
      this.tagsButtonOverrideLink = struct.tagsButtonOverrideLink;
    }

    /**
     * Status is required, so null is refused here and build() refuses a builder that never
     * received it.
     */
    public Builder status(EventsStatusCode status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    /**
     * Optional fields accept null, which the adapter treats as absent and leaves off the wire.
     */
    public Builder eventPool(EventPool2 eventPool) {
      this.eventPool = eventPool;
      return this;
    }

    public Builder categories(List<EventCategory2> categories) {
      this.categories = categories;
      return this;
    }

    public Builder tags(List<EventTag2> tags) {
      this.tags = tags;
      return this;
    }

    public Builder tagsButtonText(String tagsButtonText) {
      this.tagsButtonText = tagsButtonText;
      return this;
    }

    public Builder tagsButtonOverrideLink(String tagsButtonOverrideLink) {
      this.tagsButtonOverrideLink = tagsButtonOverrideLink;
      return this;
    }

    @Override
    public EventPoolReply2 build() {
      // Status is the only required field; every other field may still be null.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new EventPoolReply2(this);
    }

    @Override
    public void reset() {
      // Clears all six slots so a reused builder starts empty. read() fills only the fields
      // present in the input, so stale values would otherwise carry over.
      this.status = null;
      this.eventPool = null;
      this.categories = null;
      this.tags = null;
      this.tagsButtonText = null;
      this.tagsButtonOverrideLink = null;
    }
  }

  private static final class EventPoolReply2Adapter implements Adapter<EventPoolReply2, Builder> {
    @Override
    public void write(Protocol protocol, EventPoolReply2 struct) throws IOException {
      protocol.writeStructBegin("EventPoolReply2");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // status is non-null because build() checked it; its numeric value is written as I32 field
      // 1.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Absent optional fields are simply omitted, and the reader leaves their builder slots
      // untouched.
      if (struct.eventPool != null) {
        protocol.writeFieldBegin("eventPool", 2, TType.STRUCT);
        EventPool2.ADAPTER.write(protocol, struct.eventPool);
        protocol.writeFieldEnd();
      }
      if (struct.categories != null) {
        protocol.writeFieldBegin("categories", 3, TType.LIST);
        // The element type and count come before the items. For example, three categories write a
        // LIST header (STRUCT, 3) followed by three nested struct encodings.
        protocol.writeListBegin(TType.STRUCT, struct.categories.size());
        for (EventCategory2 item1 : struct.categories) {
          EventCategory2.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.tags != null) {
        protocol.writeFieldBegin("tags", 4, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.tags.size());
        for (EventTag2 item2 : struct.tags) {
          EventTag2.ADAPTER.write(protocol, item2);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.tagsButtonText != null) {
        protocol.writeFieldBegin("tagsButtonText", 5, TType.STRING);
        protocol.writeString(struct.tagsButtonText);
        protocol.writeFieldEnd();
      }
      if (struct.tagsButtonOverrideLink != null) {
        protocol.writeFieldBegin("tagsButtonOverrideLink", 6, TType.STRING);
        protocol.writeString(struct.tagsButtonOverrideLink);
        protocol.writeFieldEnd();
      }
      // The stop marker tells the reader's loop that no more fields follow.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPoolReply2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // findByValue returns null for a number it does not know. In that case status is not
              // set, so unless the builder already held one, build() below throws
              // IllegalStateException.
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
              // The nested struct is decoded by its own adapter, which consumes input up to and
              // including its own stop marker.
              EventPool2 value = EventPool2.ADAPTER.read(protocol);
              builder.eventPool(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.LIST) {
              ListMetadata meta3 = protocol.readListBegin();
              // The declared count sizes the list, and the loop then reads exactly that many
              // elements.
              List<EventCategory2> value = new ArrayList<EventCategory2>(meta3.size);
              for (int i3 = 0; i3 < meta3.size; ++i3) {
                EventCategory2 item3 = EventCategory2.ADAPTER.read(protocol);
                value.add(item3);
              }
              protocol.readListEnd();
              builder.categories(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata meta4 = protocol.readListBegin();
              List<EventTag2> value = new ArrayList<EventTag2>(meta4.size);
              for (int i4 = 0; i4 < meta4.size; ++i4) {
                EventTag2 item4 = EventTag2.ADAPTER.read(protocol);
                value.add(item4);
              }
              protocol.readListEnd();
              builder.tags(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.tagsButtonText(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.tagsButtonOverrideLink(value);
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
      // Fails with IllegalStateException when no valid status was read and the builder held none.
      return builder.build();
    }

    @Override
    public EventPoolReply2 read(Protocol protocol) throws IOException {
      // Starts from an empty Builder, so only the fields present in the input are set.
      return read(protocol, new Builder());
    }
  }
}
