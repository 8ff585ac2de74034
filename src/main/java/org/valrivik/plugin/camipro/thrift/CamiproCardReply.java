/*
 * Holds a Thrift reply that pairs a required status enum (field 1, I32) with an optional list of
 * cards (field 2, a LIST of STRUCT). status must be set before build. cards may stay null, in
 * which case field 2 is left out of the encoding entirely. Writing and reading each list element
 * goes through the card struct's own ADAPTER, so every card is encoded as a complete nested
 * struct. Parcel support writes status then cards, and reads them back in the same order.
 */
package org.valrivik.plugin.camipro.thrift;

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
import java.util.List;
import java.util.Objects;

public final class CamiproCardReply implements Struct, Parcelable {
  public static final Adapter<CamiproCardReply, Builder> ADAPTER = new CamiproCardReplyAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproCardReply.class.getClassLoader();

  public final CamiproStatus status;
  /**
   * This is null when field 2 was absent. Null and an empty list are treated differently: null
   * omits the field, while an empty list writes a list header of size 0 and reads back as an empty
   * ArrayList. The two are also unequal under equals.
   */
  public final List<CamiproCard> cards;

  private CamiproCardReply(Builder builder) {
    this.status = builder.status;
    this.cards = builder.cards;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproCardReply)) return false;
    CamiproCardReply that = (CamiproCardReply) other;
    // The lists are compared element by element through each card's equals, so order matters.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.cards, that.cards);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, cards);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.status);
    // The order here, status before cards, must match the reads in the Parcel constructor.
    dest.writeValue(this.cards);
  }

  public static final Creator<CamiproCardReply> CREATOR = new Creator<CamiproCardReply>() {
    @Override
    public CamiproCardReply createFromParcel(Parcel source) {
      return new CamiproCardReply(source);
    }

    @Override
    public CamiproCardReply[] newArray(int size) {
      return new CamiproCardReply[size];
    }
  };

  private CamiproCardReply(Parcel source) {
    this.status = (CamiproStatus) source.readValue(CLASS_LOADER);
    // This is an unchecked cast that relies on writeToParcel having stored a list in this
    // position.
    this.cards = (List<CamiproCard>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproCardReply> {
    private CamiproStatus status;
    private List<CamiproCard> cards;

    public Builder() {
    }

    public Builder(CamiproCardReply struct) {
      this.status = struct.status;
      this.cards = struct.cards;
    }

    public Builder status(CamiproStatus status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder cards(List<CamiproCard> cards) {
      // Unlike status, null is accepted here, because cards is optional.
      this.cards = cards;
      return this;
    }

    @Override
    public CamiproCardReply build() {
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      // Only status is required, so a reply with no cards still builds.
      return new CamiproCardReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.cards = null;
    }
  }

  private static final class CamiproCardReplyAdapter implements Adapter<CamiproCardReply, Builder> {
    @Override
    public void write(Protocol protocol, CamiproCardReply struct) throws IOException {
      protocol.writeStructBegin("CamiproCardReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // When cards is null, field 2 is left out of the encoding entirely.
      if (struct.cards != null) {
        protocol.writeFieldBegin("cards", 2, TType.LIST);
        // The element type and count are written before the items, which lets a reader size its
        // list and know when to stop.
        protocol.writeListBegin(TType.STRUCT, struct.cards.size());
        for (CamiproCard item1 : struct.cards) {
          // Each card is written as a full nested struct with its own stop marker.
          CamiproCard.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproCardReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              CamiproStatus value = CamiproStatus.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              // The initial capacity comes from the size the sender declared.
              List<CamiproCard> value = new ArrayList<CamiproCard>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                // Each card is decoded by the nested codec. A card missing id or blocked throws
                // there, which aborts reading the whole reply.
                CamiproCard item2 = CamiproCard.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              // A repeated field 2 replaces the earlier list; it does not append to it.
              builder.cards(value);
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
      // This throws IllegalStateException when status was absent or held an unknown enum number.
      return builder.build();
    }

    @Override
    public CamiproCardReply read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
