/*
 * Carries one required string, fileUrl, as a request that can be written to or read from a Thrift
 * protocol and passed through an Android Parcel. The Builder rejects null at the setter, and
 * build() rejects a builder whose setter was never called, so every instance made through the
 * builder holds a non-null fileUrl. The adapter's write depends on that rule. The value is never
 * checked to be a URL here; any non-null string passes.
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

public final class MoodlePrintFileRequest2 implements Struct, Parcelable {
  /**
   * One shared adapter used for every Thrift write and read of this request.
   */
  public static final Adapter<MoodlePrintFileRequest2, Builder> ADAPTER = new MoodlePrintFileRequest2Adapter();

  /**
   * Given to Parcel.readValue when fileUrl is read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodlePrintFileRequest2.class.getClassLoader();

  public final String fileUrl;

  private MoodlePrintFileRequest2(Builder builder) {
    this.fileUrl = builder.fileUrl;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodlePrintFileRequest2)) return false;
    MoodlePrintFileRequest2 that = (MoodlePrintFileRequest2) other;
    // Requests are equal exactly when their fileUrl strings are equal.
    return Objects.equals(this.fileUrl, that.fileUrl);
  }

  @Override
  public int hashCode() {
    // Hashes the single field that equals compares.
    return Objects.hash(fileUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The single value written here is the one the Parcel constructor reads.
    dest.writeValue(this.fileUrl);
  }

  public static final Creator<MoodlePrintFileRequest2> CREATOR = new Creator<MoodlePrintFileRequest2>() {
    @Override
    public MoodlePrintFileRequest2 createFromParcel(Parcel source) {
      return new MoodlePrintFileRequest2(source);
    }

    @Override
    public MoodlePrintFileRequest2[] newArray(int size) {
      return new MoodlePrintFileRequest2[size];
    }
  };

  private MoodlePrintFileRequest2(Parcel source) {
    this.fileUrl = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodlePrintFileRequest2> {
    private String fileUrl;

    public Builder() {
    }

    /**
     * Copies the fileUrl of an existing request so a caller can build a changed copy.
     */
    public Builder(MoodlePrintFileRequest2 struct) {
      this.fileUrl = struct.fileUrl;
    }

    public Builder fileUrl(String fileUrl) {
      // Refusing null here separates a bad argument, reported as NullPointerException, from a
      // never-set field, reported by build() as IllegalStateException.
      if (fileUrl == null) {
        throw new NullPointerException("Required field 'fileUrl' cannot be null");
      }
      this.fileUrl = fileUrl;
      return this;
    }

    @Override
    public MoodlePrintFileRequest2 build() {
      // This guarantees fileUrl is non-null for the writer, which emits field 1 without a check.
      if (this.fileUrl == null) {
        throw new IllegalStateException("Required field 'fileUrl' is missing");
      }
      return new MoodlePrintFileRequest2(this);
    }

    @Override
    public void reset() {
      // Clears the field so the builder starts empty again.
      this.fileUrl = null;
    }
  }

  private static final class MoodlePrintFileRequest2Adapter implements Adapter<MoodlePrintFileRequest2, Builder> {
    @Override
    public void write(Protocol protocol, MoodlePrintFileRequest2 struct) throws IOException {
      protocol.writeStructBegin("MoodlePrintFileRequest2");
      // fileUrl is always written as field 1 of type STRING, matching the only case the reader
      // accepts.
      protocol.writeFieldBegin("fileUrl", 1, TType.STRING);
      protocol.writeString(struct.fileUrl);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePrintFileRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        // Headers are read until the stop marker. A second field 1 replaces the first value.
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              // Only a string-typed field 1 reaches the setter; any other type is skipped below.
              builder.fileUrl(value);
            } else {
              // Skipping the mistyped field keeps the stream aligned but leaves fileUrl unset, so
              // build() will fail unless a valid field 1 follows.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped by type so extra fields do not break parsing.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A stream that ends without a string field 1 makes build() throw IllegalStateException
      // here.
      return builder.build();
    }

    @Override
    public MoodlePrintFileRequest2 read(Protocol protocol) throws IOException {
      // A fresh builder ensures fileUrl must come from the stream itself.
      return read(protocol, new Builder());
    }
  }
}
