/*
 * Describes one directory item with a required id and title, plus an optional subtitle, thumbnail
 * id and url; DirectoryConfig uses it for its pinned items. The Builder rejects null for id and
 * title at their setters and checks both at build, while the optional setters accept null. The
 * adapter always writes fields 1 and 2 and writes fields 3 to 5 only when set. Reading collects
 * fields by id into a Builder and calls build at the end.
 */
package org.valrivik.plugin.directory.thrift;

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

public final class DirectoryEntry implements Struct, Parcelable {
  public static final Adapter<DirectoryEntry, Builder> ADAPTER = new DirectoryEntryAdapter();

  private static final ClassLoader CLASS_LOADER = DirectoryEntry.class.getClassLoader();

  /**
   * Required together with title; these are the only two fields that build checks.
   */
  public final String id;
  public final String title;
  /**
   * This field, thumbnailId and url are optional display strings; null keeps the matching field
   * off the wire.
   */
  public final String subtitle;
  public final String thumbnailId;
  public final String url;

  /**
   * Copies the builder's values as they are; the required-field checks happen in build, before
   * this runs.
   */
  private DirectoryEntry(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.subtitle = builder.subtitle;
    this.thumbnailId = builder.thumbnailId;
    this.url = builder.url;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DirectoryEntry)) return false;
    DirectoryEntry that = (DirectoryEntry) other;
    // All five fields count toward equality, so two entries with the same id but different titles
    // are not equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.subtitle, that.subtitle)
        && Objects.equals(this.thumbnailId, that.thumbnailId)
        && Objects.equals(this.url, that.url);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, title, subtitle, thumbnailId, url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Five values are written in the order id, title, subtitle, thumbnailId, url. The Parcel
    // constructor reads them back one by one in that order.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
    dest.writeValue(this.subtitle);
    dest.writeValue(this.thumbnailId);
    dest.writeValue(this.url);
  }

  public static final Creator<DirectoryEntry> CREATOR = new Creator<DirectoryEntry>() {
    @Override
    public DirectoryEntry createFromParcel(Parcel source) {
      return new DirectoryEntry(source);
    }

    @Override
    public DirectoryEntry[] newArray(int size) {
      return new DirectoryEntry[size];
    }
  };

  /**
   * Rebuilds an entry without the Builder's checks, casting each value back to String.
   */
  private DirectoryEntry(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.subtitle = (String) source.readValue(CLASS_LOADER);
    this.thumbnailId = (String) source.readValue(CLASS_LOADER);
    this.url = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DirectoryEntry> {
    private String id;
    private String title;
    private String subtitle;
    private String thumbnailId;
    private String url;

    public Builder() {
    }

    /**
     * Starts a builder from an existing entry, for example to change only the url and build a new
     * entry.
     */
    public Builder(DirectoryEntry struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.subtitle = struct.subtitle;
      this.thumbnailId = struct.thumbnailId;
      this.url = struct.url;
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

    /**
     * Accepts null, which clears a subtitle set earlier.
     */
    public Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public Builder thumbnailId(String thumbnailId) {
      this.thumbnailId = thumbnailId;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    /**
     * Example: a builder given only an id fails on the title check. With id and title set, build
     * succeeds even when the other three fields are null.
     */
    @Override
    public DirectoryEntry build() {
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      return new DirectoryEntry(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.title = null;
      this.subtitle = null;
      this.thumbnailId = null;
      this.url = null;
    }
  }

  private static final class DirectoryEntryAdapter implements Adapter<DirectoryEntry, Builder> {
    @Override
    public void write(Protocol protocol, DirectoryEntry struct) throws IOException {
      protocol.writeStructBegin("DirectoryEntry");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      // Each optional string is guarded, so an entry with only id and title encodes as fields 1
      // and 2 plus the stop marker.
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 3, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.thumbnailId != null) {
        protocol.writeFieldBegin("thumbnailId", 4, TType.STRING);
        protocol.writeString(struct.thumbnailId);
        protocol.writeFieldEnd();
      }
      if (struct.url != null) {
        protocol.writeFieldBegin("url", 5, TType.STRING);
        protocol.writeString(struct.url);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectoryEntry read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields are read until STOP, in whatever order they arrive. A known id with an unexpected
      // type and every unknown id are skipped.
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
              builder.thumbnailId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.url(value);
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
      // Throws IllegalStateException if id or title never arrived as a string field.
      return builder.build();
    }

    @Override
    public DirectoryEntry read(Protocol protocol) throws IOException {
      // Starts from a fresh Builder, so no state carries over between reads.
      return read(protocol, new Builder());
    }
  }
}
