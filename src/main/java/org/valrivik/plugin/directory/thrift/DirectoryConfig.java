/*
 * Carries the settings of one directory screen. Title, placeholder, the button list and the
 * recents flag are required; pinned entries, their section title, the thumbnail style and the two
 * line limits may be null. The Builder enforces the required fields twice: at each setter with
 * NullPointerException and at build with IllegalStateException, while the optional setters accept
 * null. The adapter always writes the required fields and writes optional ones only when non-null,
 * nesting DirectoryButton and DirectoryEntry through their own adapters. A Parcel round trip
 * writes and reads the nine fields in one fixed order.
 */
package org.valrivik.plugin.directory.thrift;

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

public final class DirectoryConfig implements Struct, Parcelable {
  /**
   * Shared adapter instance; DirectoryConfigResponse nests configs through it when reading and
   * writing.
   */
  public static final Adapter<DirectoryConfig, Builder> ADAPTER = new DirectoryConfigAdapter();

  private static final ClassLoader CLASS_LOADER = DirectoryConfig.class.getClassLoader();

  public final String title;
  public final String placeholder;
  /**
   * Required list. The adapter writes its size and every element, so it must be non-null when
   * written; the list object given to the builder is stored as is, not copied.
   */
  public final List<DirectoryButton> buttons;
  /**
   * Optional. Null leaves field 4 off the wire, while an empty list is still written, with size
   * zero.
   */
  public final List<DirectoryEntry> pinnedItems;
  public final String pinnedSectionTitle;
  /**
   * Boxed so the builder can tell unset from false. A config built through the Builder never holds
   * null here.
   */
  public final Boolean enableRecents;
  /**
   * Optional; sent as its numeric value in I32 field 7.
   */
  public final DirectoryThumbnailStyle thumbnailStyle;
  /**
   * Optional line limits, written as I32 only when set. No range is checked anywhere in this
   * class.
   */
  public final Integer maxLinesTitle;
  public final Integer maxLinesSubtitle;

