/*
 * Carries a getPluginUrl reply, made of a required DashboardStatus and an optional plugin URL, as
 * a Thrift struct that can also go in an Android Parcel. The Builder enforces the status both when
 * it is set and at build. The adapter writes the status as its number and the URL only when
 * non-null, and reads fields back through a Builder, skipping unknown ids and mismatched types.
 * The Parcel form keeps its own fixed field order.
 */
package org.valrivik.plugin.dashboard.thrift;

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

public final class DashboardPluginUrlResponse implements Struct, Parcelable {
  /**
   * A shared adapter: write delegates to it, and ADAPTER.read builds a reply from a stream.
   */
  public static final Adapter<DashboardPluginUrlResponse, Builder> ADAPTER = new DashboardPluginUrlResponseAdapter();

  /**
   * This loader is what readValue uses to restore the status enum from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = DashboardPluginUrlResponse.class.getClassLoader();

  public final DashboardStatus status;
  public final String pluginUrl;

  /**
   * Only build calls this, after it has checked status.
   */
  private DashboardPluginUrlResponse(Builder builder) {
    this.status = builder.status;
    this.pluginUrl = builder.pluginUrl;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DashboardPluginUrlResponse)) return false;
    DashboardPluginUrlResponse that = (DashboardPluginUrlResponse) other;
    // Both fields take part, so replies with the same status but different URLs are not equal.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.pluginUrl, that.pluginUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, pluginUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor.
    dest.writeValue(this.status);
    dest.writeValue(this.pluginUrl);
  }

  public static final Creator<DashboardPluginUrlResponse> CREATOR = new Creator<DashboardPluginUrlResponse>() {
    @Override
    public DashboardPluginUrlResponse createFromParcel(Parcel source) {
      return new DashboardPluginUrlResponse(source);
    }

    @Override
    public DashboardPluginUrlResponse[] newArray(int size) {
      return new DashboardPluginUrlResponse[size];
    }
  };

  private DashboardPluginUrlResponse(Parcel source) {
    // Fields are read in the write order, with no required-field check on this path.
    this.status = (DashboardStatus) source.readValue(CLASS_LOADER);
    this.pluginUrl = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DashboardPluginUrlResponse> {
    private DashboardStatus status;
    private String pluginUrl;

    public Builder() {
    }

    public Builder(DashboardPluginUrlResponse struct) {
      this.status = struct.status;
      this.pluginUrl = struct.pluginUrl;
    }

    public Builder status(DashboardStatus status) {
      // Null is refused at once; build catches a status that was never set.
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder pluginUrl(String pluginUrl) {
      this.pluginUrl = pluginUrl;
      return this;
    }

    @Override
    public DashboardPluginUrlResponse build() {
      // A reply whose status number findByValue does not recognise ends up failing here.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new DashboardPluginUrlResponse(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the builder can be reused.
      this.status = null;
      this.pluginUrl = null;
    }
  }

  private static final class DashboardPluginUrlResponseAdapter implements Adapter<DashboardPluginUrlResponse, Builder> {
    @Override
    public void write(Protocol protocol, DashboardPluginUrlResponse struct) throws IOException {
      protocol.writeStructBegin("DashboardPluginUrlResponse");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // status is always written as its number, since build guarantees that it is set.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Without a URL the field is omitted, and a reader then sees null.
      if (struct.pluginUrl != null) {
        protocol.writeFieldBegin("pluginUrl", 2, TType.STRING);
        protocol.writeString(struct.pluginUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginUrlResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields arrive in any order until the STOP marker.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              DashboardStatus value = DashboardStatus.findByValue(protocol.readI32());
              // When findByValue gives null for the number read, status stays unset and build then
              // fails with "'status' is missing".
              if (value != null) {
                builder.status(value);
              }
            } else {
              // A status field of another type is skipped, which also leaves status unset.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.pluginUrl(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped, so data with extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no usable status arrived.
      return builder.build();
    }

    @Override
    public DashboardPluginUrlResponse read(Protocol protocol) throws IOException {
      // Reads into a fresh builder.
      return read(protocol, new Builder());
    }
  }
}
