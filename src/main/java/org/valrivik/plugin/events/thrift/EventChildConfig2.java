/*
 * Holds one immutable record of three required values (a thumbnail style and two line limits) and
 * four optional size values, and moves it between Thrift protocols and Android Parcels. Instances
 * come only from Builder.build(), which rejects missing required values, or from the Parcel
 * constructor through CREATOR. The nested adapter writes a record field by field and reads fields
 * back into a Builder, which then builds it. writeToParcel and the Parcel constructor must handle
 * the seven values in the same order, since Parcel entries carry no names.
 */
package org.valrivik.plugin.events.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

public final class EventChildConfig2 implements Struct, Parcelable {
  /**
   * Passed to Parcel.readValue so it can resolve the classes of the values it reads back.
   */
  private static final ClassLoader CLASS_LOADER = EventChildConfig2.class.getClassLoader();

  /**
   * Android uses this to recreate instances from a Parcel; createFromParcel goes straight to the
   * private Parcel constructor.
   */
  public static final Parcelable.Creator<EventChildConfig2> CREATOR = new Parcelable.Creator<EventChildConfig2>() {
      @Override
      public EventChildConfig2 createFromParcel(Parcel in) {
        return new EventChildConfig2(in);
      }

      @Override
      public EventChildConfig2[] newArray(int size) {
        return new EventChildConfig2[size];
      }
  };

  /**
   * One shared adapter with no fields, used by write() and open to callers that read records from
   * a protocol.
   */
  public static final Adapter<EventChildConfig2, Builder> ADAPTER = new EventChildConfig2Adapter();

  /**
   * Required field.
   */
  public final EventThumbnailStyle thumbnailStyle;

  public final Integer minWidth;

  public final Integer maxWidth;

  public final Integer height;

  public final Double heightWidthRatio;

  /**
   * Required field.
   */
  public final Integer maxLinesTitle;

  /**
   * Required field.
   */
  public final Integer maxLinesSubtitle;

  /**
   * Reached only from Builder.build(), so the three required values are already non-null here.
   */
  private EventChildConfig2(Builder builder) {
    this.thumbnailStyle = builder.thumbnailStyle;
    this.minWidth = builder.minWidth;
    this.maxWidth = builder.maxWidth;
    this.height = builder.height;
    this.heightWidthRatio = builder.heightWidthRatio;
    this.maxLinesTitle = builder.maxLinesTitle;
    this.maxLinesSubtitle = builder.maxLinesSubtitle;
  }

  /**
   * Reads the seven values in exactly the order writeToParcel writes them; reordering either side
   * would cast a value to the wrong type. Values are taken as read, without the Builder's
   * required-value checks.
   */
  private EventChildConfig2(Parcel in) {
    this.thumbnailStyle = (EventThumbnailStyle) in.readValue(CLASS_LOADER);
    this.minWidth = (Integer) in.readValue(CLASS_LOADER);
    this.maxWidth = (Integer) in.readValue(CLASS_LOADER);
    this.height = (Integer) in.readValue(CLASS_LOADER);
    this.heightWidthRatio = (Double) in.readValue(CLASS_LOADER);
    this.maxLinesTitle = (Integer) in.readValue(CLASS_LOADER);
    this.maxLinesSubtitle = (Integer) in.readValue(CLASS_LOADER);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue records each value's type with it, so null optional values round-trip as null.
    dest.writeValue(this.thumbnailStyle);
    dest.writeValue(this.minWidth);
    dest.writeValue(this.maxWidth);
    dest.writeValue(this.height);
    dest.writeValue(this.heightWidthRatio);
    dest.writeValue(this.maxLinesTitle);
    dest.writeValue(this.maxLinesSubtitle);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!(o instanceof EventChildConfig2)) {
      return false;
    }

