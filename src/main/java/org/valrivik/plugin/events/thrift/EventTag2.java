/*
 * Represents a tag node with a required id and value, optional thumbnail and info-link strings,
 * and an optional list of child nodes of the same type, which makes tags form a tree. Values pass
 * through a Builder that requires id and value before build(). The nested adapter always writes
 * fields 1 and 2 and writes fields 3 to 5 only when they are non-null. It recurses through
 * EventTag2.ADAPTER for each child, both when writing and when reading. Parcel transport writes
 * the five fields in order, and the Parcel constructor reads them back in the same order.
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

public final class EventTag2 implements Struct, Parcelable {
  public static final Adapter<EventTag2, Builder> ADAPTER = new EventTag2Adapter();

  private static final ClassLoader CLASS_LOADER = EventTag2.class.getClassLoader();

  public final String id;
  public final String value;
  /**
   * Child nodes of the same type. Nesting depth in the data sets the depth of recursive adapter
   * calls.
   */
  public final List<EventTag2> children;
  public final String thumbnail;
  public final String moreInfoUrl;

  /**
   * Reached only through Builder.build(), so id and value are both non-null here.
   */
  private EventTag2(Builder builder) {
    this.id = builder.id;
    this.value = builder.value;
    this.children = builder.children;
    this.thumbnail = builder.thumbnail;
    this.moreInfoUrl = builder.moreInfoUrl;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventTag2)) return false;
    EventTag2 that = (EventTag2) other;
    // The children lists compare element by element through EventTag2.equals, so equality checks
    // the whole subtree.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.value, that.value)
        && Objects.equals(this.children, that.children)
        && Objects.equals(this.thumbnail, that.thumbnail)
        && Objects.equals(this.moreInfoUrl, that.moreInfoUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, value, children, thumbnail, moreInfoUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.id);
    dest.writeValue(this.value);
    // The list goes through writeValue at position three; the Parcel constructor depends on this
    // exact order.
    dest.writeValue(this.children);
    dest.writeValue(this.thumbnail);
    dest.writeValue(this.moreInfoUrl);
  }

  public static final Creator<EventTag2> CREATOR = new Creator<EventTag2>() {
    @Override
    public EventTag2 createFromParcel(Parcel source) {
      return new EventTag2(source);
    }

    @Override
    public EventTag2[] newArray(int size) {
      return new EventTag2[size];
    }
  };

  private EventTag2(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.value = (String) source.readValue(CLASS_LOADER);
    // Read third, matching the order in writeToParcel.
    this.children = (List<EventTag2>) source.readValue(CLASS_LOADER);
    this.thumbnail = (String) source.readValue(CLASS_LOADER);
    this.moreInfoUrl = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventTag2> {
    private String id;
    private String value;
    private List<EventTag2> children;
    private String thumbnail;
    private String moreInfoUrl;

    public Builder() {
    }

    /**
     * Copies references, so the new builder shares the source's children list.
     */
    public Builder(EventTag2 struct) {
      this.id = struct.id;
      this.value = struct.value;
      this.children = struct.children;
      this.thumbnail = struct.thumbnail;
      this.moreInfoUrl = struct.moreInfoUrl;
    }

    /**
     * Required field: null is refused at once rather than only in build().
     */
    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    /**
     * Also required, with the same immediate null check as id.
     */
    public Builder value(String value) {
      if (value == null) {
        throw new NullPointerException("Required field 'value' cannot be null");
      }
      this.value = value;
      return this;
    }

    public Builder children(List<EventTag2> children) {
      this.children = children;
      return this;
    }

    public Builder thumbnail(String thumbnail) {
      this.thumbnail = thumbnail;
      return this;
    }

    public Builder moreInfoUrl(String moreInfoUrl) {
      this.moreInfoUrl = moreInfoUrl;
      return this;
    }

    @Override
    public EventTag2 build() {
      // id is checked before value, so when both are missing the message names id.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.value == null) {
        throw new IllegalStateException("Required field 'value' is missing");
      }
      return new EventTag2(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.value = null;
      this.children = null;
      this.thumbnail = null;
      this.moreInfoUrl = null;
    }
  }

  private static final class EventTag2Adapter implements Adapter<EventTag2, Builder> {
    @Override
    public void write(Protocol protocol, EventTag2 struct) throws IOException {
      protocol.writeStructBegin("EventTag2");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      // Always written alongside id, since build() requires both.
      protocol.writeFieldBegin("value", 2, TType.STRING);
      protocol.writeString(struct.value);
      protocol.writeFieldEnd();
      if (struct.children != null) {
        protocol.writeFieldBegin("children", 3, TType.LIST);
        // For example, two children write a LIST header (STRUCT, 2), then each child's full
        // struct, including its own children.
        protocol.writeListBegin(TType.STRUCT, struct.children.size());
        for (EventTag2 item1 : struct.children) {
          EventTag2.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.thumbnail != null) {
        protocol.writeFieldBegin("thumbnail", 4, TType.STRING);
        protocol.writeString(struct.thumbnail);
        protocol.writeFieldEnd();
      }
      if (struct.moreInfoUrl != null) {
        protocol.writeFieldBegin("moreInfoUrl", 5, TType.STRING);
        protocol.writeString(struct.moreInfoUrl);
        protocol.writeFieldEnd();
      }
      // The stop marker ends this node's fields. A parent reading the node as a list element
      // relies on it to know where the child ends.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventTag2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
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
              builder.value(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              List<EventTag2> value = new ArrayList<EventTag2>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                // Each child is decoded by a recursive read with its own fresh Builder. A tag with
                // a child that has a grandchild uses three nested read calls.
                EventTag2 item2 = EventTag2.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              builder.children(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.thumbnail(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.moreInfoUrl(value);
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
      // Throws IllegalStateException if either the id or the value string was missing from the
      // input and the builder.
      return builder.build();
    }

    @Override
    public EventTag2 read(Protocol protocol) throws IOException {
      // A fresh Builder per call keeps each child's values separate from its parent's.
      return read(protocol, new Builder());
    }
  }
}
