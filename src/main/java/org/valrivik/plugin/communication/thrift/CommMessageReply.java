/*
 * Describes a reply with a required status code and a required message list, plus an optional
 * title, folder and button list, and encodes it through a Thrifty Protocol or an Android Parcel.
 * Builder enforces the two required fields both in their setters and in build(). The adapter
 * writes fields 1 to 5 in order, leaves out optional ones that are null, and hands each nested
 * struct and list element to that type's own ADAPTER. Reading collects fields into a Builder by id
 * and leaves the required checks to build().
 */
package org.valrivik.plugin.communication.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CommMessageReply implements Struct, Parcelable {
  public static final Adapter<CommMessageReply, Builder> ADAPTER = new CommMessageReplyAdapter();

  /**
   * Passed to readValue so that nested objects and list elements can be resolved when
   * unparcelling.
   */
  private static final ClassLoader CLASS_LOADER = CommMessageReply.class.getClassLoader();

  public final CommStatusCode status;
  public final String title;
  public final CommMessageFolder folder;
  /**
   * Optional. Null means no buttons field was sent, which is different from an empty list.
   */
  public final List<CommTappableText> buttons;
  /**
   * Required. The list may be empty but is never null in an instance made by build().
   */
  public final List<CommMessageDetails> messages;

  private CommMessageReply(Builder builder) {
    this.status = builder.status;
    this.title = builder.title;
    this.folder = builder.folder;
    this.buttons = builder.buttons;
    this.messages = builder.messages;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommMessageReply)) return false;
    CommMessageReply that = (CommMessageReply) other;
    // The lists are compared with List.equals, element by element, so order matters.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.folder, that.folder)
        && Objects.equals(this.buttons, that.buttons)
        && Objects.equals(this.messages, that.messages);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, title, folder, buttons, messages);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order status, title, folder, buttons, messages must match the reads in the Parcel
    // constructor.
    dest.writeValue(this.status);
    dest.writeValue(this.title);
    dest.writeValue(this.folder);
    dest.writeValue(this.buttons);
    dest.writeValue(this.messages);
  }

  public static final Creator<CommMessageReply> CREATOR = new Creator<CommMessageReply>() {
    @Override
    public CommMessageReply createFromParcel(Parcel source) {
      return new CommMessageReply(source);
    }

    @Override
    public CommMessageReply[] newArray(int size) {
      return new CommMessageReply[size];
    }
  };

  private CommMessageReply(Parcel source) {
    this.status = (CommStatusCode) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.folder = (CommMessageFolder) source.readValue(CLASS_LOADER);
    // These casts are unchecked; the list holds whatever elements the parcel contained.
    this.buttons = (List<CommTappableText>) source.readValue(CLASS_LOADER);
    this.messages = (List<CommMessageDetails>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommMessageReply> {
    private CommStatusCode status;
    private String title;
    private CommMessageFolder folder;
    private List<CommTappableText> buttons;
    private List<CommMessageDetails> messages;

    public Builder() {
    }

    /**
     * The list fields are shared with the source struct rather than copied, so changing one list
     * shows up in both.
     */
    public Builder(CommMessageReply struct) {
      this.status = struct.status;
      this.title = struct.title;
      this.folder = struct.folder;
      this.buttons = struct.buttons;
      this.messages = struct.messages;
    }

    public Builder status(CommStatusCode status) {
      if (status == null) {
        // Null is rejected immediately; only reset() can clear a status that is already set.
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder folder(CommMessageFolder folder) {
      this.folder = folder;
      return this;
    }

    /**
     * Accepts null, which means field 4 is left out when writing.
     */
    public Builder buttons(List<CommTappableText> buttons) {
      this.buttons = buttons;
      return this;
    }

    public Builder messages(List<CommMessageDetails> messages) {
      // Null is not allowed, but an empty list is, so "no messages" has to be expressed as an
      // empty list.
      if (messages == null) {
        throw new NullPointerException("Required field 'messages' cannot be null");
      }
      this.messages = messages;
      return this;
    }

    @Override
    public CommMessageReply build() {
      // status is checked before messages, so when both are missing the message names status.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      if (this.messages == null) {
        throw new IllegalStateException("Required field 'messages' is missing");
      }
      return new CommMessageReply(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.title = null;
      this.folder = null;
      this.buttons = null;
      this.messages = null;
    }
  }

  private static final class CommMessageReplyAdapter implements Adapter<CommMessageReply, Builder> {
    @Override
    public void write(Protocol protocol, CommMessageReply struct) throws IOException {
      protocol.writeStructBegin("CommMessageReply");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // status and messages are written without null checks because build() requires both.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      if (struct.title != null) {
        protocol.writeFieldBegin("title", 2, TType.STRING);
        protocol.writeString(struct.title);
        protocol.writeFieldEnd();
      }
      if (struct.folder != null) {
        protocol.writeFieldBegin("folder", 3, TType.STRUCT);
        // The folder is framed as a STRUCT field, and its body comes from
        // CommMessageFolder.ADAPTER, which writes just a start, a STOP and an end.
        CommMessageFolder.ADAPTER.write(protocol, struct.folder);
        protocol.writeFieldEnd();
      }
      if (struct.buttons != null) {
        protocol.writeFieldBegin("buttons", 4, TType.LIST);
        // The list header gives the element type and count before the elements. For two buttons,
        // it writes STRUCT and 2 followed by two struct bodies, and the reader reads exactly that
        // many elements.
        protocol.writeListBegin(TType.STRUCT, struct.buttons.size());
        for (CommTappableText item1 : struct.buttons) {
          CommTappableText.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // This field is written even when the list is empty, as a header with size 0 and no
      // elements.
      protocol.writeFieldBegin("messages", 5, TType.LIST);
      protocol.writeListBegin(TType.STRUCT, struct.messages.size());
      for (CommMessageDetails item2 : struct.messages) {
        CommMessageDetails.ADAPTER.write(protocol, item2);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommMessageReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unknown code gives null and is dropped, so status stays unset and build() then
              // throws IllegalStateException.
              CommStatusCode value = CommStatusCode.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
              CommMessageFolder value = CommMessageFolder.ADAPTER.read(protocol);
              builder.folder(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata meta3 = protocol.readListBegin();
              // The list is presized from the declared count, and exactly meta3.size elements are
              // read before readListEnd.
              List<CommTappableText> value = new ArrayList<CommTappableText>(meta3.size);
              for (int i3 = 0; i3 < meta3.size; ++i3) {
                CommTappableText item3 = CommTappableText.ADAPTER.read(protocol);
                value.add(item3);
              }
              protocol.readListEnd();
              // The builder's list is replaced, not appended to, so if field 4 repeats only the
              // last list is kept.
              builder.buttons(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.LIST) {
              ListMetadata meta4 = protocol.readListBegin();
              List<CommMessageDetails> value = new ArrayList<CommMessageDetails>(meta4.size);
              for (int i4 = 0; i4 < meta4.size; ++i4) {
                CommMessageDetails item4 = CommMessageDetails.ADAPTER.read(protocol);
                value.add(item4);
              }
              protocol.readListEnd();
              // messages() rejects null, but the freshly built list is never null; a size of 0
              // gives an empty, valid list.
              builder.messages(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped, so a newer writer's extra fields do not break this reader.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when field 1 or 5 was missing or had the wrong type, or when
      // field 1 held an unknown code.
      return builder.build();
    }

    @Override
    public CommMessageReply read(Protocol protocol) throws IOException {
      // A fresh Builder keeps values from any earlier decode out of this result.
      return read(protocol, new Builder());
    }
  }
}
