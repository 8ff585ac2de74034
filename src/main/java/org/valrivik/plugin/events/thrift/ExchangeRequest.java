/*
 * Wraps the one required exchange token string taken by exchangeContacts and carries it across a
 * Thrift protocol or an Android Parcel. Builder rejects a missing token both at the setter and at
 * build(). The adapter writes the token as field 1 of type STRING and decodes by feeding a fresh
 * Builder, so a decoded request passes the same check. The Parcel form holds just that one value.
 */
package org.valrivik.plugin.events.thrift;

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

public final class ExchangeRequest implements Struct, Parcelable {
  /**
   * Single codec used by write(), and also the entry point for decoding a request from a Protocol.
   */
  public static final Adapter<ExchangeRequest, Builder> ADAPTER = new ExchangeRequestAdapter();

  /**
   * Class loader handed to Parcel.readValue when rebuilding from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = ExchangeRequest.class.getClassLoader();

  public final String exchangeToken;

  private ExchangeRequest(Builder builder) {
    this.exchangeToken = builder.exchangeToken;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ExchangeRequest)) return false;
    ExchangeRequest that = (ExchangeRequest) other;
    // Two requests are equal exactly when their tokens are equal; hashCode hashes the same single
    // field to match.
    return Objects.equals(this.exchangeToken, that.exchangeToken);
  }

  @Override
  public int hashCode() {
    return Objects.hash(exchangeToken);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads this one value back, so any added field must be written and
    // read in the same order.
    dest.writeValue(this.exchangeToken);
  }

  public static final Creator<ExchangeRequest> CREATOR = new Creator<ExchangeRequest>() {
    @Override
    public ExchangeRequest createFromParcel(Parcel source) {
      return new ExchangeRequest(source);
    }

    @Override
    public ExchangeRequest[] newArray(int size) {
      return new ExchangeRequest[size];
    }
  };

  private ExchangeRequest(Parcel source) {
    this.exchangeToken = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<ExchangeRequest> {
    private String exchangeToken;

    public Builder() {
    }

    public Builder(ExchangeRequest struct) {
      // Copies the token so a modified request can be built from an existing one.
      this.exchangeToken = struct.exchangeToken;
    }

    public Builder exchangeToken(String exchangeToken) {
      // Fails fast with NullPointerException; build() separately catches a token that was never
      // set.
      if (exchangeToken == null) {
        throw new NullPointerException("Required field 'exchangeToken' cannot be null");
      }
      this.exchangeToken = exchangeToken;
      return this;
    }

    @Override
    public ExchangeRequest build() {
      if (this.exchangeToken == null) {
        throw new IllegalStateException("Required field 'exchangeToken' is missing");
      }
      return new ExchangeRequest(this);
    }

    @Override
    public void reset() {
      // After reset() the builder cannot build until a token is set again.
      this.exchangeToken = null;
    }
  }

  private static final class ExchangeRequestAdapter implements Adapter<ExchangeRequest, Builder> {
    @Override
    public void write(Protocol protocol, ExchangeRequest struct) throws IOException {
      protocol.writeStructBegin("ExchangeRequest");
      protocol.writeFieldBegin("exchangeToken", 1, TType.STRING);
      protocol.writeString(struct.exchangeToken);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public ExchangeRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 of another wire type is skipped, not converted, so the token stays unset
            // and build() fails with IllegalStateException.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.exchangeToken(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Fields with ids other than 1 are consumed and ignored, keeping the read position in
            // step with the stream.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // An empty struct that holds only STOP reaches here with no token and throws.
      return builder.build();
    }

    @Override
    public ExchangeRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
