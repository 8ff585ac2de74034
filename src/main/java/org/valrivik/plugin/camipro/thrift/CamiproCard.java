/*
 * Represents a card as a Thrift struct with two required fields: a string id as field 1 and a
 * Boolean blocked flag as field 2. It also serves as the element type of card lists in other
 * replies. The Builder checks both fields for null on set and again at build, so a built card
 * always has both. The adapter writes both fields in id order and reads them back through the
 * Builder, skipping unknown or mistyped fields. Parcel support writes id then blocked, and reads
 * them back in that same order.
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

public final class CamiproCard implements Struct, Parcelable {
  public static final Adapter<CamiproCard, Builder> ADAPTER = new CamiproCardAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproCard.class.getClassLoader();

  public final String id;
  /**
   * This is boxed so the Builder can tell "not yet set" (null) apart from false. In a built card
   * it is never null.
   */
  public final Boolean blocked;

  private CamiproCard(Builder builder) {
    this.id = builder.id;
    this.blocked = builder.blocked;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproCard)) return false;
    CamiproCard that = (CamiproCard) other;
    // Both fields must match. A blocked and an unblocked card with the same id are not equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.blocked, that.blocked);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, blocked);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.id);
    // id is written before blocked, and the Parcel constructor must read them in this same order.
    dest.writeValue(this.blocked);
  }

  public static final Creator<CamiproCard> CREATOR = new Creator<CamiproCard>() {
    @Override
    public CamiproCard createFromParcel(Parcel source) {
      return new CamiproCard(source);
    }

    @Override
    public CamiproCard[] newArray(int size) {
      return new CamiproCard[size];
    }
  };

  private CamiproCard(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    // This reads back the second value written by writeToParcel.
    this.blocked = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproCard> {
    private String id;
    private Boolean blocked;

    public Builder() {
    }

    public Builder(CamiproCard struct) {
      this.id = struct.id;
      this.blocked = struct.blocked;
    }

    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder blocked(Boolean blocked) {
      // Null is refused so that unset stays distinguishable only inside the Builder.
      if (blocked == null) {
        throw new NullPointerException("Required field 'blocked' cannot be null");
      }
      this.blocked = blocked;
      return this;
    }

    @Override
    public CamiproCard build() {
      // id is checked first, so a Builder missing both fields reports id.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.blocked == null) {
        throw new IllegalStateException("Required field 'blocked' is missing");
      }
      return new CamiproCard(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.blocked = null;
    }
  }

  private static final class CamiproCardAdapter implements Adapter<CamiproCard, Builder> {
    @Override
    public void write(Protocol protocol, CamiproCard struct) throws IOException {
      protocol.writeStructBegin("CamiproCard");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("blocked", 2, TType.BOOL);
      // This unboxes blocked, which build guarantees is non-null.
      protocol.writeBool(struct.blocked);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproCard read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              // The setter overwrites, so a repeated field 1 keeps the last id read.
              builder.id(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.BOOL) {
              // The primitive from readBool is boxed to feed the Boolean setter.
              Boolean value = protocol.readBool();
              builder.blocked(value);
            } else {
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
      // This throws IllegalStateException unless both field 1 and field 2 arrived with the right
      // wire types.
      return builder.build();
    }

    @Override
    public CamiproCard read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
