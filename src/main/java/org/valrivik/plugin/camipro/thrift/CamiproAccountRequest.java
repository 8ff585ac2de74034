/*
 * Defines an empty Thrift request struct for accounts. It can be encoded through the Thrifty
 * protocol via ADAPTER and passed between Android components as a Parcelable. Because it carries
 * no fields, writing emits only a struct start, a field stop and a struct end. Reading skips every
 * field it meets and then builds a fresh instance. All instances compare equal, share one hash
 * code, and write and read nothing when parceled.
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

public final class CamiproAccountRequest implements Struct, Parcelable {
  /**
   * Shared stateless codec. write delegates to it, and callers decode with ADAPTER.read.
   */
  public static final Adapter<CamiproAccountRequest, Builder> ADAPTER = new CamiproAccountRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CamiproAccountRequest.class.getClassLoader();


  private CamiproAccountRequest(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CamiproAccountRequest)) return false;
    // With no fields to compare, any two instances of this type are equal.
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash with no arguments hashes an empty array, so every instance returns 1.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CamiproAccountRequest> CREATOR = new Creator<CamiproAccountRequest>() {
    @Override
    public CamiproAccountRequest createFromParcel(Parcel source) {
      return new CamiproAccountRequest(source);
    }

    @Override
    public CamiproAccountRequest[] newArray(int size) {
      return new CamiproAccountRequest[size];
    }
  };

  private CamiproAccountRequest(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CamiproAccountRequest> {

    public Builder() {
    }

    public Builder(CamiproAccountRequest struct) {
    }

    @Override
    public CamiproAccountRequest build() {
      return new CamiproAccountRequest(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CamiproAccountRequestAdapter implements Adapter<CamiproAccountRequest, Builder> {
    @Override
    public void write(Protocol protocol, CamiproAccountRequest struct) throws IOException {
      protocol.writeStructBegin("CamiproAccountRequest");
      // The stop marker alone ends the struct, so the encoding holds no field entries.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproAccountRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          default:
            // Every field is unknown to this struct. Skipping it by its wire type leaves the
            // stream at the next field header, so extra fields sent by a peer are ignored rather
            // than failing the read.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // The builder holds no state, so this always succeeds once the stop marker is reached.
      return builder.build();
    }

    @Override
    public CamiproAccountRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
