/*
 * Immutable dashboard configuration message carrying plugin entries, banners, a settings-button
 * flag and two optional strings, converted to and from Thrift wire data and Android Parcels. The
 * adapter's read loop fills a Builder field by field. Builder.build() then checks the three
 * required fields before the private constructor wraps both lists read-only. Writing goes through
 * the same adapter, which always emits the required fields and emits the optional ones only when
 * set. Parcel transport is separate: writeToParcel and the Parcel constructor must keep the same
 * five-value order.
 */
package org.valrivik.plugin.dashboard.thrift;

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
import java.util.Collections;
import java.util.List;

public final class DashboardConfigResponse implements Struct, Parcelable {
  /**
   * Stateless codec shared by write(Protocol) and by any caller decoding with
   * ADAPTER.read(protocol).
   */
  public static final Adapter<DashboardConfigResponse, Builder> ADAPTER = new DashboardConfigResponseAdapter();

  /**
   * Passed to every Parcel.readValue call so the classes of nested list elements can be resolved
   * when unparcelling.
   */
  private static final ClassLoader CLASS_LOADER = DashboardConfigResponse.class.getClassLoader();

  /**
   * Required; when built through Builder this is a read-only view that may be empty but is never
   * null.
   */
  public final List<DashboardPluginData> plugins;

  public final List<DashboardBanner> banners;

  /**
   * Required by build(); equals and hashCode call it directly without a null check.
   */
  public final Boolean showSettingsButton;

  /**
   * Optional; null means field 4 is left out of the Thrift output entirely.
   */
  public final String emergencyUrl;

  public final String institutionLogoId;

