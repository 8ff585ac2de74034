/*
 * Describes a request with a required string id, an optional category id, three optional sets of
 * strings and an optional integer, and serializes it over a Thrift protocol or an Android Parcel.
 * A Builder gathers the values and requires id before build() makes the struct. The nested adapter
 * writes id as field 1 and each optional field only when it is non-null, and reads fields back by
 * id into a Builder. Sets travel as Thrift SET fields, but inside a Parcel they go as Lists and
 * are rebuilt as HashSets on the way back.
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
import com.microsoft.thrifty.protocol.SetMetadata;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class EventPoolRequest2 implements Struct, Parcelable {
  public static final Adapter<EventPoolRequest2, Builder> ADAPTER = new EventPoolRequest2Adapter();

  private static final ClassLoader CLASS_LOADER = EventPoolRequest2.class.getClassLoader();

  public final String id;
  public final String categoryId;
  /**
   * The Builder stores the caller's set reference as given; reading and Parcel restore produce a
   * new HashSet.
   */
  public final Set<String> tagIds;
  public final Set<String> userTickets;
  public final Set<String> favoriteEventItemIds;
  /**
   * Optional 32-bit value sent as field 6 only when it is non-null.
   */
  public final Integer skipFirstN;

  /**
   * Reached only through Builder.build(), so id is non-null here.
   */
  private EventPoolRequest2(Builder builder) {
    this.id = builder.id;
    this.categoryId = builder.categoryId;
    this.tagIds = builder.tagIds;
    this.userTickets = builder.userTickets;
    this.favoriteEventItemIds = builder.favoriteEventItemIds;
    this.skipFirstN = builder.skipFirstN;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EventPoolRequest2)) return false;
    EventPoolRequest2 that = (EventPoolRequest2) other;
    // Set fields compare with Set.equals, which ignores element order and set implementation.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.categoryId, that.categoryId)
        && Objects.equals(this.tagIds, that.tagIds)
        && Objects.equals(this.userTickets, that.userTickets)
        && Objects.equals(this.favoriteEventItemIds, that.favoriteEventItemIds)
        && Objects.equals(this.skipFirstN, that.skipFirstN);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, categoryId, tagIds, userTickets, favoriteEventItemIds, skipFirstN);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.id);
    dest.writeValue(this.categoryId);
    // Each set is copied into an ArrayList so it is written as a List. Null stays null, so the
    // reader can tell an absent set from an empty one.
    dest.writeValue(this.tagIds == null ? null : new ArrayList<>(this.tagIds));
    dest.writeValue(this.userTickets == null ? null : new ArrayList<>(this.userTickets));
    dest.writeValue(this.favoriteEventItemIds == null ? null : new ArrayList<>(this.favoriteEventItemIds));
    dest.writeValue(this.skipFirstN);
  }

  public static final Creator<EventPoolRequest2> CREATOR = new Creator<EventPoolRequest2>() {
    @Override
    public EventPoolRequest2 createFromParcel(Parcel source) {
      return new EventPoolRequest2(source);
    }

    @Override
    public EventPoolRequest2[] newArray(int size) {
      return new EventPoolRequest2[size];
    }
  };

  @SuppressWarnings("unchecked")
  private EventPoolRequest2(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.categoryId = (String) source.readValue(CLASS_LOADER);
    // Restored lists become HashSets, so the result is a HashSet whatever Set type the sender
    // held, and any repeated string collapses to one entry.
    List<String> tagIdsList = (List<String>) source.readValue(CLASS_LOADER);
    this.tagIds = tagIdsList == null ? null : new HashSet<>(tagIdsList);
    List<String> userTicketsList = (List<String>) source.readValue(CLASS_LOADER);
    this.userTickets = userTicketsList == null ? null : new HashSet<>(userTicketsList);
    List<String> favoriteEventItemIdsList = (List<String>) source.readValue(CLASS_LOADER);
    this.favoriteEventItemIds = favoriteEventItemIdsList == null ? null : new HashSet<>(favoriteEventItemIdsList);
    // Read last, matching its position in writeToParcel.
    this.skipFirstN = (Integer) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<EventPoolRequest2> {
    private String id;
    private String categoryId;
    private Set<String> tagIds;
    private Set<String> userTickets;
    private Set<String> favoriteEventItemIds;
    private Integer skipFirstN;

    public Builder() {
    }

    /**
     * Copies references, not contents: the new builder shares the same set objects as the source
     * struct.
     */
    public Builder(EventPoolRequest2 struct) {
      this.id = struct.id;
      this.categoryId = struct.categoryId;
      this.tagIds = struct.tagIds;
      this.userTickets = struct.userTickets;
      this.favoriteEventItemIds = struct.favoriteEventItemIds;
      this.skipFirstN = struct.skipFirstN;
    }

    /**
     * id is required, so null is refused here and again checked in build().
     */
    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder categoryId(String categoryId) {
      this.categoryId = categoryId;
      return this;
    }

    /**
     * Stored as given; a later change to the caller's set is visible through the built struct.
     */
    public Builder tagIds(Set<String> tagIds) {
      this.tagIds = tagIds;
      return this;
    }

    public Builder userTickets(Set<String> userTickets) {
      this.userTickets = userTickets;
      return this;
    }

    public Builder favoriteEventItemIds(Set<String> favoriteEventItemIds) {
      this.favoriteEventItemIds = favoriteEventItemIds;
      return this;
    }

    public Builder skipFirstN(Integer skipFirstN) {
      this.skipFirstN = skipFirstN;
      return this;
    }

    @Override
    public EventPoolRequest2 build() {
      // id is the only required field; all other fields may be null.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      return new EventPoolRequest2(this);
    }

    @Override
    public void reset() {
      // Clears every slot, so a builder passed to read() after reset() holds only what the input
      // supplies.
      this.id = null;
      this.categoryId = null;
      this.tagIds = null;
      this.userTickets = null;
      this.favoriteEventItemIds = null;
      this.skipFirstN = null;
    }
  }

  private static final class EventPoolRequest2Adapter implements Adapter<EventPoolRequest2, Builder> {
    @Override
    public void write(Protocol protocol, EventPoolRequest2 struct) throws IOException {
      protocol.writeStructBegin("EventPoolRequest2");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      // Always written, since build() guarantees id is present.
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      if (struct.categoryId != null) {
        protocol.writeFieldBegin("categoryId", 2, TType.STRING);
        protocol.writeString(struct.categoryId);
        protocol.writeFieldEnd();
      }
      if (struct.tagIds != null) {
        protocol.writeFieldBegin("tagIds", 3, TType.SET);
        // The set header carries the element type and count, then each string follows in the set's
        // own iteration order. For example, a two-element tag set writes (STRING, 2) and then two
        // strings.
        protocol.writeSetBegin(TType.STRING, struct.tagIds.size());
        for (String item1 : struct.tagIds) {
          protocol.writeString(item1);
        }
        protocol.writeSetEnd();
        protocol.writeFieldEnd();
      }
      if (struct.userTickets != null) {
        protocol.writeFieldBegin("userTickets", 4, TType.SET);
        protocol.writeSetBegin(TType.STRING, struct.userTickets.size());
        for (String item2 : struct.userTickets) {
          protocol.writeString(item2);
        }
        protocol.writeSetEnd();
        protocol.writeFieldEnd();
      }
      if (struct.favoriteEventItemIds != null) {
        protocol.writeFieldBegin("favoriteEventItemIds", 5, TType.SET);
        protocol.writeSetBegin(TType.STRING, struct.favoriteEventItemIds.size());
        for (String item3 : struct.favoriteEventItemIds) {
          protocol.writeString(item3);
        }
        protocol.writeSetEnd();
        protocol.writeFieldEnd();
      }
      // Unboxed only inside this null check, so an absent value is left off the wire instead of
      // failing.
      if (struct.skipFirstN != null) {
        protocol.writeFieldBegin("skipFirstN", 6, TType.I32);
        protocol.writeI32(struct.skipFirstN);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the struct for the reader's loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventPoolRequest2 read(Protocol protocol, Builder builder) throws IOException {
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
              builder.categoryId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.SET) {
              SetMetadata meta4 = protocol.readSetBegin();
              // The declared count sizes the HashSet. If the input repeats a string, add ignores
              // it and the set ends up smaller than meta4.size.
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
          case 4:
            if (field.typeId == TType.SET) {
              SetMetadata meta5 = protocol.readSetBegin();
              Set<String> value = new HashSet<String>(meta5.size);
              for (int i5 = 0; i5 < meta5.size; ++i5) {
                String item5 = protocol.readString();
                value.add(item5);
              }
              protocol.readSetEnd();
              builder.userTickets(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.SET) {
              SetMetadata meta6 = protocol.readSetBegin();
              Set<String> value = new HashSet<String>(meta6.size);
              for (int i6 = 0; i6 < meta6.size; ++i6) {
                String item6 = protocol.readString();
                value.add(item6);
              }
              protocol.readSetEnd();
              builder.favoriteEventItemIds(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.I32) {
              // A field 6 with any other type is skipped, leaving skipFirstN null.
              Integer value = protocol.readI32();
              builder.skipFirstN(value);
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
      // Throws IllegalStateException when no string field 1 was read and the builder had no id.
      return builder.build();
    }

    @Override
    public EventPoolRequest2 read(Protocol protocol) throws IOException {
      // Starts from an empty Builder, so only the fields present in the input are set.
      return read(protocol, new Builder());
    }
  }
}
