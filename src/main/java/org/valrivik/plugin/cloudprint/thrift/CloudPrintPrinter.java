/*
 * Holds an immutable printer record of two required strings, an id and a name, that can travel as
 * a Thrift struct or as an Android Parcel. Values are made through Builder, which rejects null in
 * each setter and checks in build that both fields were set. The nested adapter writes id as field
 * 1 and name as field 2, and reads them back in any order while skipping unknown or mistyped
 * fields. It then calls build, so a message lacking either field fails with IllegalStateException.
 */
package org.valrivik.plugin.cloudprint.thrift;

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

public final class CloudPrintPrinter implements Struct, Parcelable {
  /**
   * The one shared serializer; write below and any reader of printers go through this adapter,
   * which keeps no state of its own.
   */
  public static final Adapter<CloudPrintPrinter, Builder> ADAPTER = new CloudPrintPrinterAdapter();

  /**
   * Passed to Parcel.readValue so the values read back are resolved with this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = CloudPrintPrinter.class.getClassLoader();

  public final String id;
  public final String name;

  /**
   * Only Builder.build calls this, and only after it has checked that both fields are non-null.
   */
  private CloudPrintPrinter(Builder builder) {
    this.id = builder.id;
    this.name = builder.name;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CloudPrintPrinter)) return false;
    CloudPrintPrinter that = (CloudPrintPrinter) other;
    // Objects.equals compares the strings by content and treats two nulls as equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order matters: the Parcel constructor reads id first and then name, so both methods must
    // list the fields the same way.
    dest.writeValue(this.id);
    dest.writeValue(this.name);
  }

  public static final Creator<CloudPrintPrinter> CREATOR = new Creator<CloudPrintPrinter>() {
    @Override
    public CloudPrintPrinter createFromParcel(Parcel source) {
      return new CloudPrintPrinter(source);
    }

    @Override
    public CloudPrintPrinter[] newArray(int size) {
      return new CloudPrintPrinter[size];
    }
  };

  /**
   * Restores the fields in the order writeToParcel wrote them; this path skips the Builder's null
   * checks.
   */
  private CloudPrintPrinter(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.name = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CloudPrintPrinter> {
    private String id;
    private String name;

    public Builder() {
    }

    /**
     * Copies an existing record so a caller can change one field and build a new record from it.
     */
    public Builder(CloudPrintPrinter struct) {
      this.id = struct.id;
      this.name = struct.name;
    }

    /**
     * Fails at once on null instead of waiting for build; name below follows the same rule.
     */
    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Required field 'name' cannot be null");
      }
      this.name = name;
      return this;
    }

    @Override
    public CloudPrintPrinter build() {
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.name == null) {
        throw new IllegalStateException("Required field 'name' is missing");
      }
      return new CloudPrintPrinter(this);
    }

    @Override
    public void reset() {
      this.id = null;
      this.name = null;
    }
  }

  private static final class CloudPrintPrinterAdapter implements Adapter<CloudPrintPrinter, Builder> {
    @Override
    public void write(Protocol protocol, CloudPrintPrinter struct) throws IOException {
      // Field ids 1 and 2 are the wire identity of id and name; read matches on these numbers, not
      // on the names.
      protocol.writeStructBegin("CloudPrintPrinter");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("name", 2, TType.STRING);
      protocol.writeString(struct.name);
      protocol.writeFieldEnd();
      // The stop marker ends the field list, and the read loop exits only when it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CloudPrintPrinter read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 with a type other than string is skipped, so id stays unset and build then
            // fails.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.id(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.name(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so a message carrying extra fields still parses.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if either required field never arrived.
      return builder.build();
    }

    @Override
    public CloudPrintPrinter read(Protocol protocol) throws IOException {
      // A fresh Builder for each read keeps one read's partial values from leaking into the next.
      return read(protocol, new Builder());
    }
  }
}
