/*
 * Holds one event child as an immutable value with a required id and title and four optional
 * strings, and moves it between Thrift protocols and Android Parcels. Instances come from
 * Builder.build(), which rejects a missing id or title, or from the Parcel constructor used by
 * CREATOR. EventChild2Adapter decodes a struct field by field into a Builder and encodes it back,
 * writing optional fields only when they are non-null. write() on the struct delegates to the
 * shared ADAPTER, and equals and hashCode cover all six fields.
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

public final class EventChild2 implements Struct, Parcelable {

  /** This eventChild's id */
  public final String id;

  /** This eventChild's title */
  public final String title;

  /** This eventChild's subtitle */
  public final String subtitle;

  /** This eventChild's thumbnail */
  public final String thumbnail;

  /** This eventChild's override link */
  public final String overrideLink;

  /** This eventChild's searchable properties */
  public final String searchable;

  /**
   * Copies the builder's values as they stand; build() is the only caller, and it has already
   * checked id and title.
   */
  private EventChild2(EventChild2.Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.subtitle = builder.subtitle;
    this.thumbnail = builder.thumbnail;
    this.overrideLink = builder.overrideLink;
    this.searchable = builder.searchable;
  }

  /**
   * The adapter has no fields, so one instance serves write() and any reader of this struct.
   */
  public static final Adapter<EventChild2, EventChild2.Builder> ADAPTER =
      new EventChild2Adapter();

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof EventChild2)) return false;
    EventChild2 that = (EventChild2) o;
    // id and title are compared with equals and no null guard, because build() requires both; each
    // optional field matches when both sides are null or equal.
    return (this.id == that.id || (this.id.equals(that.id)))
        && (this.title == that.title || (this.title.equals(that.title)))
        && (this.subtitle == that.subtitle
            || (this.subtitle != null && this.subtitle.equals(that.subtitle)))
        && (this.thumbnail == that.thumbnail
            || (this.thumbnail != null && this.thumbnail.equals(that.thumbnail)))
        && (this.overrideLink == that.overrideLink
            || (this.overrideLink != null && this.overrideLink.equals(that.overrideLink)))
        && (this.searchable == that.searchable
            || (this.searchable != null && this.searchable.equals(that.searchable)));
  }

  @Override
  public int hashCode() {
    // Mixes the fields in a fixed order: each field's hash is XORed into the running code, which
    // is then multiplied, so swapping two field values usually changes the result. A null optional
    // field contributes 0 before the multiply. Overflow in the int multiply wraps, as Java
    // defines.
    int code = 16777619;
    code ^= this.id.hashCode();
    code *= 0x811c9dc5;
    code ^= this.title.hashCode();
    code *= 0x811c9dc5;
    code ^= (this.subtitle == null) ? 0 : this.subtitle.hashCode();
    code *= 0x811c9dc5;
    code ^= (this.thumbnail == null) ? 0 : this.thumbnail.hashCode();
    code *= 0x811c9dc5;
    code ^= (this.overrideLink == null) ? 0 : this.overrideLink.hashCode();
    code *= 0x811c9dc5;
    code ^= (this.searchable == null) ? 0 : this.searchable.hashCode();
    code *= 0x811c9dc5;
    return code;
  }

  @Override
  public String toString() {
    return "EventChild2{"
        + "id="
        + id
        + ", title="
        + title
        + ", subtitle="
        + subtitle
        + ", thumbnail="
        + thumbnail
        + ", overrideLink="
        + overrideLink
        + ", searchable="
        + searchable
        + "}";
  }

  /**
   * Android uses this to rebuild instances from a Parcel; newArray only allocates an array of
   * nulls of the requested size.
   */
  public static final Parcelable.Creator<EventChild2> CREATOR =
      new Parcelable.Creator<EventChild2>() {
        @Override
        public EventChild2 createFromParcel(Parcel in) {
          return new EventChild2(in);
        }

        @Override
        public EventChild2[] newArray(int size) {
          return new EventChild2[size];
        }
      };

  /**
   * Reads the six values in exactly the order writeToParcel writes them; changing one order
   * without the other would put values into the wrong fields.
   */
  private EventChild2(Parcel in) {
    this.id = (String) in.readValue(CLASS_LOADER);
    this.title = (String) in.readValue(CLASS_LOADER);
    this.subtitle = (String) in.readValue(CLASS_LOADER);
    this.thumbnail = (String) in.readValue(CLASS_LOADER);
    this.overrideLink = (String) in.readValue(CLASS_LOADER);
    this.searchable = (String) in.readValue(CLASS_LOADER);
  }

  /**
   * Returns 0 because only strings are written, and none of them needs a special contents flag.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue tags each value with its type, so a null optional field survives the round trip
    // and comes back as null from readValue.
    dest.writeValue(id);
    dest.writeValue(title);
    dest.writeValue(subtitle);
    dest.writeValue(thumbnail);
    dest.writeValue(overrideLink);
    dest.writeValue(searchable);
  }

  private static final ClassLoader CLASS_LOADER = EventChild2.class.getClassLoader();

  /**
   * A mutable, reusable builder: the id and title setters reject null at once, the optional
   * setters accept null to clear a field, and build() checks the required fields again because a
   * fresh or reset builder holds nulls.
   */
  public static final class Builder implements StructBuilder<EventChild2> {

    private String id;

    private String title;

    private String subtitle;

    private String thumbnail;

    private String overrideLink;

    private String searchable;

    public Builder() {}

    /** Copies all fields from an existing struct */
    public Builder(EventChild2 struct) {
      // Field values are shared by reference; they are immutable Strings, so later builder changes
      // cannot alter the source struct.
      this.id = struct.id;
      this.title = struct.title;
      this.subtitle = struct.subtitle;
      this.thumbnail = struct.thumbnail;
      this.overrideLink = struct.overrideLink;
      this.searchable = struct.searchable;
    }

    public EventChild2.Builder id(String id) {
      // Fails fast with NullPointerException here, while build() reports a field that was never
      // set with IllegalStateException.
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public EventChild2.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Required field 'title' cannot be null");
      }
      this.title = title;
      return this;
    }

    public EventChild2.Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public EventChild2.Builder thumbnail(String thumbnail) {
      this.thumbnail = thumbnail;
      return this;
    }

    public EventChild2.Builder overrideLink(String overrideLink) {
      this.overrideLink = overrideLink;
      return this;
    }

    public EventChild2.Builder searchable(String searchable) {
      this.searchable = searchable;
      return this;
    }

    @Override
    public EventChild2 build() {
      // A builder whose id was never set, or was reset, fails here; for example, new
      // Builder().title("x").build() throws for 'id'.
      if (id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      return new EventChild2(this);
    }

    @Override
    public void reset() {
      // Returns the builder to the state of new Builder(), so one instance can be passed to
      // read(protocol, builder) several times.
      this.id = null;
      this.title = null;
      this.subtitle = null;
      this.thumbnail = null;
      this.overrideLink = null;
      this.searchable = null;
    }
  }

  private static final class EventChild2Adapter implements Adapter<EventChild2, EventChild2.Builder> {

    @Override
    public EventChild2 read(Protocol protocol) throws IOException {
      // A fresh builder per call means no values carry over from an earlier read.
      return read(protocol, new EventChild2.Builder());
    }

    @Override
    public EventChild2 read(Protocol protocol, EventChild2.Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads field headers until STOP; a known id with the expected STRING type is stored through
      // the builder, and a wrong type or an unknown id is skipped, so data with extra fields still
      // decodes.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String id = protocol.readString();
              builder.id(id);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String title = protocol.readString();
              builder.title(title);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String subtitle = protocol.readString();
              builder.subtitle(subtitle);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String thumbnail = protocol.readString();
              builder.thumbnail(thumbnail);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String overrideLink = protocol.readString();
              builder.overrideLink(overrideLink);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              String searchable = protocol.readString();
              builder.searchable(searchable);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if the input lacked field 1 or 2; when a field id repeats,
      // the last value read wins.
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, EventChild2 struct) throws IOException {
      protocol.writeStructBegin("EventChild2");
      // id and title are written every time under ids 1 and 2; ids and types here must match what
      // read() expects.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      // Optional fields are left out entirely when null, so read() leaves them null on the
      // receiving side.
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 3, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.thumbnail != null) {
        protocol.writeFieldBegin("thumbnail", 4, TType.STRING);
        protocol.writeString(struct.thumbnail);
        protocol.writeFieldEnd();
      }
      if (struct.overrideLink != null) {
        protocol.writeFieldBegin("overrideLink", 5, TType.STRING);
        protocol.writeString(struct.overrideLink);
        protocol.writeFieldEnd();
      }
      if (struct.searchable != null) {
        protocol.writeFieldBegin("searchable", 6, TType.STRING);
        protocol.writeString(struct.searchable);
        protocol.writeFieldEnd();
      }
      // This STOP marker is what ends the read loop when the struct is decoded.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}
