/*
 * Describes a page span with optional start and end numbers and converts it between Thrift fields
 * and Android Parcels. Neither field is required, so build always succeeds. The adapter writes
 * each number only when it is non-null, and reading fills a Builder field by field before calling
 * build. writeToParcel and the Parcel constructor pass the two values in the same order.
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

public final class CloudPrintPageRange implements Struct, Parcelable {
  public static final Adapter<CloudPrintPageRange, Builder> ADAPTER = new CloudPrintPageRangeAdapter();

  private static final ClassLoader CLASS_LOADER = CloudPrintPageRange.class.getClassLoader();

  /**
   * No relation between the two ends is enforced: pageFrom 5 with pageTo 2, or either end null, is
   * stored as given.
   */
  public final Integer pageFrom;
  public final Integer pageTo;

  private CloudPrintPageRange(Builder builder) {
    this.pageFrom = builder.pageFrom;
    this.pageTo = builder.pageTo;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CloudPrintPageRange)) return false;
    CloudPrintPageRange that = (CloudPrintPageRange) other;
    // Two ranges with both ends null are equal to each other.
    return Objects.equals(this.pageFrom, that.pageFrom)
        && Objects.equals(this.pageTo, that.pageTo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pageFrom, pageTo);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Boxed writes keep nulls through the Parcel; the order must match the Parcel constructor.
    dest.writeValue(this.pageFrom);
    dest.writeValue(this.pageTo);
  }

  public static final Creator<CloudPrintPageRange> CREATOR = new Creator<CloudPrintPageRange>() {
    @Override
    public CloudPrintPageRange createFromParcel(Parcel source) {
      return new CloudPrintPageRange(source);
    }

    @Override
    public CloudPrintPageRange[] newArray(int size) {
      return new CloudPrintPageRange[size];
    }
  };

  private CloudPrintPageRange(Parcel source) {
    this.pageFrom = (Integer) source.readValue(CLASS_LOADER);
    this.pageTo = (Integer) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CloudPrintPageRange> {
    private Integer pageFrom;
    private Integer pageTo;

    public Builder() {
    }

    public Builder(CloudPrintPageRange struct) {
      this.pageFrom = struct.pageFrom;
      this.pageTo = struct.pageTo;
    }

    /**
     * Null is allowed here and clears the value.
     */
    public Builder pageFrom(Integer pageFrom) {
      this.pageFrom = pageFrom;
      return this;
    }

    public Builder pageTo(Integer pageTo) {
      this.pageTo = pageTo;
      return this;
    }

    @Override
    public CloudPrintPageRange build() {
      // Nothing is checked, so an empty builder yields a range with both ends null.
      return new CloudPrintPageRange(this);
    }

    @Override
    public void reset() {
      this.pageFrom = null;
      this.pageTo = null;
    }
  }

  private static final class CloudPrintPageRangeAdapter implements Adapter<CloudPrintPageRange, Builder> {
    @Override
    public void write(Protocol protocol, CloudPrintPageRange struct) throws IOException {
      protocol.writeStructBegin("CloudPrintPageRange");
      // An absent end is left off the wire, so reading it back leaves that end null; a range with
      // only pageFrom 3 round-trips as 3 and null.
      if (struct.pageFrom != null) {
        protocol.writeFieldBegin("pageFrom", 1, TType.I32);
        protocol.writeI32(struct.pageFrom);
        protocol.writeFieldEnd();
      }
      if (struct.pageTo != null) {
        protocol.writeFieldBegin("pageTo", 2, TType.I32);
        protocol.writeI32(struct.pageTo);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CloudPrintPageRange read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              Integer value = protocol.readI32();
              builder.pageFrom(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.I32) {
              Integer value = protocol.readI32();
              builder.pageTo(value);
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
    public CloudPrintPageRange read(Protocol protocol) throws IOException {
      // Starts from an empty builder so no values carry over from earlier reads.
      return read(protocol, new Builder());
    }
  }
}
