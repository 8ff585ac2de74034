/*
 * Holds the single boolean setting sent by setCamiproSettings and converts it to and from the
 * Thrift wire format and Android Parcels. Instances come from the Builder, which demands a
 * non-null lowBalanceNotification, or from a Parcel. The adapter's read also produces instances by
 * filling a Builder and calling build. The adapter writes the value as Thrift field 1 of type
 * bool.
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

public final class CamiproSettingsRequest implements Struct, Parcelable {
  /**
   * This single stateless adapter serves both write below and the service client when it
   * serializes the request.
   */
  public static final Adapter<CamiproSettingsRequest, Builder> ADAPTER = new CamiproSettingsRequestAdapter();

  /**
   * Passed to Parcel.readValue so that stored values are resolved with this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = CamiproSettingsRequest.class.getClassLoader();

  /**
   * This field is required: the builder refuses null, and the adapter unboxes the value on write.
   */
  public final Boolean lowBalanceNotification;

  private CamiproSettingsRequest(Builder builder) {
    this.lowBalanceNotification = builder.lowBalanceNotification;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproSettingsRequest)) return false;
    CamiproSettingsRequest that = (CamiproSettingsRequest) other;
    return Objects.equals(this.lowBalanceNotification, that.lowBalanceNotification);
  }

  @Override
  public int hashCode() {
    return Objects.hash(lowBalanceNotification);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel layout is a single value, and the Parcel constructor reads it back from the same
    // position.
    dest.writeValue(this.lowBalanceNotification);
  }

  public static final Creator<CamiproSettingsRequest> CREATOR = new Creator<CamiproSettingsRequest>() {
    @Override
    public CamiproSettingsRequest createFromParcel(Parcel source) {
      return new CamiproSettingsRequest(source);
    }

    @Override
    public CamiproSettingsRequest[] newArray(int size) {
      return new CamiproSettingsRequest[size];
    }
  };

  private CamiproSettingsRequest(Parcel source) {
    this.lowBalanceNotification = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproSettingsRequest> {
    private Boolean lowBalanceNotification;

    public Builder() {
    }

    public Builder(CamiproSettingsRequest struct) {
      this.lowBalanceNotification = struct.lowBalanceNotification;
    }

    /**
     * Null is rejected here immediately instead of being deferred to build.
     */
    public Builder lowBalanceNotification(Boolean lowBalanceNotification) {
      if (lowBalanceNotification == null) {
        throw new NullPointerException("Required field 'lowBalanceNotification' cannot be null");
      }
      this.lowBalanceNotification = lowBalanceNotification;
      return this;
    }

    @Override
    public CamiproSettingsRequest build() {
      // A Builder that never received a value, such as a fresh one or one after reset, fails here.
      if (this.lowBalanceNotification == null) {
        throw new IllegalStateException("Required field 'lowBalanceNotification' is missing");
      }
      return new CamiproSettingsRequest(this);
    }

    @Override
    public void reset() {
      this.lowBalanceNotification = null;
    }
  }

  private static final class CamiproSettingsRequestAdapter implements Adapter<CamiproSettingsRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproSettingsRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproSettingsRequest");
      protocol.writeFieldBegin("lowBalanceNotification", 1, TType.BOOL);
      // The Boolean is unboxed to a primitive before it is written.
      protocol.writeBool(struct.lowBalanceNotification);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproSettingsRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 of any non-bool type is skipped, which leaves the value unset so that
            // build throws IllegalStateException.
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.lowBalanceNotification(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped so that extra fields from the other side do not break
            // parsing.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Validation happens here. A struct holding only a stop marker ends with "Required field
      // 'lowBalanceNotification' is missing".
      return builder.build();
    }

    @Override
    public CamiproSettingsRequest read(Protocol protocol) throws IOException {
      // Each call gets a fresh Builder, so no state carries over between reads.
      return read(protocol, new Builder());
    }
  }
}
