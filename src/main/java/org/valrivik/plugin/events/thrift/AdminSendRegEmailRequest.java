/*
 * Carries one required string, templateId, and converts it to and from Thrift binary form and an
 * Android Parcel. Construction goes through Builder, which refuses null on set and refuses a
 * missing value on build, or through CREATOR for Parcel input. ADAPTER writes field 1 as a STRING
 * and a stop marker, and reads a field stream back by filling a Builder and calling build(), so
 * any decoded instance has a non-null templateId.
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

public final class AdminSendRegEmailRequest implements Struct, Parcelable {
  /**
   * Shared codec; write(Protocol) calls it, and read(Protocol) is the entry point for decoding.
   */
  public static final Adapter<AdminSendRegEmailRequest, Builder> ADAPTER = new AdminSendRegEmailRequestAdapter();

  /**
   * Given to Parcel.readValue when this struct is rebuilt from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = AdminSendRegEmailRequest.class.getClassLoader();

  public final String templateId;

  private AdminSendRegEmailRequest(Builder builder) {
    this.templateId = builder.templateId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof AdminSendRegEmailRequest)) return false;
    AdminSendRegEmailRequest that = (AdminSendRegEmailRequest) other;
    // Compares by templateId alone, matching hashCode below.
    return Objects.equals(this.templateId, that.templateId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(templateId);
  }

  @Override
  public int describeContents() {
    // Zero: the Parcel form holds a plain string and no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue tags the value with its type, which lets readValue in the Parcel constructor hand
    // back a String to cast.
    dest.writeValue(this.templateId);
  }

  public static final Creator<AdminSendRegEmailRequest> CREATOR = new Creator<AdminSendRegEmailRequest>() {
    @Override
    public AdminSendRegEmailRequest createFromParcel(Parcel source) {
      return new AdminSendRegEmailRequest(source);
    }

    @Override
    public AdminSendRegEmailRequest[] newArray(int size) {
      return new AdminSendRegEmailRequest[size];
    }
  };

  private AdminSendRegEmailRequest(Parcel source) {
    this.templateId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<AdminSendRegEmailRequest> {
    private String templateId;

    public Builder() {
    }

    /**
     * Starts from an existing request so one field can be changed and a new instance built.
     */
    public Builder(AdminSendRegEmailRequest struct) {
      this.templateId = struct.templateId;
    }

    public Builder templateId(String templateId) {
      // Rejecting null here means build() only fails when templateId was never set.
      if (templateId == null) {
        throw new NullPointerException("Required field 'templateId' cannot be null");
      }
      this.templateId = templateId;
      return this;
    }

    @Override
    public AdminSendRegEmailRequest build() {
      if (this.templateId == null) {
        throw new IllegalStateException("Required field 'templateId' is missing");
      }
      return new AdminSendRegEmailRequest(this);
    }

    @Override
    public void reset() {
      // Clears the builder so it can be reused for another decode.
      this.templateId = null;
    }
  }

  private static final class AdminSendRegEmailRequestAdapter implements Adapter<AdminSendRegEmailRequest, Builder> {
    @Override
    public void write(Protocol protocol, AdminSendRegEmailRequest struct) throws IOException {
      protocol.writeStructBegin("AdminSendRegEmailRequest");
      protocol.writeFieldBegin("templateId", 1, TType.STRING);
      // Safe to call without a null check because build() refuses a missing templateId.
      protocol.writeString(struct.templateId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public AdminSendRegEmailRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops over fields until STOP; a stream holding field 1 as STRING "a" and then STOP yields
      // templateId "a".
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 with a non-STRING type is skipped, leaving templateId unset so build()
            // throws.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.templateId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Ids other than 1 are skipped whole, whatever their type.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Each field is closed before the next is begun, which the protocol needs to keep its
        // position.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if no STRING field 1 was read.
      return builder.build();
    }

    @Override
    public AdminSendRegEmailRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
