/*
 * Holds a Thrift request that names a card by its required string cardId, sent as field 1 with
 * type STRING. The Builder refuses null and will not build without a cardId, so every instance
 * carries one. The adapter writes the field between struct markers and a stop marker. Its read
 * loop copies field 1 into the Builder, skips anything else, and calls build once the stop marker
 * is reached. Parcel support writes and reads the single value in the same order.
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

public final class CamiproBlockRequest implements Struct, Parcelable {
  public static final Adapter<CamiproBlockRequest, Builder> ADAPTER = new CamiproBlockRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproBlockRequest.class.getClassLoader();

  /**
   * This is never null in a built instance, because both the setter and build reject null.
   */
  public final String cardId;

  private CamiproBlockRequest(Builder builder) {
    this.cardId = builder.cardId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproBlockRequest)) return false;
    CamiproBlockRequest that = (CamiproBlockRequest) other;
    // Strings are compared by content, so two requests for "abc" are equal.
    return Objects.equals(this.cardId, that.cardId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(cardId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The single value written here is read back in the same position by the Parcel constructor.
    dest.writeValue(this.cardId);
  }

  public static final Creator<CamiproBlockRequest> CREATOR = new Creator<CamiproBlockRequest>() {
    @Override
    public CamiproBlockRequest createFromParcel(Parcel source) {
      return new CamiproBlockRequest(source);
    }

    @Override
    public CamiproBlockRequest[] newArray(int size) {
      return new CamiproBlockRequest[size];
    }
  };

  private CamiproBlockRequest(Parcel source) {
    // The cast assumes the parcel was produced by writeToParcel above.
    this.cardId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CamiproBlockRequest> {
    private String cardId;

    public Builder() {
    }

    public Builder(CamiproBlockRequest struct) {
      this.cardId = struct.cardId;
    }

    public Builder cardId(String cardId) {
      // Null is refused immediately, so the required-field check in build only sees a value that
      // was never set.
      if (cardId == null) {
        throw new NullPointerException("Required field 'cardId' cannot be null");
      }
      this.cardId = cardId;
      return this;
    }

    @Override
    public CamiproBlockRequest build() {
      // This triggers when decoding meets a stop marker before any STRING field 1.
      if (this.cardId == null) {
        throw new IllegalStateException("Required field 'cardId' is missing");
      }
      return new CamiproBlockRequest(this);
    }

    @Override
    public void reset() {
      this.cardId = null;
    }
  }

  private static final class CamiproBlockRequestAdapter implements Adapter<CamiproBlockRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproBlockRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproBlockRequest");
      protocol.writeFieldBegin("cardId", 1, TType.STRING);
      // The field is always written, because a built instance cannot lack cardId.
      protocol.writeString(struct.cardId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockRequest read(Protocol protocol, Builder builder) throws IOException {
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
              // The setter overwrites, so if field 1 appears twice on the wire, the last cardId
              // read wins.
              builder.cardId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped by wire type, which keeps decoding aligned with the
            // next field header.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // This throws IllegalStateException when cardId was absent from the stream.
      return builder.build();
    }

    @Override
    public CamiproBlockRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
