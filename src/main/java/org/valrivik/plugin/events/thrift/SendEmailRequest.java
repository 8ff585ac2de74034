/*
 * Holds the one required email address sent with sendStarredItemsByEmail and moves it across a
 * Thrift protocol or an Android Parcel. Builder enforces the address both when it is set and when
 * build() runs. The adapter writes it as field 1 of type STRING. It reads by filling a new
 * Builder, so decoded input is held to the same rule. The Parcel form holds just the address,
 * written and read as one value.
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

public final class SendEmailRequest implements Struct, Parcelable {
  /**
   * Codec behind write(); callers decode a request from a Protocol through it.
   */
  public static final Adapter<SendEmailRequest, Builder> ADAPTER = new SendEmailRequestAdapter();

  /**
   * Needed by Parcel.readValue when the request is rebuilt from a Parcel.
   */
  private static final ClassLoader CLASS_LOADER = SendEmailRequest.class.getClassLoader();

  public final String emailAddress;

  private SendEmailRequest(Builder builder) {
    this.emailAddress = builder.emailAddress;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SendEmailRequest)) return false;
    SendEmailRequest that = (SendEmailRequest) other;
    // Equality compares the address as an exact string, so differences in case count; hashCode
    // hashes the same field.
    return Objects.equals(this.emailAddress, that.emailAddress);
  }

  @Override
  public int hashCode() {
    return Objects.hash(emailAddress);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // One tagged value is written; the Parcel constructor reads it back as a String at the same
    // position.
    dest.writeValue(this.emailAddress);
  }

  public static final Creator<SendEmailRequest> CREATOR = new Creator<SendEmailRequest>() {
    @Override
    public SendEmailRequest createFromParcel(Parcel source) {
      return new SendEmailRequest(source);
    }

    @Override
    public SendEmailRequest[] newArray(int size) {
      return new SendEmailRequest[size];
    }
  };

  private SendEmailRequest(Parcel source) {
    this.emailAddress = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SendEmailRequest> {
    private String emailAddress;

    public Builder() {
    }

    public Builder(SendEmailRequest struct) {
      // Copies the address so an existing request can be altered and rebuilt.
      this.emailAddress = struct.emailAddress;
    }

    public Builder emailAddress(String emailAddress) {
      // Throws NullPointerException at once so the faulty call is easy to locate.
      if (emailAddress == null) {
        throw new NullPointerException("Required field 'emailAddress' cannot be null");
      }
      this.emailAddress = emailAddress;
      return this;
    }

    @Override
    public SendEmailRequest build() {
      // Covers an address that was never supplied, such as after reset() or when field 1 was
      // absent from the input.
      if (this.emailAddress == null) {
        throw new IllegalStateException("Required field 'emailAddress' is missing");
      }
      return new SendEmailRequest(this);
    }

    @Override
    public void reset() {
      // Clears the only field, leaving the builder unable to build until an address is set.
      this.emailAddress = null;
    }
  }

  private static final class SendEmailRequestAdapter implements Adapter<SendEmailRequest, Builder> {
    @Override
    public void write(Protocol protocol, SendEmailRequest struct) throws IOException {
      protocol.writeStructBegin("SendEmailRequest");
      // The address is always written as field 1, since build() ensured it is present.
      protocol.writeFieldBegin("emailAddress", 1, TType.STRING);
      protocol.writeString(struct.emailAddress);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SendEmailRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 whose wire type is not STRING is skipped, so build() later fails for the
            // missing address.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.emailAddress(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Other field ids are skipped whole, which keeps the reader aligned with the stream.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A struct with only STOP ends here and throws "Required field 'emailAddress' is missing".
      return builder.build();
    }

    @Override
    public SendEmailRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
