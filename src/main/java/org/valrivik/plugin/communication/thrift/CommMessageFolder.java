/*
 * Represents a folder struct that currently has no fields, encoded through a Thrifty Protocol or
 * an Android Parcel. It is written as a struct start, a STOP marker and a struct end. The reader
 * discards any fields it finds before STOP and then builds an empty instance. Because there is no
 * state, equality and hashing treat all instances as the same.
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

public final class CommMessageFolder implements Struct, Parcelable {
  public static final Adapter<CommMessageFolder, Builder> ADAPTER = new CommMessageFolderAdapter();

  private static final ClassLoader CLASS_LOADER = CommMessageFolder.class.getClassLoader();


  private CommMessageFolder(Builder builder) {
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommMessageFolder)) return false;
    // The only check is the class; with no fields, every pair of instances is equal.
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash() with no arguments returns 1, so every instance has hash 1, in line with
    // equals.
    return Objects.hash();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes nothing; the Parcel constructor correspondingly reads nothing, so the two stay in step.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Creator<CommMessageFolder> CREATOR = new Creator<CommMessageFolder>() {
    @Override
    public CommMessageFolder createFromParcel(Parcel source) {
      return new CommMessageFolder(source);
    }

    @Override
    public CommMessageFolder[] newArray(int size) {
      return new CommMessageFolder[size];
    }
  };

  private CommMessageFolder(Parcel source) {
  }

  public static final class Builder implements StructBuilder<CommMessageFolder> {

    public Builder() {
    }

    public Builder(CommMessageFolder struct) {
    }

    @Override
    public CommMessageFolder build() {
      return new CommMessageFolder(this);
    }

    @Override
    public void reset() {
    }
  }

  private static final class CommMessageFolderAdapter implements Adapter<CommMessageFolder, Builder> {
    @Override
    public void write(Protocol protocol, CommMessageFolder struct) throws IOException {
      protocol.writeStructBegin("CommMessageFolder");
      // Even an empty struct must emit STOP so that the reader's field loop ends.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommMessageFolder read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Every field lands in default and is skipped whatever its id or type, which keeps the
        // stream aligned for the enclosing struct.
        switch (field.fieldId) {
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // build() has nothing to validate, so the result is always an empty folder.
      return builder.build();
    }

    @Override
    public CommMessageFolder read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
