/*
 * Holds one required string id, used as the argument of several Moodle service calls, and cannot
 * change once built. It is created through Builder, decoded by ADAPTER from a Thrift protocol, or
 * restored from an Android Parcel through CREATOR, and it is written back through ADAPTER or
 * writeToParcel. Decoding fills a Builder one field at a time and finishes with build(), so a
 * stream that lacks the id is rejected.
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

public final class MoodleSimpleIdRequest implements Struct, Parcelable {
  /**
   * A codec with no state of its own, shared by write(Protocol) and by the service client's send
   * methods.
   */
  public static final Adapter<MoodleSimpleIdRequest, Builder> ADAPTER = new MoodleSimpleIdRequestAdapter();

  private static final ClassLoader CLASS_LOADER = MoodleSimpleIdRequest.class.getClassLoader();

  /**
   * Non-null whenever the object came from build().
   */
  public final String id;

  private MoodleSimpleIdRequest(Builder builder) {
    this.id = builder.id;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleSimpleIdRequest)) return false;
    MoodleSimpleIdRequest that = (MoodleSimpleIdRequest) other;
    // Equality and hashCode both depend on id alone.
    return Objects.equals(this.id, that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The only value written. The Parcel constructor reads it back with this class's loader.
    dest.writeValue(this.id);
  }

  public static final Creator<MoodleSimpleIdRequest> CREATOR = new Creator<MoodleSimpleIdRequest>() {
    @Override
    public MoodleSimpleIdRequest createFromParcel(Parcel source) {
      return new MoodleSimpleIdRequest(source);
    }

    @Override
    public MoodleSimpleIdRequest[] newArray(int size) {
      return new MoodleSimpleIdRequest[size];
    }
  };

  private MoodleSimpleIdRequest(Parcel source) {
    // Reads the single value in the order writeToParcel wrote it.
    this.id = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleSimpleIdRequest> {
    private String id;

    public Builder() {
    }

    public Builder(MoodleSimpleIdRequest struct) {
      this.id = struct.id;
    }

    public Builder id(String id) {
      // Rejects null at once, so an id that has been set can only be cleared through reset().
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    @Override
    public MoodleSimpleIdRequest build() {
      // For example, new Builder().build() throws here, and so does a decode whose stream had no
      // usable field 1.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      return new MoodleSimpleIdRequest(this);
    }

    @Override
    public void reset() {
      // Clears the id so that the builder can be reused for another object.
      this.id = null;
    }
  }

  private static final class MoodleSimpleIdRequestAdapter implements Adapter<MoodleSimpleIdRequest, Builder> {
    @Override
    public void write(Protocol protocol, MoodleSimpleIdRequest struct) throws IOException {
      protocol.writeStructBegin("MoodleSimpleIdRequest");
      // Written as field 1 of type STRING. The reader below accepts only that pairing.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleSimpleIdRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Fields with other ids are skipped. A field 1 of the wrong type is skipped as well, which
        // leaves id unset and makes build() fail.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              // If the stream repeats field 1, the last value wins.
              builder.id(value);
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
      return builder.build();
    }

    @Override
    public MoodleSimpleIdRequest read(Protocol protocol) throws IOException {
      // Uses a fresh builder so that no earlier values carry over into the result.
      return read(protocol, new Builder());
    }
  }
}