  private DashboardConfigResponse(Builder builder) {
    // unmodifiableList wraps the builder's list without copying it, so later changes to the list
    // passed to plugins() or banners() stay visible through these fields.
    this.plugins = Collections.unmodifiableList(builder.plugins);
    this.banners = Collections.unmodifiableList(builder.banners);
    this.showSettingsButton = builder.showSettingsButton;
    this.emergencyUrl = builder.emergencyUrl;
    this.institutionLogoId = builder.institutionLogoId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DashboardConfigResponse)) return false;
    DashboardConfigResponse that = (DashboardConfigResponse) other;
    // Required fields are compared directly. The two optional strings count as equal when both are
    // null or when equals matches, so null against a value is unequal.
    return (this.plugins == that.plugins || this.plugins.equals(that.plugins))
        && (this.banners == that.banners || this.banners.equals(that.banners))
        && (this.showSettingsButton == that.showSettingsButton || this.showSettingsButton.equals(that.showSettingsButton))
        && (this.emergencyUrl == that.emergencyUrl || (this.emergencyUrl != null && this.emergencyUrl.equals(that.emergencyUrl)))
        && (this.institutionLogoId == that.institutionLogoId || (this.institutionLogoId != null && this.institutionLogoId.equals(that.institutionLogoId)));
  }

  @Override
  public int hashCode() {
    // Mixes each field in turn by XOR then multiply, with int overflow wrapping. A null optional
    // string contributes 0, and reordering these steps changes the resulting values.
    int hashCode = 0x01000193;
    hashCode ^= this.plugins.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.banners.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.showSettingsButton.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.emergencyUrl == null ? 0 : this.emergencyUrl.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= this.institutionLogoId == null ? 0 : this.institutionLogoId.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DashboardConfigResponse{"
        + "plugins=" + this.plugins
        + ", "
        + "banners=" + this.banners
        + ", "
        + "showSettingsButton=" + this.showSettingsButton
        + ", "
        + "emergencyUrl=" + this.emergencyUrl
        + ", "
        + "institutionLogoId=" + this.institutionLogoId
        + "}";
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order matters: the Parcel constructor reads these five values back by position, so adding or
    // moving a field needs the same change there.
    dest.writeValue(this.plugins);
    dest.writeValue(this.banners);
    dest.writeValue(this.showSettingsButton);
    dest.writeValue(this.emergencyUrl);
    dest.writeValue(this.institutionLogoId);
  }

  /**
   * Android looks up this static field by name to recreate instances from a Parcel.
   */
  public static final Creator<DashboardConfigResponse> CREATOR = new Creator<DashboardConfigResponse>() {
    @Override
    public DashboardConfigResponse createFromParcel(Parcel source) {
      return new DashboardConfigResponse(source);
    }

    @Override
    public DashboardConfigResponse[] newArray(int size) {
      return new DashboardConfigResponse[size];
    }
  };

  /**
   * Reads values in the order writeToParcel wrote them. Unlike the Builder path, it neither wraps
   * the lists read-only nor checks required fields.
   */
  private DashboardConfigResponse(Parcel source) {
    //noinspection unchecked
    this.plugins = (List<DashboardPluginData>) source.readValue(CLASS_LOADER);
    //noinspection unchecked
    this.banners = (List<DashboardBanner>) source.readValue(CLASS_LOADER);
    this.showSettingsButton = (Boolean) source.readValue(CLASS_LOADER);
    this.emergencyUrl = (String) source.readValue(CLASS_LOADER);
    this.institutionLogoId = (String) source.readValue(CLASS_LOADER);
  }

  /**
   * Mutable staging area used by the adapter's read and by callers. Required fields are enforced
   * twice: setters reject null arguments, and build() rejects fields that were never set.
   */
  public static final class Builder implements StructBuilder<DashboardConfigResponse> {
    private List<DashboardPluginData> plugins;

    private List<DashboardBanner> banners;

    private Boolean showSettingsButton;

    private String emergencyUrl;

    private String institutionLogoId;

    public Builder() {
    }

    /**
     * Copies the struct's references, so the lists held here are the struct's read-only views; to
     * change their contents, pass a new list to plugins() or banners().
     */
    public Builder(DashboardConfigResponse struct) {
      this.plugins = struct.plugins;
      this.banners = struct.banners;
      this.showSettingsButton = struct.showSettingsButton;
      this.emergencyUrl = struct.emergencyUrl;
      this.institutionLogoId = struct.institutionLogoId;
    }

    /**
     * Rejects null at once with NullPointerException; an empty list is accepted.
     */
    public Builder plugins(List<DashboardPluginData> plugins) {
      if (plugins == null) {
        throw new NullPointerException("Required field 'plugins' cannot be null");
      }
      this.plugins = plugins;
      return this;
    }

    public Builder banners(List<DashboardBanner> banners) {
      if (banners == null) {
        throw new NullPointerException("Required field 'banners' cannot be null");
      }
      this.banners = banners;
      return this;
    }

    public Builder showSettingsButton(Boolean showSettingsButton) {
      if (showSettingsButton == null) {
        throw new NullPointerException("Required field 'showSettingsButton' cannot be null");
      }
      this.showSettingsButton = showSettingsButton;
      return this;
    }

    /**
     * Optional; null is accepted and clears any earlier value.
     */
    public Builder emergencyUrl(String emergencyUrl) {
      this.emergencyUrl = emergencyUrl;
      return this;
    }

    public Builder institutionLogoId(String institutionLogoId) {
      this.institutionLogoId = institutionLogoId;
      return this;
    }

    @Override
    public DashboardConfigResponse build() {
      // Checks run in declaration order, so when several fields are missing only the first,
      // plugins, is reported.
      if (this.plugins == null) {
        throw new IllegalStateException("Required field 'plugins' is missing");
      }
      if (this.banners == null) {
        throw new IllegalStateException("Required field 'banners' is missing");
      }
      if (this.showSettingsButton == null) {
        throw new IllegalStateException("Required field 'showSettingsButton' is missing");
      }
      return new DashboardConfigResponse(this);
    }

    @Override
    public void reset() {
      this.plugins = null;
      this.banners = null;
      this.showSettingsButton = null;
      this.emergencyUrl = null;
      this.institutionLogoId = null;
    }
  }

  private static final class DashboardConfigResponseAdapter implements Adapter<DashboardConfigResponse, Builder> {
    @Override
    public void write(Protocol protocol, DashboardConfigResponse struct) throws IOException {
      protocol.writeStructBegin("DashboardConfigResponse");
      // Fields go out in id order 1 to 5. Each list header records the element type STRUCT and the
      // element count, and the nested adapter then writes the elements themselves.
      protocol.writeFieldBegin("plugins", 1, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.plugins.size());
      for (DashboardPluginData item : struct.plugins) {
        DashboardPluginData.ADAPTER.write(protocol, item);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("banners", 2, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.banners.size());
      for (DashboardBanner item : struct.banners) {
        DashboardBanner.ADAPTER.write(protocol, item);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("showSettingsButton", 3, TType.BOOL);
      protocol.writeBool(struct.showSettingsButton);
      protocol.writeFieldEnd();
      // Null optional fields are omitted entirely, so a reader sees them as absent rather than
      // empty.
      if (struct.emergencyUrl != null) {
        protocol.writeFieldBegin("emergencyUrl", 4, TType.STRING);
        protocol.writeString(struct.emergencyUrl);
        protocol.writeFieldEnd();
      }
      if (struct.institutionLogoId != null) {
        protocol.writeFieldBegin("institutionLogoId", 5, TType.STRING);
        protocol.writeString(struct.institutionLogoId);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the struct; read() depends on it to leave its loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardConfigResponse read(Protocol protocol, Builder builder) throws IOException {
      // Consumes fields until STOP and dispatches on field id. A field whose type does not match
      // the expected one, or whose id is unknown, is skipped whole so the stream stays aligned. A
      // repeated id overwrites the builder's earlier value.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Presizes the list with the declared count and reads exactly that many elements,
              // each decoded by DashboardPluginData's adapter.
              List<DashboardPluginData> result = new ArrayList<>(listMetadata.size);
              DashboardPluginData item;
              for (int i = 0; i < listMetadata.size; i++) {
                item = DashboardPluginData.ADAPTER.read(protocol);
                result.add(item);
              }
              protocol.readListEnd();
              builder.plugins(result);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata listMetadata = protocol.readListBegin();
              List<DashboardBanner> result = new ArrayList<>(listMetadata.size);
              DashboardBanner item;
              for (int i = 0; i < listMetadata.size; i++) {
                item = DashboardBanner.ADAPTER.read(protocol);
                result.add(item);
              }
              protocol.readListEnd();
              builder.banners(result);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            // Example: if id 3 arrives typed as a string, it is skipped and showSettingsButton
            // stays unset, so build() below throws IllegalStateException for the missing field.
            if (field.typeId == TType.BOOL) {
              builder.showSettingsButton(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              builder.emergencyUrl(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              builder.institutionLogoId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Called after every field, skipped ones included, to keep begin and end calls paired.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Required-field checks happen here, after the whole struct is consumed; with a
      // caller-supplied builder, values it already held count as present.
      return builder.build();
    }

    @Override
    public DashboardConfigResponse read(Protocol protocol) throws IOException {
      // Uses a fresh Builder on each call, so nothing carries over between reads.
      return read(protocol, new Builder());
    }
  }
}
