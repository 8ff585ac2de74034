/*
 * Holds one directory button as an immutable pair of title and url, both required. Instances come
 * from three places: the Builder, which rejects null at each setter and checks both fields again
 * in build; the Thrift adapter, which reads fields by id into a Builder; or an Android Parcel
 * through CREATOR. The adapter writes title as string field 1 and url as string field 2.
 * DirectoryConfig reads and writes its button list through this same ADAPTER.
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

public final class DirectoryButton implements Struct, Parcelable {
  /**
   * Single shared adapter instance, used by write below and by DirectoryConfig's list encoding and
   * decoding.
   */
  public static final Adapter<DirectoryButton, Builder> ADAPTER = new DirectoryButtonAdapter();

  /**
   * Class loader handed to Parcel.readValue when the fields are restored from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = DirectoryButton.class.getClassLoader();

  public final String title;
  public final String url;

  private DirectoryButton(Builder builder) {
    this.title = builder.title;
    this.url = builder.url;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DirectoryButton)) return false;
    DirectoryButton that = (DirectoryButton) other;
    return Objects.equals(this.title, that.title)
        && Objects.equals(this.url, that.url);
  }

  @Override
  public int hashCode() {
    return Objects.hash(title, url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Values go into the parcel in the order title, url. The Parcel constructor below must read
    // them back in exactly that order.
    dest.writeValue(this.title);
    dest.writeValue(this.url);
  }

  public static final Creator<DirectoryButton> CREATOR = new Creator<DirectoryButton>() {
    @Override
    public DirectoryButton createFromParcel(Parcel source) {
      return new DirectoryButton(source);
    }

    @Override
    public DirectoryButton[] newArray(int size) {
      return new DirectoryButton[size];
    }
  };

  /**
   * Restores a button without the Builder's checks, so a parcel holding null values yields a
   * button with null fields.
   */
  private DirectoryButton(Parcel source) {
    this.title = (String) source.readValue(CLASS_LOADER);
    this.url = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DirectoryButton> {
    private String title;
    private String url;

    public Builder() {
    }

    /**
     * Copies both fields of an existing button, so one of them can be changed and a new instance
     * built.
     */
    public Builder(DirectoryButton struct) {
      this.title = struct.title;
      this.url = struct.url;
    }

    public Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Required field 'title' cannot be null");
      }
      this.title = title;
      return this;
    }

    public Builder url(String url) {
      if (url == null) {
        throw new NullPointerException("Required field 'url' cannot be null");
      }
      this.url = url;
      return this;
    }

    @Override
    public DirectoryButton build() {
      // Build fails with IllegalStateException if a setter was never called, for example after
      // reset or for a wire message that lacks field 2.
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      if (this.url == null) {
        throw new IllegalStateException("Required field 'url' is missing");
      }
      return new DirectoryButton(this);
    }

    @Override
    public void reset() {
      this.title = null;
      this.url = null;
    }
  }

  private static final class DirectoryButtonAdapter implements Adapter<DirectoryButton, Builder> {
    @Override
    public void write(Protocol protocol, DirectoryButton struct) throws IOException {
      protocol.writeStructBegin("DirectoryButton");
      protocol.writeFieldBegin("title", 1, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("url", 2, TType.STRING);
      protocol.writeString(struct.url);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectoryButton read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads field headers until the STOP marker. Each field is matched by id; a field with a
      // known id but the wrong wire type is skipped rather than read.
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
              builder.url(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so messages with extra fields still parse.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A missing title or url shows up here as IllegalStateException from build, not as an
      // IOException.
      return builder.build();
    }

    @Override
    public DirectoryButton read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
