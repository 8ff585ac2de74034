/*
 * Holds one optional Boolean flag that has three states, true, false or unset, and moves it
 * through a Thrifty Protocol or an Android Parcel. Builder has no required fields, so build()
 * always succeeds, even when nothing was set. The adapter writes field 1 as a bool only when the
 * flag is set and reads it back by id, so an unset flag comes back as null after a round trip.
 */
package org.valrivik.plugin.communication.thrift;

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

public final class CommMessageDetails implements Struct, Parcelable {
  public static final Adapter<CommMessageDetails, Builder> ADAPTER = new CommMessageDetailsAdapter();

  private static final ClassLoader CLASS_LOADER = CommMessageDetails.class.getClassLoader();

  /**
   * The type is boxed so that null can mean the flag was not sent, which is different from false.
   */
  public final Boolean collapsed;

  private CommMessageDetails(Builder builder) {
    this.collapsed = builder.collapsed;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommMessageDetails)) return false;
    CommMessageDetails that = (CommMessageDetails) other;
    // Null, true and false are three distinct values here; an unset flag does not equal false.
    return Objects.equals(this.collapsed, that.collapsed);
  }

  @Override
  public int hashCode() {
    return Objects.hash(collapsed);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue accepts null, so an unset flag comes back through a Parcel as null.
    dest.writeValue(this.collapsed);
  }

  public static final Creator<CommMessageDetails> CREATOR = new Creator<CommMessageDetails>() {
    @Override
    public CommMessageDetails createFromParcel(Parcel source) {
      return new CommMessageDetails(source);
    }

    @Override
    public CommMessageDetails[] newArray(int size) {
      return new CommMessageDetails[size];
    }
  };

  private CommMessageDetails(Parcel source) {
    this.collapsed = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommMessageDetails> {
    private Boolean collapsed;

    public Builder() {
    }

    public Builder(CommMessageDetails struct) {
      this.collapsed = struct.collapsed;
    }

    /**
     * Accepts null, which resets the flag to unset.
     */
    public Builder collapsed(Boolean collapsed) {
      this.collapsed = collapsed;
      return this;
    }

    @Override
    public CommMessageDetails build() {
      // Nothing is required, so this never throws.
      return new CommMessageDetails(this);
    }

    @Override
    public void reset() {
      this.collapsed = null;
    }
  }

  private static final class CommMessageDetailsAdapter implements Adapter<CommMessageDetails, Builder> {
    @Override
    public void write(Protocol protocol, CommMessageDetails struct) throws IOException {
      protocol.writeStructBegin("CommMessageDetails");
      // Leaving out the field when it is null keeps an unset flag from being sent as false, and
      // avoids unboxing null in writeBool.
      if (struct.collapsed != null) {
        protocol.writeFieldBegin("collapsed", 1, TType.BOOL);
        protocol.writeBool(struct.collapsed);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommMessageDetails read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.BOOL) {
              // The primitive result is boxed, so once field 1 is present the decoded flag is
              // never null.
              Boolean value = protocol.readBool();
              builder.collapsed(value);
            } else {
              // A field 1 with a type other than bool is skipped and the flag stays as it was in
              // the builder.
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
      // Missing data never causes a throw here, since there are no required fields.
      return builder.build();
    }

    @Override
    public CommMessageDetails read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
