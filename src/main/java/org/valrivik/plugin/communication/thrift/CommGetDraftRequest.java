/*
 * Request naming one message by its required messageId. It moves to and from a Thrift Protocol
 * through ADAPTER and an Android Parcel through writeToParcel and CREATOR. The id goes out as
 * string field 1, and Builder checks for it when it is set and again at build. A struct read
 * without a usable id therefore fails.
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

public final class CommGetDraftRequest implements Struct, Parcelable {
  public static final Adapter<CommGetDraftRequest, Builder> ADAPTER = new CommGetDraftRequestAdapter();

  private static final ClassLoader CLASS_LOADER = CommGetDraftRequest.class.getClassLoader();

  /**
   * Non-null in every instance made by Builder.build.
   */
  public final String messageId;

  private CommGetDraftRequest(Builder builder) {
    this.messageId = builder.messageId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommGetDraftRequest)) return false;
    CommGetDraftRequest that = (CommGetDraftRequest) other;
    // Two requests are equal exactly when their ids are equal, and hashCode also uses only the id,
    // so the two stay consistent.
    return Objects.equals(this.messageId, that.messageId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messageId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The only value in the Parcel; the Parcel constructor reads it back with readValue and a cast
    // to String.
    dest.writeValue(this.messageId);
  }

  public static final Creator<CommGetDraftRequest> CREATOR = new Creator<CommGetDraftRequest>() {
    @Override
    public CommGetDraftRequest createFromParcel(Parcel source) {
      return new CommGetDraftRequest(source);
    }

    @Override
    public CommGetDraftRequest[] newArray(int size) {
      return new CommGetDraftRequest[size];
    }
  };

  private CommGetDraftRequest(Parcel source) {
    this.messageId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommGetDraftRequest> {
    private String messageId;

    public Builder() {
    }

    public Builder(CommGetDraftRequest struct) {
      this.messageId = struct.messageId;
    }

    /**
     * A null id throws NullPointerException here, before build is reached.
     */
    public Builder messageId(String messageId) {
      if (messageId == null) {
        throw new NullPointerException("Required field 'messageId' cannot be null");
      }
      this.messageId = messageId;
      return this;
    }

    @Override
    public CommGetDraftRequest build() {
      // Catches a new or reset Builder whose id was never set.
      if (this.messageId == null) {
        throw new IllegalStateException("Required field 'messageId' is missing");
      }
      return new CommGetDraftRequest(this);
    }

    @Override
    public void reset() {
      this.messageId = null;
    }
  }

  private static final class CommGetDraftRequestAdapter implements Adapter<CommGetDraftRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommGetDraftRequest struct) throws IOException {
      protocol.writeStructBegin("CommGetDraftRequest");
      protocol.writeFieldBegin("messageId", 1, TType.STRING);
      // No null check here, since build guarantees a value.
      protocol.writeString(struct.messageId);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommGetDraftRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // Field 1 is taken only when it is typed as a string. With any other type it is
            // skipped, and the missing id then makes build throw.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.messageId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Unknown field ids are skipped by their declared type, so extra fields from the sender
          // do not stop the read.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // For example, a struct holding only a stop marker reaches build with no id and throws
      // IllegalStateException.
      return builder.build();
    }

    @Override
    public CommGetDraftRequest read(Protocol protocol) throws IOException {
      // Uses a new empty Builder for each read, so no value carries over between reads.
      return read(protocol, new Builder());
    }
  }
}
