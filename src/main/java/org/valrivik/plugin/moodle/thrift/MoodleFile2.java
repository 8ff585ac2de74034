/*
 * Describes one file by three required strings (url, name, extension) and converts it to and from
 * Thrift encoding and Android parcels. Every instance built through the Builder has all three set,
 * because each setter rejects null and build() rejects any left unset. The private adapter writes
 * them as string fields 1 to 3 and reads them back in any order, skipping unknown or mistyped
 * fields. The response structs use this adapter for each element of their file lists.
 */
package org.valrivik.plugin.moodle.thrift;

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

public final class MoodleFile2 implements Struct, Parcelable {
  /**
   * One stateless codec, shared by write() and by the list readers and writers in the response
   * structs.
   */
  public static final Adapter<MoodleFile2, Builder> ADAPTER = new MoodleFile2Adapter();

  /**
   * Lets readValue resolve classes when rebuilding from a parcel; here all three values are
   * strings.
   */
  private static final ClassLoader CLASS_LOADER = MoodleFile2.class.getClassLoader();

  public final String url;
  public final String name;
  public final String extension;

  private MoodleFile2(Builder builder) {
    this.url = builder.url;
    this.name = builder.name;
    this.extension = builder.extension;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleFile2)) return false;
    MoodleFile2 that = (MoodleFile2) other;
    // All three strings take part, so two entries with the same url but a different name are not
    // equal.
    return Objects.equals(this.url, that.url)
        && Objects.equals(this.name, that.name)
        && Objects.equals(this.extension, that.extension);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields as equals, so equal objects get equal hashes.
    return Objects.hash(url, name, extension);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order url, name, extension must match the reads in the Parcel constructor.
    dest.writeValue(this.url);
    dest.writeValue(this.name);
    dest.writeValue(this.extension);
  }

  public static final Creator<MoodleFile2> CREATOR = new Creator<MoodleFile2>() {
    @Override
    public MoodleFile2 createFromParcel(Parcel source) {
      return new MoodleFile2(source);
    }

    @Override
    public MoodleFile2[] newArray(int size) {
      return new MoodleFile2[size];
    }
  };

  /**
   * Reads the fields positionally, in the order writeToParcel wrote them; no required-field check
   * runs on this path.
   */
  private MoodleFile2(Parcel source) {
    this.url = (String) source.readValue(CLASS_LOADER);
    this.name = (String) source.readValue(CLASS_LOADER);
    this.extension = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleFile2> {
    private String url;
    private String name;
    private String extension;

    public Builder() {
    }

    /**
     * Copies the three references from an existing entry, so one field can be changed and the
     * entry rebuilt.
     */
    public Builder(MoodleFile2 struct) {
      this.url = struct.url;
      this.name = struct.name;
      this.extension = struct.extension;
    }

    /**
     * Rejects null immediately, before the value reaches the builder state.
     */
    public Builder url(String url) {
      if (url == null) {
        throw new NullPointerException("Required field 'url' cannot be null");
      }
      this.url = url;
      return this;
    }

    public Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Required field 'name' cannot be null");
      }
      this.name = name;
      return this;
    }

    public Builder extension(String extension) {
      if (extension == null) {
        throw new NullPointerException("Required field 'extension' cannot be null");
      }
      this.extension = extension;
      return this;
    }

    @Override
    public MoodleFile2 build() {
      if (this.url == null) {
        throw new IllegalStateException("Required field 'url' is missing");
      }
      if (this.name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }
      if (this.extension == null) {
        throw new IllegalStateException("Required field 'extension' is missing");
      }
      return new MoodleFile2(this);
    }

    @Override
    public void reset() {
      this.url = null;
      this.name = null;
      this.extension = null;
    }
  }

  private static final class MoodleFile2Adapter implements Adapter<MoodleFile2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleFile2 struct) throws IOException {
      protocol.writeStructBegin("MoodleFile2");
      // All three fields are written without null checks because build() guarantees they are
      // present.
      protocol.writeFieldBegin("url", 1, TType.STRING);
      protocol.writeString(struct.url);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("name", 2, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("extension", 3, TType.STRING);
      protocol.writeString(struct.extension);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleFile2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops until STOP; a field id seen twice keeps the last value read.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.url(value);
            } else {
              // A known id with a non-string type is consumed and ignored, so that field then
              // counts as missing at build().
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.name(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.extension(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped whole, including any nested data, to keep the stream
            // position right.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when the stream lacked any of the three strings.
      return builder.build();
    }

    @Override
    public MoodleFile2 read(Protocol protocol) throws IOException {
      // Uses a fresh builder on each call, so no values carry over between decoded entries.
      return read(protocol, new Builder());
    }
  }
}
