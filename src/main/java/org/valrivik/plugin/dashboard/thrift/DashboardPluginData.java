/*
 * Immutable description of one dashboard plugin entry, converted to and from Thrift wire data and
 * Android Parcels. Each entry has three required strings, an optional redirect flag and an
 * optional badge. Decoding runs the adapter's read loop into a Builder, whose build() refuses to
 * produce an instance without pluginId, localizedName and uri. Encoding uses the same adapter and
 * writes optional fields only when set. Parcel transport writes all five values by position and
 * reads them back in the same order.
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

public final class DashboardPluginData implements Struct, Parcelable {
  /**
   * Stateless codec used by write(Protocol) and by DashboardConfigResponse's adapter to encode and
   * decode each element of its plugins list.
   */
  public static final Adapter<DashboardPluginData, Builder> ADAPTER = new DashboardPluginDataAdapter();

  /**
   * Given to each Parcel.readValue call so the parcelled values can be resolved when unparcelling.
   */
  private static final ClassLoader CLASS_LOADER = DashboardPluginData.class.getClassLoader();

  public final String pluginId;

  public final String localizedName;

  public final String uri;

  /**
   * Optional; null leaves field 4 out of the Thrift output, which is distinct from an explicit
   * false.
   */
  public final Boolean interceptUriRedirect;

  public final String badge;

  /**
   * Takes the builder's values as they stand; only build() calls this, after the required checks
   * pass.
   */
  private DashboardPluginData(Builder builder) {
    this.pluginId = builder.pluginId;
    this.localizedName = builder.localizedName;
    this.uri = builder.uri;
    this.interceptUriRedirect = builder.interceptUriRedirect;
    this.badge = builder.badge;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DashboardPluginData)) return false;
    DashboardPluginData that = (DashboardPluginData) other;
    // Required strings are compared with equals directly. The optional flag and badge treat two
    // nulls as equal and null against a value as unequal.
    return (this.pluginId == that.pluginId || this.pluginId.equals(that.pluginId))
        && (this.localizedName == that.localizedName || this.localizedName.equals(that.localizedName))
        && (this.uri == that.uri || this.uri.equals(that.uri))
        && (this.interceptUriRedirect == that.interceptUriRedirect || (this.interceptUriRedirect != null && this.interceptUriRedirect.equals(that.interceptUriRedirect)))
        && (this.badge == that.badge || (this.badge != null && this.badge.equals(that.badge)));
  }

  @Override
  public int hashCode() {
    // XOR-then-multiply over the five fields in declaration order, with int overflow wrapping;
    // null optional fields contribute 0.
    int hashCode = 0x01000193;
    hashCode ^= this.pluginId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.localizedName.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.uri.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.interceptUriRedirect == null ? 0 : this.interceptUriRedirect.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.badge == null ? 0 : this.badge.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardPluginData{"
        + "pluginId=" + this.pluginId
        + ", "
        + "localizedName=" + this.localizedName
        + ", "
        + "uri=" + this.uri
        + ", "
        + "interceptUriRedirect=" + this.interceptUriRedirect
        + ", "
        + "badge=" + this.badge
        + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads these values back by position, so both sequences must keep the
    // same order.
    dest.writeValue(this.pluginId);
    dest.writeValue(this.localizedName);
    dest.writeValue(this.uri);
    dest.writeValue(this.interceptUriRedirect);
    dest.writeValue(this.badge);
  }

  public static final Creator<DashboardPluginData> CREATOR = new Creator<DashboardPluginData>() {
    @Override
    public DashboardPluginData createFromParcel(Parcel source) {
      return new DashboardPluginData(source);
    }

    @Override
    public DashboardPluginData[] newArray(int size) {
      return new DashboardPluginData[size];
    }
  };

  /**
   * Mirrors the order used by writeToParcel; no required-field check runs here, unlike
   * Builder.build().
   */
  private DashboardPluginData(Parcel source) {
    this.pluginId = (String) source.readValue(CLASS_LOADER);
    this.localizedName = (String) source.readValue(CLASS_LOADER);
    this.uri = (String) source.readValue(CLASS_LOADER);
    this.interceptUriRedirect = (Boolean) source.readValue(CLASS_LOADER);
    this.badge = (String) source.readValue(CLASS_LOADER);
  }

  /**
   * Holds values until build(). Setters for required fields reject null immediately, while the
   * optional setters accept null to clear a value.
   */
  public static final class Builder implements StructBuilder<DashboardPluginData> {
    private String pluginId;

    private String localizedName;

    private String uri;

    private Boolean interceptUriRedirect;

    private String badge;

    public Builder() {
    }

    /**
     * Copies all five values from an existing entry, so a caller can change one field and build a
     * new instance.
     */
    public Builder(DashboardPluginData struct) {
      this.pluginId = struct.pluginId;
      this.localizedName = struct.localizedName;
      this.uri = struct.uri;
      this.interceptUriRedirect = struct.interceptUriRedirect;
      this.badge = struct.badge;
    }

    public Builder pluginId(String pluginId) {
      if (pluginId == null) {
        throw new NullPointerException("Required field 'pluginId' cannot be null");
      }
      this.pluginId = pluginId;
      return this;
    }

    public Builder localizedName(String localizedName) {
      if (localizedName == null) {
        throw new NullPointerException("Required field 'localizedName' cannot be null");
      }
      this.localizedName = localizedName;
      return this;
    }

    public Builder uri(String uri) {
      if (uri == null) {
        throw new NullPointerException("Required field 'uri' cannot be null");
      }
      this.uri = uri;
      return this;
    }

    public Builder interceptUriRedirect(Boolean interceptUriRedirect) {
      this.interceptUriRedirect = interceptUriRedirect;
      return this;
    }

    public Builder badge(String badge) {
      this.badge = badge;
      return this;
    }

    @Override
    public DashboardPluginData build() {
      // Checks run in the order pluginId, localizedName, uri, so only the first missing field is
      // named in the exception.
      if (this.pluginId == null) {
        throw new IllegalStateException("Required field 'pluginId' is missing");
      }
      if (this.localizedName == null) {
        throw new IllegalStateException("Required field 'localizedName' is missing");
      }
      if (this.uri == null) {
        throw new IllegalStateException("Required field 'uri' is missing");
      }
      return new DashboardPluginData(this);
    }

    @Override
    public void reset() {
      this.pluginId = null;
      this.localizedName = null;
      this.uri = null;
      this.interceptUriRedirect = null;
      this.badge = null;
    }
  }

  private static final class DashboardPluginDataAdapter implements Adapter<DashboardPluginData, Builder> {
    @Override
    public void write(Protocol protocol, DashboardPluginData struct) throws IOException {
      // Ids 1 to 3 are written unconditionally in id order, then any set optional fields, then the
      // stop marker that read() waits for.
      protocol.writeStructBegin("DashboardPluginData");
      protocol.writeFieldBegin("pluginId", 1, TType.STRING);
      protocol.writeString(struct.pluginId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("localizedName", 2, TType.STRING);
      protocol.writeString(struct.localizedName);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("uri", 3, TType.STRING);
      protocol.writeString(struct.uri);
      protocol.writeFieldEnd();
      // An absent optional produces no field at all, and a reader then leaves it null.
      if (struct.interceptUriRedirect != null) {
        protocol.writeFieldBegin("interceptUriRedirect", 4, TType.BOOL);
        protocol.writeBool(struct.interceptUriRedirect);
        protocol.writeFieldEnd();
      }
      if (struct.badge != null) {
        protocol.writeFieldBegin("badge", 5, TType.STRING);
        protocol.writeString(struct.badge);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginData read(Protocol protocol, Builder builder) throws IOException {
      // Example: a stream with ids 1, 2 and 3 as strings and id 4 as a bool fills every required
      // field and the flag. If id 1 arrived typed as an integer, it would be skipped, pluginId
      // would stay null, and build() would throw IllegalStateException.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              builder.pluginId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              builder.localizedName(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              builder.uri(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.BOOL) {
              builder.interceptUriRedirect(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              builder.badge(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped whole, including any nested content, so reading resumes at
            // the next field header.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Paired with readFieldBegin for every field, whether it was skipped or not.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Builder validation runs once the stop marker is reached, not as each field arrives.
      return builder.build();
    }

    @Override
    public DashboardPluginData read(Protocol protocol) throws IOException {
      // Convenience overload that starts from an empty Builder.
      return read(protocol, new Builder());
    }
  }
}
