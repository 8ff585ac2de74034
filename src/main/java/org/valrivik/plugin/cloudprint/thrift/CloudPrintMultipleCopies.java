/*
 * Carries a copy count, which is required, and an optional collate flag, converting them between
 * Thrift fields and Android Parcels. Builder enforces the count when it is set and again in build.
 * The adapter writes the count as I32 id 1 and the flag as BOOL id 2, the flag only when present,
 * and reads both back into a Builder before calling build. writeToParcel and the Parcel
 * constructor pass the two values in the same order.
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

public final class CloudPrintMultipleCopies implements Struct, Parcelable {
  public static final Adapter<CloudPrintMultipleCopies, Builder> ADAPTER = new CloudPrintMultipleCopiesAdapter();

  private static final ClassLoader CLASS_LOADER = CloudPrintMultipleCopies.class.getClassLoader();

  /**
   * Any int is accepted with no range check: zero or negative counts pass build and are written as
   * given.
   */
  public final Integer numberOfCopies;
  /**
   * Null means the flag was not set, and it is then left out of the Thrift output.
   */
  public final Boolean collate;

  private CloudPrintMultipleCopies(Builder builder) {
    this.numberOfCopies = builder.numberOfCopies;
    this.collate = builder.collate;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CloudPrintMultipleCopies)) return false;
    CloudPrintMultipleCopies that = (CloudPrintMultipleCopies) other;
    // Null and set values are distinct, so a collate of null does not equal a collate of false.
    return Objects.equals(this.numberOfCopies, that.numberOfCopies)
        && Objects.equals(this.collate, that.collate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(numberOfCopies, collate);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written as boxed values so a null collate survives the Parcel round trip; the order must
    // match the Parcel constructor.
    dest.writeValue(this.numberOfCopies);
    dest.writeValue(this.collate);
  }

  public static final Creator<CloudPrintMultipleCopies> CREATOR = new Creator<CloudPrintMultipleCopies>() {
    @Override
    public CloudPrintMultipleCopies createFromParcel(Parcel source) {
      return new CloudPrintMultipleCopies(source);
    }

    @Override
    public CloudPrintMultipleCopies[] newArray(int size) {
      return new CloudPrintMultipleCopies[size];
    }
  };

  private CloudPrintMultipleCopies(Parcel source) {
    this.numberOfCopies = (Integer) source.readValue(CLASS_LOADER);
    this.collate = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CloudPrintMultipleCopies> {
    private Integer numberOfCopies;
    private Boolean collate;

    public Builder() {
    }

    public Builder(CloudPrintMultipleCopies struct) {
      this.numberOfCopies = struct.numberOfCopies;
      this.collate = struct.collate;
    }

    /**
     * Null is rejected here; build separately catches a count that was never set.
     */
    public Builder numberOfCopies(Integer numberOfCopies) {
      if (numberOfCopies == null) {
        throw new NullPointerException("Required field 'numberOfCopies' cannot be null");
      }
      this.numberOfCopies = numberOfCopies;
      return this;
    }

    public Builder collate(Boolean collate) {
      this.collate = collate;
      return this;
    }

    @Override
    public CloudPrintMultipleCopies build() {
      // Only the count is required, so a builder given just numberOfCopies(1) builds with collate
      // null.
      if (this.numberOfCopies == null) {
        throw new IllegalStateException("Required field 'numberOfCopies' is missing");
      }
      return new CloudPrintMultipleCopies(this);
    }

    @Override
    public void reset() {
      this.numberOfCopies = null;
      this.collate = null;
    }
  }

  private static final class CloudPrintMultipleCopiesAdapter implements Adapter<CloudPrintMultipleCopies, Builder> {
    @Override
    public void write(Protocol protocol, CloudPrintMultipleCopies struct) throws IOException {
      protocol.writeStructBegin("CloudPrintMultipleCopies");
      protocol.writeFieldBegin("numberOfCopies", 1, TType.I32);
      // Auto-unboxes the count, relying on build having rejected null.
      protocol.writeI32(struct.numberOfCopies);
      protocol.writeFieldEnd();
      if (struct.collate != null) {
        protocol.writeFieldBegin("collate", 2, TType.BOOL);
        protocol.writeBool(struct.collate);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CloudPrintMultipleCopies read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // The readI32 result is boxed before the setter, so the setter's null check cannot
              // fire on this path.
              Integer value = protocol.readI32();
              builder.numberOfCopies(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.collate(value);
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
      // Fails with IllegalStateException when field 1 was absent or arrived with a type other than
      // I32.
      return builder.build();
    }

    @Override
    public CloudPrintMultipleCopies read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