  /**
   * Takes the builder's references directly, so the lists are shared with the builder and with
   * whoever passed them in.
   */
  private DirectoryConfig(Builder builder) {
    this.title = builder.title;
    this.placeholder = builder.placeholder;
    this.buttons = builder.buttons;
    this.pinnedItems = builder.pinnedItems;
    this.pinnedSectionTitle = builder.pinnedSectionTitle;
    this.enableRecents = builder.enableRecents;
    this.thumbnailStyle = builder.thumbnailStyle;
    this.maxLinesTitle = builder.maxLinesTitle;
    this.maxLinesSubtitle = builder.maxLinesSubtitle;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Compares all nine fields, the lists by content through List.equals, so two configs decoded
   * from the same bytes are equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DirectoryConfig)) return false;
    DirectoryConfig that = (DirectoryConfig) other;
    return Objects.equals(this.title, that.title)
        && Objects.equals(this.placeholder, that.placeholder)
        && Objects.equals(this.buttons, that.buttons)
        && Objects.equals(this.pinnedItems, that.pinnedItems)
        && Objects.equals(this.pinnedSectionTitle, that.pinnedSectionTitle)
        && Objects.equals(this.enableRecents, that.enableRecents)
        && Objects.equals(this.thumbnailStyle, that.thumbnailStyle)
        && Objects.equals(this.maxLinesTitle, that.maxLinesTitle)
        && Objects.equals(this.maxLinesSubtitle, that.maxLinesSubtitle);
  }

  @Override
  public int hashCode() {
    return Objects.hash(title, placeholder, buttons, pinnedItems, pinnedSectionTitle, enableRecents, thumbnailStyle, maxLinesTitle, maxLinesSubtitle);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Nine values are written in this order, title first and maxLinesSubtitle last. The Parcel
    // constructor must read them in the same order.
    dest.writeValue(this.title);
    dest.writeValue(this.placeholder);
    dest.writeValue(this.buttons);
    dest.writeValue(this.pinnedItems);
    dest.writeValue(this.pinnedSectionTitle);
    dest.writeValue(this.enableRecents);
    dest.writeValue(this.thumbnailStyle);
    dest.writeValue(this.maxLinesTitle);
    dest.writeValue(this.maxLinesSubtitle);
  }

  public static final Creator<DirectoryConfig> CREATOR = new Creator<DirectoryConfig>() {
    @Override
    public DirectoryConfig createFromParcel(Parcel source) {
      return new DirectoryConfig(source);
    }

    @Override
    public DirectoryConfig[] newArray(int size) {
      return new DirectoryConfig[size];
    }
  };

  /**
   * Reads the nine values back without the Builder's checks. The list casts are unchecked, so
   * element types are not verified here.
   */
  private DirectoryConfig(Parcel source) {
    this.title = (String) source.readValue(CLASS_LOADER);
    this.placeholder = (String) source.readValue(CLASS_LOADER);
    this.buttons = (List<DirectoryButton>) source.readValue(CLASS_LOADER);
    this.pinnedItems = (List<DirectoryEntry>) source.readValue(CLASS_LOADER);
    this.pinnedSectionTitle = (String) source.readValue(CLASS_LOADER);
    this.enableRecents = (Boolean) source.readValue(CLASS_LOADER);
    this.thumbnailStyle = (DirectoryThumbnailStyle) source.readValue(CLASS_LOADER);
    this.maxLinesTitle = (Integer) source.readValue(CLASS_LOADER);
    this.maxLinesSubtitle = (Integer) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DirectoryConfig> {
    private String title;
    private String placeholder;
    private List<DirectoryButton> buttons;
    private List<DirectoryEntry> pinnedItems;
    private String pinnedSectionTitle;
    private Boolean enableRecents;
    private DirectoryThumbnailStyle thumbnailStyle;
    private Integer maxLinesTitle;
    private Integer maxLinesSubtitle;

    public Builder() {
    }

    /**
     * Copies the list references, not the list contents, so changes to a list show in both the old
     * config and the new builder.
     */
    public Builder(DirectoryConfig struct) {
      this.title = struct.title;
      this.placeholder = struct.placeholder;
      this.buttons = struct.buttons;
      this.pinnedItems = struct.pinnedItems;
      this.pinnedSectionTitle = struct.pinnedSectionTitle;
      this.enableRecents = struct.enableRecents;
      this.thumbnailStyle = struct.thumbnailStyle;
      this.maxLinesTitle = struct.maxLinesTitle;
      this.maxLinesSubtitle = struct.maxLinesSubtitle;
    }

    public Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Required field 'title' cannot be null");
      }
      this.title = title;
      return this;
    }

    public Builder placeholder(String placeholder) {
      if (placeholder == null) {
        throw new NullPointerException("Required field 'placeholder' cannot be null");
      }
      this.placeholder = placeholder;
      return this;
    }

    public Builder buttons(List<DirectoryButton> buttons) {
      if (buttons == null) {
        throw new NullPointerException("Required field 'buttons' cannot be null");
      }
      this.buttons = buttons;
      return this;
    }

    /**
     * This setter and the other optional ones accept null, which clears the field and keeps it off
     * the wire.
     */
    public Builder pinnedItems(List<DirectoryEntry> pinnedItems) {
      this.pinnedItems = pinnedItems;
      return this;
    }

    public Builder pinnedSectionTitle(String pinnedSectionTitle) {
      this.pinnedSectionTitle = pinnedSectionTitle;
      return this;
    }

    public Builder enableRecents(Boolean enableRecents) {
      if (enableRecents == null) {
        throw new NullPointerException("Required field 'enableRecents' cannot be null");
      }
      this.enableRecents = enableRecents;
      return this;
    }

    public Builder thumbnailStyle(DirectoryThumbnailStyle thumbnailStyle) {
      this.thumbnailStyle = thumbnailStyle;
      return this;
    }

    public Builder maxLinesTitle(Integer maxLinesTitle) {
      this.maxLinesTitle = maxLinesTitle;
      return this;
    }

    public Builder maxLinesSubtitle(Integer maxLinesSubtitle) {
      this.maxLinesSubtitle = maxLinesSubtitle;
      return this;
    }

    @Override
    public DirectoryConfig build() {
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      if (this.placeholder == null) {
        throw new IllegalStateException("Required field 'placeholder' is missing");
      }
      if (this.buttons == null) {
        throw new IllegalStateException("Required field 'buttons' is missing");
      }
      if (this.enableRecents == null) {
        throw new IllegalStateException("Required field 'enableRecents' is missing");
      }
      return new DirectoryConfig(this);
    }

    @Override
    public void reset() {
      this.title = null;
      this.placeholder = null;
      this.buttons = null;
      this.pinnedItems = null;
      this.pinnedSectionTitle = null;
      this.enableRecents = null;
      this.thumbnailStyle = null;
      this.maxLinesTitle = null;
      this.maxLinesSubtitle = null;
    }
  }

  private static final class DirectoryConfigAdapter implements Adapter<DirectoryConfig, Builder> {
    @Override
    public void write(Protocol protocol, DirectoryConfig struct) throws IOException {
      protocol.writeStructBegin("DirectoryConfig");
      protocol.writeFieldBegin("title", 1, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("placeholder", 2, TType.STRING);
      protocol.writeString(struct.placeholder);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("buttons", 3, TType.LIST);
      // Writes the element type and count, then each button in turn; an empty list writes count 0
      // and no elements.
      protocol.writeListBegin(TType.STRUCT, struct.buttons.size());
      for (DirectoryButton item1 : struct.buttons) {
        DirectoryButton.ADAPTER.write(protocol, item1);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      // Optional fields are written only when set, so a reader sees them as absent rather than
      // empty.
      if (struct.pinnedItems != null) {
        protocol.writeFieldBegin("pinnedItems", 4, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.pinnedItems.size());
        for (DirectoryEntry item2 : struct.pinnedItems) {
          DirectoryEntry.ADAPTER.write(protocol, item2);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.pinnedSectionTitle != null) {
        protocol.writeFieldBegin("pinnedSectionTitle", 5, TType.STRING);
        protocol.writeString(struct.pinnedSectionTitle);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("enableRecents", 6, TType.BOOL);
      protocol.writeBool(struct.enableRecents);
      protocol.writeFieldEnd();
      if (struct.thumbnailStyle != null) {
        protocol.writeFieldBegin("thumbnailStyle", 7, TType.I32);
        // The thumbnail style travels as its int value, which findByValue maps back when reading.
        protocol.writeI32(struct.thumbnailStyle.value);
        protocol.writeFieldEnd();
      }
      if (struct.maxLinesTitle != null) {
        protocol.writeFieldBegin("maxLinesTitle", 8, TType.I32);
        protocol.writeI32(struct.maxLinesTitle);
        protocol.writeFieldEnd();
      }
      if (struct.maxLinesSubtitle != null) {
        protocol.writeFieldBegin("maxLinesSubtitle", 9, TType.I32);
        protocol.writeI32(struct.maxLinesSubtitle);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectoryConfig read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields may arrive in any order. Each one is matched by id and checked for the expected
      // wire type; otherwise it is skipped.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.placeholder(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.LIST) {
              ListMetadata meta3 = protocol.readListBegin();
              // Presizes the list with the declared count and reads exactly that many button
              // structs. Each is read through the button adapter, whose build may throw for a
              // button missing a field.
              List<DirectoryButton> value = new ArrayList<DirectoryButton>(meta3.size);
              for (int i3 = 0; i3 < meta3.size; ++i3) {
                DirectoryButton item3 = DirectoryButton.ADAPTER.read(protocol);
                value.add(item3);
              }
              protocol.readListEnd();
              builder.buttons(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata meta4 = protocol.readListBegin();
              List<DirectoryEntry> value = new ArrayList<DirectoryEntry>(meta4.size);
              for (int i4 = 0; i4 < meta4.size; ++i4) {
                DirectoryEntry item4 = DirectoryEntry.ADAPTER.read(protocol);
                value.add(item4);
              }
              protocol.readListEnd();
              // An empty pinned list on the wire becomes an empty, non-null list. An absent field
              // 4, by contrast, leaves pinnedItems null.
              builder.pinnedItems(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.pinnedSectionTitle(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.enableRecents(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.I32) {
              // If findByValue returns null for the int read, the style is left unset rather than
              // failing the read.
              DirectoryThumbnailStyle value = DirectoryThumbnailStyle.findByValue(protocol.readI32());
              if (value != null) {
                builder.thumbnailStyle(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.I32) {
              // Boxed straight from readI32, so any int, zero and negatives included, is accepted.
              Integer value = protocol.readI32();
              builder.maxLinesTitle(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.I32) {
              Integer value = protocol.readI32();
              builder.maxLinesSubtitle(value);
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
      // Throws IllegalStateException here if any of fields 1, 2, 3 or 6 was missing or was skipped
      // for having the wrong type.
      return builder.build();
    }

    @Override
    public DirectoryConfig read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
