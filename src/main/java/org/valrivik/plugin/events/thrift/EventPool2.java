/*
 * Describes a pool of event children as a Thrift struct that can also be sent through an Android
 * Parcel. It has five required values (id, title, childrenConfig, childrenItems, noResultText) and
 * three optional ones (categoryId, tagIds, hideSearchBar). Builder setters reject null for the
 * required five and build() checks them again, so built instances always have them. The ADAPTER
 * writes fields 1 to 8 in order, delegating nested structs and list elements to
 * EventChildConfig2.ADAPTER and EventChild2.ADAPTER, and leaves out optional fields that are null.
 * Reading loops over field headers, fills the Builder, and lets build() reject a stream that
 * lacked a required field.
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
import com.microsoft.thrifty.protocol.SetMetadata;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class EventPool2 implements Struct, Parcelable {
  public static final Adapter<EventPool2, Builder> ADAPTER = new EventPool2Adapter();

  private static final ClassLoader CLASS_LOADER = EventPool2.class.getClassLoader();

  public final String id;
  public final String title;
  public final EventChildConfig2 childrenConfig;
  /**
   * Ordered list of children. equals compares it element by element, in order.
   */
  public final List<EventChild2> childrenItems;
  public final String noResultText;
  public final String categoryId;
  /**
   * Compared as a set, so equality ignores the order in which tags were added or read.
   */
  public final Set<String> tagIds;
  /**
   * Boxed so that null can mean the field was absent, as distinct from false.
   */
  public final Boolean hideSearchBar;

  private EventPool2(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.childrenConfig = builder.childrenConfig;
    this.childrenItems = builder.childrenItems;
    this.noResultText = builder.noResultText;
    this.categoryId = builder.categoryId;
    this.tagIds = builder.tagIds;
    this.hideSearchBar = builder.hideSearchBar;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventPool2)) return false;
    EventPool2 that = (EventPool2) other;
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.childrenConfig, that.childrenConfig)
        && Objects.equals(this.childrenItems, that.childrenItems)
        && Objects.equals(this.noResultText, that.noResultText)
        && Objects.equals(this.categoryId, that.categoryId)
        && Objects.equals(this.tagIds, that.tagIds)
        && Objects.equals(this.hideSearchBar, that.hideSearchBar);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, which keeps the two consistent.
    return Objects.hash(id, title, childrenConfig, childrenItems, noResultText, categoryId, tagIds, hideSearchBar);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // These eight writeValue calls must stay in the same order as the readValue calls in the
    // Parcel constructor, because values are read back by position.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
    dest.writeValue(this.childrenConfig);
    dest.writeValue(this.childrenItems);
    dest.writeValue(this.noResultText);
    dest.writeValue(this.categoryId);
    // The set is copied into an ArrayList before writing and turned back into a HashSet when read.
    // The receiving side therefore always gets a HashSet, and no iteration order is kept.
    dest.writeValue(this.tagIds == null ? null : new ArrayList<>(this.tagIds));
    dest.writeValue(this.hideSearchBar);
  }

  public static final Creator<EventPool2> CREATOR = new Creator<EventPool2>() {
    @Override
    public EventPool2 createFromParcel(Parcel source) {
      return new EventPool2(source);
    }

    @Override
    public EventPool2[] newArray(int size) {
      return new EventPool2[size];
    }
  };

  @SuppressWarnings("unchecked")
  private EventPool2(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.childrenConfig = (EventChildConfig2) source.readValue(CLASS_LOADER);
    // Unchecked cast: nothing checks that the list elements are EventChild2.
    this.childrenItems = (List<EventChild2>) source.readValue(CLASS_LOADER);
    this.noResultText = (String) source.readValue(CLASS_LOADER);
    this.categoryId = (String) source.readValue(CLASS_LOADER);
    List<String> tagIdsList = (List<String>) source.readValue(CLASS_LOADER);
    // A null list, meaning tagIds was absent, stays null rather than becoming an empty set.
    this.tagIds = tagIdsList == null ? null : new HashSet<>(tagIdsList);
    this.hideSearchBar = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventPool2> {
    private String id;
    private String title;
    private EventChildConfig2 childrenConfig;
    private List<EventChild2> childrenItems;
    private String noResultText;
    private String categoryId;
    private Set<String> tagIds;
    private Boolean hideSearchBar;

    public Builder() {
    }

    /**
     * Copies references, not contents: the new Builder shares the same childrenItems list and
     * tagIds set as the source instance.
     */
    public Builder(EventPool2 struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.childrenConfig = struct.childrenConfig;
      this.childrenItems = struct.childrenItems;
      this.noResultText = struct.noResultText;
      this.categoryId = struct.categoryId;
      this.tagIds = struct.tagIds;
      this.hideSearchBar = struct.hideSearchBar;
    }

    public Builder id(String id) {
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

    public Builder childrenConfig(EventChildConfig2 childrenConfig) {
      if (childrenConfig == null) {
        throw new NullPointerException("Required field 'childrenConfig' cannot be null");
      }
      this.childrenConfig = childrenConfig;
      return this;
    }

    public Builder childrenItems(List<EventChild2> childrenItems) {
      if (childrenItems == null) {
        throw new NullPointerException("Required field 'childrenItems' cannot be null");
      }
      this.childrenItems = childrenItems;
      return this;
    }

    public Builder noResultText(String noResultText) {
      if (noResultText == null) {
        throw new NullPointerException("Required field 'noResultText' cannot be null");
      }
      this.noResultText = noResultText;
      return this;
    }

    /**
     * Optional fields accept null, which clears them and makes write leave the field out.
     */
    public Builder categoryId(String categoryId) {
      this.categoryId = categoryId;
      return this;
    }

    public Builder tagIds(Set<String> tagIds) {
      this.tagIds = tagIds;
      return this;
    }

    public Builder hideSearchBar(Boolean hideSearchBar) {
      this.hideSearchBar = hideSearchBar;
      return this;
    }

    /**
     * Required fields are checked in the order id, title, childrenConfig, childrenItems,
     * noResultText. With only id and title set, the exception names childrenConfig.
     */
    @Override
    public EventPool2 build() {
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      if (this.childrenConfig == null) {
        throw new IllegalStateException("Required field 'childrenConfig' is missing");
      }
      if (this.childrenItems == null) {
        throw new IllegalStateException("Required field 'childrenItems' is missing");
      }
      if (this.noResultText == null) {
        throw new IllegalStateException("Required field 'noResultText' is missing");
      }
      return new EventPool2(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.title = null;
      this.childrenConfig = null;
      this.childrenItems = null;
      this.noResultText = null;
      this.categoryId = null;
      this.tagIds = null;
      this.hideSearchBar = null;
    }
  }

  private static final class EventPool2Adapter implements Adapter<EventPool2, Builder> {
    @Override
    public void write(Protocol protocol, EventPool2 struct) throws IOException {
      protocol.writeStructBegin("EventPool2");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      // Required fields 1 to 5 are written without null checks, because build() guarantees they
      // are present.
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("childrenConfig", 3, TType.STRUCT);
      EventChildConfig2.ADAPTER.write(protocol, struct.childrenConfig);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("childrenItems", 4, TType.LIST);
      // The list header carries element type STRUCT and the count. For three children, the header
      // says 3 and exactly three EventChild2 structs follow.
      protocol.writeListBegin(TType.STRUCT, struct.childrenItems.size());
      for (EventChild2 item1 : struct.childrenItems) {
        EventChild2.ADAPTER.write(protocol, item1);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("noResultText", 5, TType.STRING);
      protocol.writeString(struct.noResultText);
      protocol.writeFieldEnd();
      // Optional fields 6 to 8 are written only when non-null. A reader that receives no field 6
      // leaves categoryId null.
      if (struct.categoryId != null) {
        protocol.writeFieldBegin("categoryId", 6, TType.STRING);
        protocol.writeString(struct.categoryId);
        protocol.writeFieldEnd();
      }
      if (struct.tagIds != null) {
        protocol.writeFieldBegin("tagIds", 7, TType.SET);
        // The set header declares STRING elements and the size. Elements follow in the set's
        // iteration order, which the reader does not rely on because it collects them into a
        // HashSet.
        protocol.writeSetBegin(TType.STRING, struct.tagIds.size());
        for (String item2 : struct.tagIds) {
          protocol.writeString(item2);
        }
        protocol.writeSetEnd();
        protocol.writeFieldEnd();
      }
      if (struct.hideSearchBar != null) {
        protocol.writeFieldBegin("hideSearchBar", 8, TType.BOOL);
        // Unboxes the Boolean, which the null check above makes safe to do.
        protocol.writeBool(struct.hideSearchBar);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPool2 read(Protocol protocol, Builder builder) throws IOException {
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
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
              // Reads the whole nested struct through EventChildConfig2.ADAPTER before this loop
              // resumes with the next header.
              EventChildConfig2 value = EventChildConfig2.ADAPTER.read(protocol);
              builder.childrenConfig(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              // The count in the list header sizes the ArrayList and bounds the loop. A header of
              // 2 means two EventChild2 structs are read and kept in that order.
              ListMetadata meta3 = protocol.readListBegin();
              List<EventChild2> value = new ArrayList<EventChild2>(meta3.size);
              for (int i3 = 0; i3 < meta3.size; ++i3) {
                EventChild2 item3 = EventChild2.ADAPTER.read(protocol);
                value.add(item3);
              }
              protocol.readListEnd();
              // A list of size 0 still sets childrenItems to an empty list, which satisfies
              // build(). Only a missing or mistyped field 4 makes build() fail.
              builder.childrenItems(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.noResultText(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.categoryId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.SET) {
              SetMetadata meta4 = protocol.readSetBegin();
              // Duplicate strings in the incoming set collapse in the HashSet, so its size can end
              // up smaller than meta4.size.
              Set<String> value = new HashSet<String>(meta4.size);
              for (int i4 = 0; i4 < meta4.size; ++i4) {
                String item4 = protocol.readString();
                value.add(item4);
              }
              protocol.readSetEnd();
              builder.tagIds(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.BOOL) {
              // Read as a boxed Boolean, so a present false stays distinct from an absent field.
              Boolean value = protocol.readBool();
              builder.hideSearchBar(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids, such as 9, are skipped according to their type so that later
            // fields still parse.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException naming the first required field that is missing, in the same
      // check order used by build().
      return builder.build();
    }

    @Override
    public EventPool2 read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
