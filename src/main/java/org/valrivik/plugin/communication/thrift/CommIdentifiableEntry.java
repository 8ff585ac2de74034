/*
 * Carries an entry with two required strings, id and title, and an optional subtitle, and encodes
 * it through a Thrifty Protocol or an Android Parcel. Builder enforces the required pair: id() and
 * title() reject null, and build() fails if either was never set, while subtitle may stay null.
 * The adapter always writes id and title as fields 1 and 2, and writes field 3 only when a
 * subtitle is present. Its reader fills a Builder from whichever known fields arrive and leaves
 * the required checks to build().
 */
package org.valrivik.plugin.communication.thrift;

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

public final class CommIdentifiableEntry implements Struct, Parcelable {
  public static final Adapter<CommIdentifiableEntry, Builder> ADAPTER = new CommIdentifiableEntryAdapter();

  /**
   * Passed to readValue when the three strings are read back from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = CommIdentifiableEntry.class.getClassLoader();

  public final String id;
  public final String title;
  /**
   * Optional. Null means field 3 is absent on the wire, and in a Parcel it is written as a null
   * value.
   */
  public final String subtitle;

  private CommIdentifiableEntry(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.subtitle = builder.subtitle;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommIdentifiableEntry)) return false;
    CommIdentifiableEntry that = (CommIdentifiableEntry) other;
    // All three fields take part, including a null subtitle; Objects.equals treats two nulls as
    // equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.subtitle, that.subtitle);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, title, subtitle);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order id, title, subtitle must match the order of the reads in the Parcel constructor.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
    dest.writeValue(this.subtitle);
  }

  public static final Creator<CommIdentifiableEntry> CREATOR = new Creator<CommIdentifiableEntry>() {
    @Override
    public CommIdentifiableEntry createFromParcel(Parcel source) {
      return new CommIdentifiableEntry(source);
    }

    @Override
    public CommIdentifiableEntry[] newArray(int size) {
      return new CommIdentifiableEntry[size];
    }
  };

  private CommIdentifiableEntry(Parcel source) {
    // Values are taken straight from the parcel without the Builder's required-field checks.
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.subtitle = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommIdentifiableEntry> {
    private String id;
    private String title;
    private String subtitle;

    public Builder() {
    }

    /**
     * Copies every field of an existing entry so that a changed copy can be built from it.
     */
    public Builder(CommIdentifiableEntry struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.subtitle = struct.subtitle;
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
     * There is no null check, so passing null clears an earlier subtitle.
     */
    public Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    @Override
    public CommIdentifiableEntry build() {
      // id is checked before title, so when both are missing the message names id.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      return new CommIdentifiableEntry(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.title = null;
      this.subtitle = null;
    }
  }

  private static final class CommIdentifiableEntryAdapter implements Adapter<CommIdentifiableEntry, Builder> {
    @Override
    public void write(Protocol protocol, CommIdentifiableEntry struct) throws IOException {
      protocol.writeStructBegin("CommIdentifiableEntry");
      // id and title are written without a null check because build() requires both to be set.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      // Leaving field 3 out when it is null means the reader simply leaves subtitle unset.
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 3, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommIdentifiableEntry read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // The field id, not the position, decides which value is filled; ids arriving as 2 then 1
        // still set title and then id correctly.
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
          default:
            // Unknown ids are skipped, so a newer writer's extra fields do not break this reader.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when field 1 or 2 was missing or arrived with a non-string
      // type, because such fields were skipped above.
      return builder.build();
    }

    @Override
    public CommIdentifiableEntry read(Protocol protocol) throws IOException {
      // A fresh Builder keeps values from any earlier decode out of this one.
      return read(protocol, new Builder());
    }
  }
}