    EventChildConfig2 other = (EventChildConfig2) o;
    // Required values are dereferenced without a null check, while optional ones are guarded. The
    // == test covers both-null and same-object cases; boxed numbers that are equal but separately
    // allocated, say two Integer 300s, fail == and fall through to equals().
    return (this.thumbnailStyle == other.thumbnailStyle || this.thumbnailStyle.equals(other.thumbnailStyle))
           && (this.minWidth == other.minWidth || this.minWidth != null && this.minWidth.equals(other.minWidth))
           && (this.maxWidth == other.maxWidth || this.maxWidth != null && this.maxWidth.equals(other.maxWidth))
           && (this.height == other.height || this.height != null && this.height.equals(other.height))
           && (this.heightWidthRatio == other.heightWidthRatio || this.heightWidthRatio != null && this.heightWidthRatio.equals(other.heightWidthRatio))
           && (this.maxLinesTitle == other.maxLinesTitle || this.maxLinesTitle.equals(other.maxLinesTitle))
           && (this.maxLinesSubtitle == other.maxLinesSubtitle || this.maxLinesSubtitle.equals(other.maxLinesSubtitle));
  }

  @Override
  public int hashCode() {
    // Folds each value's hash in turn: XOR it into the running value, then multiply by the
    // constant. A null optional value contributes 0, and because each step multiplies, swapping
    // two values changes the result.
    int hashCode = 0x01000193;
    hashCode ^= this.thumbnailStyle.hashCode();
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.minWidth == null) ? 0 : this.minWidth.hashCode();
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.maxWidth == null) ? 0 : this.maxWidth.hashCode();
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.height == null) ? 0 : this.height.hashCode();
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.heightWidthRatio == null) ? 0 : this.heightWidthRatio.hashCode();
    hashCode *= 0x811C9DC5;
    hashCode ^= this.maxLinesTitle.hashCode();
    hashCode *= 0x811C9DC5;
    hashCode ^= this.maxLinesSubtitle.hashCode();
    hashCode *= 0x811C9DC5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "EventChildConfig2{"
           + "thumbnailStyle=" + this.thumbnailStyle
           + ", minWidth=" + this.minWidth
           + ", maxWidth=" + this.maxWidth
           + ", height=" + this.height
           + ", heightWidthRatio=" + this.heightWidthRatio
           + ", maxLinesTitle=" + this.maxLinesTitle
           + ", maxLinesSubtitle=" + this.maxLinesSubtitle
           + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegates to the shared adapter so protocol output has one implementation.
    ADAPTER.write(protocol, this);
  }

  @Override
  public int describeContents() {
    // Returns 0 because no value written to the Parcel is a file descriptor.
    return 0;
  }

  private static final class EventChildConfig2Adapter implements Adapter<EventChildConfig2, Builder> {
    @Override
    public void write(Protocol protocol, EventChildConfig2 struct) throws IOException {
      // Required values are always written. Optional ones are written only when non-null, so an
      // absent value leaves no field on the wire. Field id 7 is written before ids 5 and 6;
      // readers match fields by id, so this order does not matter to read().
      protocol.writeStructBegin("EventChildConfig2");
      protocol.writeFieldBegin("thumbnailStyle", 1, TType.I32);
      // The enum goes out as its int value, which read() maps back through findByValue.
      protocol.writeI32(struct.thumbnailStyle.value);
      protocol.writeFieldEnd();
      if (struct.minWidth != null) {
        protocol.writeFieldBegin("minWidth", 2, TType.I32);
        protocol.writeI32(struct.minWidth);
        protocol.writeFieldEnd();
      }
      if (struct.maxWidth != null) {
        protocol.writeFieldBegin("maxWidth", 3, TType.I32);
        protocol.writeI32(struct.maxWidth);
        protocol.writeFieldEnd();
      }
      if (struct.height != null) {
        protocol.writeFieldBegin("height", 4, TType.I32);
        protocol.writeI32(struct.height);
        protocol.writeFieldEnd();
      }
      if (struct.heightWidthRatio != null) {
        protocol.writeFieldBegin("heightWidthRatio", 7, TType.DOUBLE);
        protocol.writeDouble(struct.heightWidthRatio);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("maxLinesTitle", 5, TType.I32);
      protocol.writeI32(struct.maxLinesTitle);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("maxLinesSubtitle", 6, TType.I32);
      protocol.writeI32(struct.maxLinesSubtitle);
      protocol.writeFieldEnd();
      // The stop marker ends the field list; read() leaves its loop when it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventChildConfig2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops over fields until STOP. Each field is either handed to the Builder or skipped, and
      // readFieldEnd runs after every field, skipped or not.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Dispatches on field id. Unknown ids are skipped. A known id with an unexpected type is
        // also skipped, so that value stays unset, and build() then fails if it was a required
        // one.
        switch (field.fieldId) {
          case 1: {
            if (field.typeId == TType.I32) {
              int enumValue = protocol.readI32();
              EventThumbnailStyle value = EventThumbnailStyle.findByValue(enumValue);
              // An int with no matching enum constant is a protocol error here, since the
              // Builder's setter would reject a null style anyway.
              if (value == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type EventThumbnailStyle: " + enumValue);
              }
              builder.thumbnailStyle(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 2: {
            if (field.typeId == TType.I32) {
              builder.minWidth(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 3: {
            if (field.typeId == TType.I32) {
              builder.maxWidth(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 4: {
            if (field.typeId == TType.I32) {
              builder.height(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 7: {
            if (field.typeId == TType.DOUBLE) {
              builder.heightWidthRatio(protocol.readDouble());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 5: {
            if (field.typeId == TType.I32) {
              builder.maxLinesTitle(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 6: {
            if (field.typeId == TType.I32) {
              builder.maxLinesSubtitle(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          default: {
            ProtocolUtil.skip(protocol, field.typeId);
            break;
          }
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build() throws IllegalStateException if a required field never arrived; a stream holding
      // only fields 1 and 5, for example, fails on maxLinesSubtitle.
      return builder.build();
    }

    @Override
    public EventChildConfig2 read(Protocol protocol) throws IOException {
      // A fresh Builder per call means nothing carries over between reads; the two-argument form
      // keeps whatever the passed Builder already held.
      return read(protocol, new Builder());
    }
  }

  /**
   * Mutable staging area where every value may be null until build(), which enforces the three
   * required ones.
   */
  public static final class Builder implements StructBuilder<EventChildConfig2> {
    private EventThumbnailStyle thumbnailStyle;

    private Integer minWidth;

    private Integer maxWidth;

    private Integer height;

    private Double heightWidthRatio;

    private Integer maxLinesTitle;

    private Integer maxLinesSubtitle;

    public Builder() {
    }

    /**
     * Copies every value, so a changed copy of an existing record can be built without touching
     * the original.
     */
    public Builder(EventChildConfig2 struct) {
      this.thumbnailStyle = struct.thumbnailStyle;
      this.minWidth = struct.minWidth;
      this.maxWidth = struct.maxWidth;
      this.height = struct.height;
      this.heightWidthRatio = struct.heightWidthRatio;
      this.maxLinesTitle = struct.maxLinesTitle;
      this.maxLinesSubtitle = struct.maxLinesSubtitle;
    }

    /**
     * Required field.
     */
    public Builder thumbnailStyle(EventThumbnailStyle thumbnailStyle) {
      // Objects.requireNonNull throws NullPointerException with this message at set time, ahead of
      // the later check in build().
      Objects.requireNonNull(thumbnailStyle, "Required field 'thumbnailStyle' cannot be null");
      this.thumbnailStyle = thumbnailStyle;
      return this;
    }

    /**
     * Optional setters accept null, which clears a value set earlier.
     */
    public Builder minWidth(Integer minWidth) {
      this.minWidth = minWidth;
      return this;
    }

    public Builder maxWidth(Integer maxWidth) {
      this.maxWidth = maxWidth;
      return this;
    }

    public Builder height(Integer height) {
      this.height = height;
      return this;
    }

    public Builder heightWidthRatio(Double heightWidthRatio) {
      this.heightWidthRatio = heightWidthRatio;
      return this;
    }

    /**
     * Required field.
     */
    public Builder maxLinesTitle(Integer maxLinesTitle) {
      Objects.requireNonNull(maxLinesTitle, "Required field 'maxLinesTitle' cannot be null");
      this.maxLinesTitle = maxLinesTitle;
      return this;
    }

    /**
     * Required field.
     */
    public Builder maxLinesSubtitle(Integer maxLinesSubtitle) {
      Objects.requireNonNull(maxLinesSubtitle, "Required field 'maxLinesSubtitle' cannot be null");
      this.maxLinesSubtitle = maxLinesSubtitle;
      return this;
    }

    @Override
    public EventChildConfig2 build() {
      // Checks run in declaration order, so when several are missing the first missing one is
      // named.
      if (this.thumbnailStyle == null) {
        throw new IllegalStateException("Required field 'thumbnailStyle' is missing");
      }
      if (this.maxLinesTitle == null) {
        throw new IllegalStateException("Required field 'maxLinesTitle' is missing");
      }
      if (this.maxLinesSubtitle == null) {
        throw new IllegalStateException("Required field 'maxLinesSubtitle' is missing");
      }
      return new EventChildConfig2(this);
    }

    @Override
    public void reset() {
      this.thumbnailStyle = null;
      this.minWidth = null;
      this.maxWidth = null;
      this.height = null;
      this.heightWidthRatio = null;
      this.maxLinesTitle = null;
      this.maxLinesSubtitle = null;
    }
  }
}
