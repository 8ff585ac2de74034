/*
 * Holds a pages-per-sheet choice and a layout order, both required, and converts them between
 * Thrift fields and Android Parcels. Builder checks both values when they are set and again in
 * build. The nested adapter writes each enum as its int value under ids 1 and 2. On read it maps
 * each int back with findByValue before handing it to the builder. writeToParcel and the Parcel
 * constructor pass the two enums in the same order.
 */
package org.valrivik.plugin.cloudprint.thrift;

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

public final class CloudPrintMultiPageConfig implements Struct, Parcelable {
  /**
   * Single shared adapter; write(Protocol) on an instance delegates to it.
   */
  public static final Adapter<CloudPrintMultiPageConfig, Builder> ADAPTER = new CloudPrintMultiPageConfigAdapter();

  /**
   * Given to readValue so it can resolve this package's types while rebuilding from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = CloudPrintMultiPageConfig.class.getClassLoader();

  public final CloudPrintNbPagesPerSheet nbPagesPerSheet;
  public final CloudPrintMultiPageLayout layout;

  private CloudPrintMultiPageConfig(Builder builder) {
    this.nbPagesPerSheet = builder.nbPagesPerSheet;
    this.layout = builder.layout;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CloudPrintMultiPageConfig)) return false;
    CloudPrintMultiPageConfig that = (CloudPrintMultiPageConfig) other;
    // Enum constants compare by identity, so two configs are equal exactly when both choices
    // match.
    return Objects.equals(this.nbPagesPerSheet, that.nbPagesPerSheet)
        && Objects.equals(this.layout, that.layout);
  }

  @Override
  public int hashCode() {
    return Objects.hash(nbPagesPerSheet, layout);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here must mirror the Parcel constructor, which reads nbPagesPerSheet first and
    // layout second.
    dest.writeValue(this.nbPagesPerSheet);
    dest.writeValue(this.layout);
  }

  public static final Creator<CloudPrintMultiPageConfig> CREATOR = new Creator<CloudPrintMultiPageConfig>() {
    @Override
    public CloudPrintMultiPageConfig createFromParcel(Parcel source) {
      return new CloudPrintMultiPageConfig(source);
    }

    @Override
    public CloudPrintMultiPageConfig[] newArray(int size) {
      return new CloudPrintMultiPageConfig[size];
    }
  };

  /**
   * Casts the values back in write order; the builder's required-field checks are not applied on
   * this path.
   */
  private CloudPrintMultiPageConfig(Parcel source) {
    this.nbPagesPerSheet = (CloudPrintNbPagesPerSheet) source.readValue(CLASS_LOADER);
    this.layout = (CloudPrintMultiPageLayout) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CloudPrintMultiPageConfig> {
    private CloudPrintNbPagesPerSheet nbPagesPerSheet;
    private CloudPrintMultiPageLayout layout;

    public Builder() {
    }

    public Builder(CloudPrintMultiPageConfig struct) {
      this.nbPagesPerSheet = struct.nbPagesPerSheet;
      this.layout = struct.layout;
    }

    /**
     * Rejects null at the call site; build separately catches a field that was never set.
     */
    public Builder nbPagesPerSheet(CloudPrintNbPagesPerSheet nbPagesPerSheet) {
      if (nbPagesPerSheet == null) {
        throw new NullPointerException("Required field 'nbPagesPerSheet' cannot be null");
      }
      this.nbPagesPerSheet = nbPagesPerSheet;
      return this;
    }

    public Builder layout(CloudPrintMultiPageLayout layout) {
      if (layout == null) {
        throw new NullPointerException("Required field 'layout' cannot be null");
      }
      this.layout = layout;
      return this;
    }

    @Override
    public CloudPrintMultiPageConfig build() {
      // Both fields must have been set; a read that found no usable value for either one fails
      // here.
      if (this.nbPagesPerSheet == null) {
        throw new IllegalStateException("Required field 'nbPagesPerSheet' is missing");
      }
      if (this.layout == null) {
        throw new IllegalStateException("Required field 'layout' is missing");
      }
      return new CloudPrintMultiPageConfig(this);
    }

    @Override
    public void reset() {
      this.nbPagesPerSheet = null;
      this.layout = null;
    }
  }

  private static final class CloudPrintMultiPageConfigAdapter implements Adapter<CloudPrintMultiPageConfig, Builder> {
    @Override
    public void write(Protocol protocol, CloudPrintMultiPageConfig struct) throws IOException {
      protocol.writeStructBegin("CloudPrintMultiPageConfig");
      protocol.writeFieldBegin("nbPagesPerSheet", 1, TType.I32);
      // Writes the enum's number, not its ordinal: FOUR goes out as 4, not 1.
      protocol.writeI32(struct.nbPagesPerSheet.value);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("layout", 2, TType.I32);
      protocol.writeI32(struct.layout.value);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CloudPrintMultiPageConfig read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unknown number gives null and is dropped without error. For example, a pages
              // value of 3 leaves nbPagesPerSheet unset, so build at the end throws
              // IllegalStateException unless a later field 1 supplies a valid value.
              CloudPrintNbPagesPerSheet value = CloudPrintNbPagesPerSheet.findByValue(protocol.readI32());
              if (value != null) {
                builder.nbPagesPerSheet(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.I32) {
              CloudPrintMultiPageLayout value = CloudPrintMultiPageLayout.findByValue(protocol.readI32());
              if (value != null) {
                builder.layout(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped so extra fields do not break decoding.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public CloudPrintMultiPageConfig read(Protocol protocol) throws IOException {
      // Starts from an empty builder on each call.
      return read(protocol, new Builder());
    }
  }
}
