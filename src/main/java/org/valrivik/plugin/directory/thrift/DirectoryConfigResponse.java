/*
 * Wraps the optional DirectoryConfig returned for a config request. The config is not required, so
 * a response can carry none; the worker's cache setup tests exactly this null case. The adapter
 * nests the config as struct field 1 through DirectoryConfig's own adapter, and reading delegates
 * back to that adapter. A required field missing inside the config therefore fails the whole
 * response read.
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

public final class DirectoryConfigResponse implements Struct, Parcelable {
  public static final Adapter<DirectoryConfigResponse, Builder> ADAPTER = new DirectoryConfigResponseAdapter();

  private static final ClassLoader CLASS_LOADER = DirectoryConfigResponse.class.getClassLoader();

  /**
   * Null when field 1 was absent, or was skipped for having a type other than struct.
   */
  public final DirectoryConfig config;

  private DirectoryConfigResponse(Builder builder) {
    this.config = builder.config;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DirectoryConfigResponse)) return false;
    DirectoryConfigResponse that = (DirectoryConfigResponse) other;
    return Objects.equals(this.config, that.config);
  }

  @Override
  public int hashCode() {
    return Objects.hash(config);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The nested config goes through Parcel.writeValue as a Parcelable value. The Parcel
    // constructor reads it back with this class's loader.
    dest.writeValue(this.config);
  }

  public static final Creator<DirectoryConfigResponse> CREATOR = new Creator<DirectoryConfigResponse>() {
    @Override
    public DirectoryConfigResponse createFromParcel(Parcel source) {
      return new DirectoryConfigResponse(source);
    }

    @Override
    public DirectoryConfigResponse[] newArray(int size) {
      return new DirectoryConfigResponse[size];
    }
  };

  private DirectoryConfigResponse(Parcel source) {
    this.config = (DirectoryConfig) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DirectoryConfigResponse> {
    private DirectoryConfig config;

    public Builder() {
    }

    public Builder(DirectoryConfigResponse struct) {
      this.config = struct.config;
    }

    /**
     * Accepts null; no field of this response is required.
     */
    public Builder config(DirectoryConfig config) {
      this.config = config;
      return this;
    }

    @Override
    public DirectoryConfigResponse build() {
      return new DirectoryConfigResponse(this);
    }

    @Override
    public void reset() {
      this.config = null;
    }
  }

  private static final class DirectoryConfigResponseAdapter implements Adapter<DirectoryConfigResponse, Builder> {
    @Override
    public void write(Protocol protocol, DirectoryConfigResponse struct) throws IOException {
      protocol.writeStructBegin("DirectoryConfigResponse");
      // With no config, the response is written as an empty struct holding only the stop marker.
      if (struct.config != null) {
        protocol.writeFieldBegin("config", 1, TType.STRUCT);
        DirectoryConfig.ADAPTER.write(protocol, struct.config);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectoryConfigResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRUCT) {
              // Reads the nested config in full; an IllegalStateException from its build
              // propagates out of this read.
              DirectoryConfig value = DirectoryConfig.ADAPTER.read(protocol);
              builder.config(value);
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
      // Cannot fail on missing fields, since the builder has none that are required.
      return builder.build();
    }

    @Override
    public DirectoryConfigResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
