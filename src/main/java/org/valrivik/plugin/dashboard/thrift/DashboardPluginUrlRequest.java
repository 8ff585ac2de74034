/*
 * Carries a getPluginUrl request, made of a required plugin id and an optional redirect URL, as a
 * Thrift struct that can also go in an Android Parcel. The Builder enforces the id both when it is
 * set and at build. The nested adapter always writes field 1, writes field 2 only when non-null,
 * and reads fields back through a Builder, skipping unknown ids and mismatched types. The Parcel
 * form writes and reads both fields in one fixed order.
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

public final class DashboardPluginUrlRequest implements Struct, Parcelable {
  /**
   * A shared adapter: write delegates to it, and ADAPTER.read builds a request from a stream.
   */
  public static final Adapter<DashboardPluginUrlRequest, Builder> ADAPTER = new DashboardPluginUrlRequestAdapter();

  /**
   * This loader is passed to readValue when the request is restored from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = DashboardPluginUrlRequest.class.getClassLoader();

  public final String pluginId;
  public final String redirectUrl;

  /**
   * Only build calls this, after it has checked pluginId.
   */
  private DashboardPluginUrlRequest(Builder builder) {
    this.pluginId = builder.pluginId;
    this.redirectUrl = builder.redirectUrl;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DashboardPluginUrlRequest)) return false;
    DashboardPluginUrlRequest that = (DashboardPluginUrlRequest) other;
    // Both fields take part, and a null redirectUrl matches only another null.
    return Objects.equals(this.pluginId, that.pluginId)
        && Objects.equals(this.redirectUrl, that.redirectUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pluginId, redirectUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor; writeValue also carries a null redirectUrl.
    dest.writeValue(this.pluginId);
    dest.writeValue(this.redirectUrl);
  }

  public static final Creator<DashboardPluginUrlRequest> CREATOR = new Creator<DashboardPluginUrlRequest>() {
    @Override
    public DashboardPluginUrlRequest createFromParcel(Parcel source) {
      return new DashboardPluginUrlRequest(source);
    }

    @Override
    public DashboardPluginUrlRequest[] newArray(int size) {
      return new DashboardPluginUrlRequest[size];
    }
  };

  private DashboardPluginUrlRequest(Parcel source) {
    // Fields are read in the same order as writeToParcel, with no required-field check on this
    // path.
    this.pluginId = (String) source.readValue(CLASS_LOADER);
    this.redirectUrl = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DashboardPluginUrlRequest> {
    private String pluginId;
    private String redirectUrl;

    public Builder() {
    }

    public Builder(DashboardPluginUrlRequest struct) {
      this.pluginId = struct.pluginId;
      this.redirectUrl = struct.redirectUrl;
    }

    public Builder pluginId(String pluginId) {
      // Null is rejected at once; build catches the case where pluginId was never set.
      if (pluginId == null) {
        throw new NullPointerException("Required field 'pluginId' cannot be null");
      }
      this.pluginId = pluginId;
      return this;
    }

    public Builder redirectUrl(String redirectUrl) {
      this.redirectUrl = redirectUrl;
      return this;
    }

    @Override
    public DashboardPluginUrlRequest build() {
      // For example, new Builder().redirectUrl(u).build() throws "'pluginId' is missing".
      if (this.pluginId == null) {
        throw new IllegalStateException("Required field 'pluginId' is missing");
      }
      return new DashboardPluginUrlRequest(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the builder can be reused.
      this.pluginId = null;
      this.redirectUrl = null;
    }
  }

  private static final class DashboardPluginUrlRequestAdapter implements Adapter<DashboardPluginUrlRequest, Builder> {
    @Override
    public void write(Protocol protocol, DashboardPluginUrlRequest struct) throws IOException {
      protocol.writeStructBegin("DashboardPluginUrlRequest");
      // pluginId is always written because build guarantees it.
      protocol.writeFieldBegin("pluginId", 1, TType.STRING);
      protocol.writeString(struct.pluginId);
      protocol.writeFieldEnd();
      // A null redirectUrl is left off the wire, and a reader sees it as null again.
      if (struct.redirectUrl != null) {
        protocol.writeFieldBegin("redirectUrl", 2, TType.STRING);
        protocol.writeString(struct.redirectUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginUrlRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields come in any order until the STOP marker.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.pluginId(value);
            } else {
              // A known id with the wrong type is skipped, which leaves that field unset.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.redirectUrl(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped, so data with extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Each field is closed before the next readFieldBegin.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when field 1 never arrived as a string.
      return builder.build();
    }

    @Override
    public DashboardPluginUrlRequest read(Protocol protocol) throws IOException {
      // Reads into a fresh builder.
      return read(protocol, new Builder());
    }
  }
}
