/*
 * Carries the reply to both settings calls: a required CamiproStatus and an optional
 * lowBalanceNotification flag. Values are built through the Builder, decoded by the adapter from
 * Thrift fields 1 and 2, or restored from an Android Parcel in the order writeToParcel wrote them.
 * On the wire the status travels as its numeric code and is mapped back with
 * CamiproStatus.findByValue.
 */
package org.valrivik.plugin.camipro.thrift;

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

public final class CamiproSettingsResponse implements Struct, Parcelable {
  public static final Adapter<CamiproSettingsResponse, Builder> ADAPTER = new CamiproSettingsResponseAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproSettingsResponse.class.getClassLoader();

  /**
   * This field is required, and the Builder never produces a null status.
   */
  public final CamiproStatus status;
  /**
   * This field is optional; it is null when the decoded reply had no bool field 2.
   */
  public final Boolean lowBalanceNotification;

  private CamiproSettingsResponse(Builder builder) {
    this.status = builder.status;
    this.lowBalanceNotification = builder.lowBalanceNotification;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproSettingsResponse)) return false;
    CamiproSettingsResponse that = (CamiproSettingsResponse) other;
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.lowBalanceNotification, that.lowBalanceNotification);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, lowBalanceNotification);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Status is written first and the flag second. The Parcel constructor reads them in this same
    // order, so reordering either side would make its casts fail.
    dest.writeValue(this.status);
    dest.writeValue(this.lowBalanceNotification);
  }

  public static final Creator<CamiproSettingsResponse> CREATOR = new Creator<CamiproSettingsResponse>() {
    @Override
    public CamiproSettingsResponse createFromParcel(Parcel source) {
      return new CamiproSettingsResponse(source);
    }

    @Override
    public CamiproSettingsResponse[] newArray(int size) {
      return new CamiproSettingsResponse[size];
    }
  };

  private CamiproSettingsResponse(Parcel source) {
    this.status = (CamiproStatus) source.readValue(CLASS_LOADER);
    this.lowBalanceNotification = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproSettingsResponse> {
    private CamiproStatus status;
    private Boolean lowBalanceNotification;

    public Builder() {
    }

    public Builder(CamiproSettingsResponse struct) {
      this.status = struct.status;
      this.lowBalanceNotification = struct.lowBalanceNotification;
    }

    /**
     * Status is the required field, so null is refused here, while the flag setter below accepts
     * null to mean absent.
     */
    public Builder status(CamiproStatus status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder lowBalanceNotification(Boolean lowBalanceNotification) {
      this.lowBalanceNotification = lowBalanceNotification;
      return this;
    }

    @Override
    public CamiproSettingsResponse build() {
      // Only status is checked here; a missing flag is allowed.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new CamiproSettingsResponse(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.lowBalanceNotification = null;
    }
  }

  private static final class CamiproSettingsResponseAdapter implements Adapter<CamiproSettingsResponse, Builder> {
    @Override
    public void write(Protocol protocol, CamiproSettingsResponse struct) throws IOException {
      protocol.writeStructBegin("CamiproSettingsResponse");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // The status is encoded as its numeric value; for example, NETWORK_ERROR is written as 503.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // When the flag is null it is omitted entirely, so a reader sees no field 2 and leaves the
      // flag null.
      if (struct.lowBalanceNotification != null) {
        protocol.writeFieldBegin("lowBalanceNotification", 2, TType.BOOL);
        protocol.writeBool(struct.lowBalanceNotification);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproSettingsResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // findByValue returns null for codes outside the enum, and that value is then
              // dropped. For example, a code of 500 leaves status unset, and build throws
              // "Required field 'status' is missing".
              CamiproStatus value = CamiproStatus.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.lowBalanceNotification(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped according to their type.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // This throws if no recognized status was read, but a missing field 2 is accepted.
      return builder.build();
    }

    @Override
    public CamiproSettingsResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
