/*
 * Wraps a single optional string id so it can be sent over Thrift or passed through an Android
 * Parcel. Nothing here is required: the setter accepts null and build() has no checks, so an empty
 * builder yields a request whose id is null. When id is null the writer emits only the stop
 * marker, and reading that back gives id null again, so the absent state survives a round trip.
 */
package org.valrivik.plugin.moodle.thrift;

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

public final class MoodleOptionalIdRequest implements Struct, Parcelable {
  /**
   * One shared adapter that converts every instance to and from a Thrift protocol.
   */
  public static final Adapter<MoodleOptionalIdRequest, Builder> ADAPTER = new MoodleOptionalIdRequestAdapter();

  /**
   * Passed to Parcel.readValue when the id is read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodleOptionalIdRequest.class.getClassLoader();

  public final String id;

  private MoodleOptionalIdRequest(Builder builder) {
    this.id = builder.id;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleOptionalIdRequest)) return false;
    MoodleOptionalIdRequest that = (MoodleOptionalIdRequest) other;
    // Two requests with null ids are equal, because Objects.equals treats two nulls as equal.
    return Objects.equals(this.id, that.id);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps id in an array, so a null id still hashes without error.
    return Objects.hash(id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The id is written as a single value, possibly null, which the Parcel constructor reads back.
    dest.writeValue(this.id);
  }

  public static final Creator<MoodleOptionalIdRequest> CREATOR = new Creator<MoodleOptionalIdRequest>() {
    @Override
    public MoodleOptionalIdRequest createFromParcel(Parcel source) {
      return new MoodleOptionalIdRequest(source);
    }

    @Override
    public MoodleOptionalIdRequest[] newArray(int size) {
      return new MoodleOptionalIdRequest[size];
    }
  };

  private MoodleOptionalIdRequest(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleOptionalIdRequest> {
    private String id;

    public Builder() {
    }

    public Builder(MoodleOptionalIdRequest struct) {
      this.id = struct.id;
    }

    /**
     * Accepts null as well, which clears a previously set id.
     */
    public Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public MoodleOptionalIdRequest build() {
      // build() never throws because no field is required.
      return new MoodleOptionalIdRequest(this);
    }

    @Override
    public void reset() {
      this.id = null;
    }
  }

  private static final class MoodleOptionalIdRequestAdapter implements Adapter<MoodleOptionalIdRequest, Builder> {
    @Override
    public void write(Protocol protocol, MoodleOptionalIdRequest struct) throws IOException {
      protocol.writeStructBegin("MoodleOptionalIdRequest");
      // A null id leaves field 1 out entirely, so an empty request is only a struct start, a stop
      // marker and a struct end.
      if (struct.id != null) {
        protocol.writeFieldBegin("id", 1, TType.STRING);
        protocol.writeString(struct.id);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleOptionalIdRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads field headers until the stop marker; for an empty request the first header is
      // already the stop marker.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              // A repeated field 1 leaves the last value read.
              builder.id(value);
            } else {
              // A field 1 with a non-string type is skipped, so the id keeps whatever the builder
              // already held.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Other ids are skipped by type so the stream stays aligned.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // With no required fields, the result is returned even when the stream carried no id.
      return builder.build();
    }

    @Override
    public MoodleOptionalIdRequest read(Protocol protocol) throws IOException {
      // Starts from an empty builder, so a missing field yields a null id rather than a leftover
      // value.
      return read(protocol, new Builder());
    }
  }
}
