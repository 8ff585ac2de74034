/*
 * Wraps the one optional directory id sent when asking for a directory config. The Builder has no
 * required fields, so build never fails and a request with a null id is valid. With a null id, the
 * adapter writes a struct holding only the stop marker. equals and hashCode depend on the id
 * alone.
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

public final class DirectoryConfigRequest implements Struct, Parcelable {
  public static final Adapter<DirectoryConfigRequest, Builder> ADAPTER = new DirectoryConfigRequestAdapter();

  private static final ClassLoader CLASS_LOADER = DirectoryConfigRequest.class.getClassLoader();

  /**
   * May be null; null means no id field is sent.
   */
  public final String directoryId;

  private DirectoryConfigRequest(Builder builder) {
    this.directoryId = builder.directoryId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DirectoryConfigRequest)) return false;
    DirectoryConfigRequest that = (DirectoryConfigRequest) other;
    // Objects.equals treats two null ids as equal, so all requests without an id compare equal.
    return Objects.equals(this.directoryId, that.directoryId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(directoryId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes the single value that the Parcel constructor reads back with this class's loader.
    dest.writeValue(this.directoryId);
  }

  public static final Creator<DirectoryConfigRequest> CREATOR = new Creator<DirectoryConfigRequest>() {
    @Override
    public DirectoryConfigRequest createFromParcel(Parcel source) {
      return new DirectoryConfigRequest(source);
    }

    @Override
    public DirectoryConfigRequest[] newArray(int size) {
      return new DirectoryConfigRequest[size];
    }
  };

  private DirectoryConfigRequest(Parcel source) {
    this.directoryId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DirectoryConfigRequest> {
    private String directoryId;

    public Builder() {
    }

    public Builder(DirectoryConfigRequest struct) {
      this.directoryId = struct.directoryId;
    }

    /**
     * Accepts null, unlike the required-field setters of DirectoryButton, DirectoryConfig and
     * DirectoryEntry.
     */
    public Builder directoryId(String directoryId) {
      this.directoryId = directoryId;
      return this;
    }

    /**
     * Performs no checks: every builder state, an empty one included, builds.
     */
    @Override
    public DirectoryConfigRequest build() {
      return new DirectoryConfigRequest(this);
    }

    @Override
    public void reset() {
      this.directoryId = null;
    }
  }

  private static final class DirectoryConfigRequestAdapter implements Adapter<DirectoryConfigRequest, Builder> {
    @Override
    public void write(Protocol protocol, DirectoryConfigRequest struct) throws IOException {
      protocol.writeStructBegin("DirectoryConfigRequest");
      if (struct.directoryId != null) {
        protocol.writeFieldBegin("directoryId", 1, TType.STRING);
        protocol.writeString(struct.directoryId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectoryConfigRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Only field 1 of string type is taken. A field 1 of another type, or any other id, is
        // skipped and leaves directoryId null.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.directoryId(value);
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
      return builder.build();
    }

    @Override
    public DirectoryConfigRequest read(Protocol protocol) throws IOException {
      // Starts from a fresh Builder each time, so no id carries over from an earlier read.
      return read(protocol, new Builder());
    }
  }
}
