/*
 * An empty Thrift struct with no fields that can travel both through a Thrifty protocol and
 * through an Android Parcel. Writing emits only a struct header, a stop marker and a struct end,
 * and reading skips whatever fields arrive before building. Because nothing is stored, every
 * instance is equal to every other, shares one hash code, and the Builder carries no state.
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

public final class CommTappableText implements Struct, Parcelable {
  public static final Adapter<CommTappableText, Builder> ADAPTER = new CommTappableTextAdapter();

  private static final ClassLoader CLASS_LOADER = CommTappableText.class.getClassLoader();


  private CommTappableText(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommTappableText)) return false;
    // Any two instances are equal because there are no fields to compare; the identity check above
    // only shortcuts the common case.
    return true;
  }

  @Override
  public int hashCode() {
    // With no arguments Objects.hash hashes an empty array, so every instance returns 1, which
    // agrees with equals treating all instances as equal.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Nothing is written here and the Parcel constructor reads nothing, so the two stay in step;
   * adding a field means changing both in the same order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  /**
   * Android uses this to rebuild instances from a Parcel; newArray only allocates an array of
   * nulls of the requested size.
   */
  public static final Creator<CommTappableText> CREATOR = new Creator<CommTappableText>() {
    @Override
    public CommTappableText createFromParcel(Parcel source) {
      return new CommTappableText(source);
    }

    @Override
    public CommTappableText[] newArray(int size) {
      return new CommTappableText[size];
    }
  };

  private CommTappableText(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommTappableText> {

    public Builder() {
    }

    public Builder(CommTappableText struct) {
    }

    @Override
    public CommTappableText build() {
      return new CommTappableText(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommTappableTextAdapter implements Adapter<CommTappableText, Builder> {
    @Override
    public void write(Protocol protocol, CommTappableText struct) throws IOException {
      protocol.writeStructBegin("CommTappableText");
      // The stop marker follows the struct header directly, so the encoded form is an empty
      // struct.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommTappableText read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // With no known field ids, each incoming field is skipped by its type, so input carrying
        // extra fields still decodes to an empty instance.
        switch (field.fieldId) {
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build cannot fail here, because the builder has no required fields.
      return builder.build();
    }

    @Override
    public CommTappableText read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
