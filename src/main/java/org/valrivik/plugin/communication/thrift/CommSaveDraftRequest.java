/*
 * Holds a request to save a draft: a required message id, optional language, title and body
 * strings, a set of addressees, an ordered list of attachment ids and three optional flags.
 * Builder collects the values, and build enforces the message id. The private constructor keeps
 * the builder's references, so a built instance shares its collections with the builder. ADAPTER
 * maps the fields to Thrift ids 1 to 9, while writeToParcel and the Parcel constructor use one
 * fixed order for the Android form; null marks an absent value in both.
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
import com.microsoft.thrifty.protocol.SetMetadata;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CommSaveDraftRequest implements Struct, Parcelable {
  public static final Adapter<CommSaveDraftRequest, Builder> ADAPTER = new CommSaveDraftRequestAdapter();

  /**
   * Passed to every Parcel.readValue so the values written by writeToParcel are resolved with this
   * class's loader.
   */
  private static final ClassLoader CLASS_LOADER = CommSaveDraftRequest.class.getClassLoader();

  public final String messageId;
  public final String language;
  public final String title;
  public final String body;
  /**
   * A set, so order is not kept and duplicates collapse; attachmentIds, a list, keeps both order
   * and repeats.
   */
  public final Set<String> addressees;
  public final List<String> attachmentIds;
  /**
   * Boxed, so null can mean the flag was not given; the adapter then leaves the field out, which
   * differs from writing false.
   */
  public final Boolean sendMessage;
  public final Boolean deleteDraft;
  public final Boolean closedDraft;

  private CommSaveDraftRequest(Builder builder) {
    this.messageId = builder.messageId;
    this.language = builder.language;
    this.title = builder.title;
    this.body = builder.body;
    // Collections are kept by reference, so later changes to a set or list handed to the builder
    // show through in this instance.
    this.addressees = builder.addressees;
    this.attachmentIds = builder.attachmentIds;
    this.sendMessage = builder.sendMessage;
    this.deleteDraft = builder.deleteDraft;
    this.closedDraft = builder.closedDraft;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommSaveDraftRequest)) return false;
    CommSaveDraftRequest that = (CommSaveDraftRequest) other;
    // Compares all nine fields with null-safe equality; addressees compare as sets, where order is
    // ignored, and attachmentIds compare as lists, where order counts.
    return Objects.equals(this.messageId, that.messageId)
        && Objects.equals(this.language, that.language)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.body, that.body)
        && Objects.equals(this.addressees, that.addressees)
        && Objects.equals(this.attachmentIds, that.attachmentIds)
        && Objects.equals(this.sendMessage, that.sendMessage)
        && Objects.equals(this.deleteDraft, that.deleteDraft)
        && Objects.equals(this.closedDraft, that.closedDraft);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messageId, language, title, body, addressees, attachmentIds, sendMessage, deleteDraft, closedDraft);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order is the Parcel layout; the Parcel constructor reads the same nine values in the
    // same order, and a change to one needs the same change to the other.
    dest.writeValue(this.messageId);
    dest.writeValue(this.language);
    dest.writeValue(this.title);
    dest.writeValue(this.body);
    // The set is copied into an ArrayList for writing and rebuilt as a HashSet on read, so the
    // restored field is a HashSet whatever Set type was given; null stays null.
    dest.writeValue(this.addressees == null ? null : new ArrayList<>(this.addressees));
    dest.writeValue(this.attachmentIds);
    dest.writeValue(this.sendMessage);
    dest.writeValue(this.deleteDraft);
    dest.writeValue(this.closedDraft);
  }

  public static final Creator<CommSaveDraftRequest> CREATOR = new Creator<CommSaveDraftRequest>() {
    @Override
    public CommSaveDraftRequest createFromParcel(Parcel source) {
      return new CommSaveDraftRequest(source);
    }

    @Override
    public CommSaveDraftRequest[] newArray(int size) {
      return new CommSaveDraftRequest[size];
    }
  };

  @SuppressWarnings("unchecked")
  private CommSaveDraftRequest(Parcel source) {
    // Each cast assumes the value at this position came from writeToParcel; a value of another
    // type throws ClassCastException here.
    this.messageId = (String) source.readValue(CLASS_LOADER);
    this.language = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.body = (String) source.readValue(CLASS_LOADER);
    List<String> addresseesList = (List<String>) source.readValue(CLASS_LOADER);
    this.addressees = addresseesList == null ? null : new HashSet<>(addresseesList);
    this.attachmentIds = (List<String>) source.readValue(CLASS_LOADER);
    this.sendMessage = (Boolean) source.readValue(CLASS_LOADER);
    this.deleteDraft = (Boolean) source.readValue(CLASS_LOADER);
    this.closedDraft = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommSaveDraftRequest> {
    private String messageId;
    private String language;
    private String title;
    private String body;
    private Set<String> addressees;
    private List<String> attachmentIds;
    private Boolean sendMessage;
    private Boolean deleteDraft;
    private Boolean closedDraft;

    public Builder() {
    }

    /**
     * Takes the struct's references as they are, so the new builder shares the same addressees set
     * and attachment list as the original.
     */
    public Builder(CommSaveDraftRequest struct) {
      this.messageId = struct.messageId;
      this.language = struct.language;
      this.title = struct.title;
      this.body = struct.body;
      this.addressees = struct.addressees;
      this.attachmentIds = struct.attachmentIds;
      this.sendMessage = struct.sendMessage;
      this.deleteDraft = struct.deleteDraft;
      this.closedDraft = struct.closedDraft;
    }

    /**
     * The only setter that rejects null, since messageId is the one required field; reset is the
     * way to clear it.
     */
    public Builder messageId(String messageId) {
      if (messageId == null) {
        throw new NullPointerException("Required field 'messageId' cannot be null");
      }
      this.messageId = messageId;
      return this;
    }

    public Builder language(String language) {
      this.language = language;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder body(String body) {
      this.body = body;
      return this;
    }

    public Builder addressees(Set<String> addressees) {
      this.addressees = addressees;
      return this;
    }

    public Builder attachmentIds(List<String> attachmentIds) {
      this.attachmentIds = attachmentIds;
      return this;
    }

    public Builder sendMessage(Boolean sendMessage) {
      this.sendMessage = sendMessage;
      return this;
    }

    public Builder deleteDraft(Boolean deleteDraft) {
      this.deleteDraft = deleteDraft;
      return this;
    }

    public Builder closedDraft(Boolean closedDraft) {
      this.closedDraft = closedDraft;
      return this;
    }

    @Override
    public CommSaveDraftRequest build() {
      // A builder that never had messageId set, or was reset, fails here, so every built instance
      // has a non-null messageId.
      if (this.messageId == null) {
        throw new IllegalStateException("Required field 'messageId' is missing");
      }
      return new CommSaveDraftRequest(this);
    }

    /**
     * Returns all nine fields to null; build then fails until messageId is set again.
     */
    @Override
    public void reset() {
      this.messageId = null;
      this.language = null;
      this.title = null;
      this.body = null;
      this.addressees = null;
      this.attachmentIds = null;
      this.sendMessage = null;
      this.deleteDraft = null;
      this.closedDraft = null;
    }
  }

  private static final class CommSaveDraftRequestAdapter implements Adapter<CommSaveDraftRequest, Builder> {
    @Override
    public void write(Protocol protocol, CommSaveDraftRequest struct) throws IOException {
      protocol.writeStructBegin("CommSaveDraftRequest");
      // Written without a null check, relying on build to guarantee a message id.
      protocol.writeFieldBegin("messageId", 1, TType.STRING);
      protocol.writeString(struct.messageId);
      protocol.writeFieldEnd();
      // Each optional field is written only when non-null, so a reader sees the field as missing
      // rather than empty.
      if (struct.language != null) {
        protocol.writeFieldBegin("language", 2, TType.STRING);
        protocol.writeString(struct.language);
        protocol.writeFieldEnd();
      }
      if (struct.title != null) {
        protocol.writeFieldBegin("title", 3, TType.STRING);
        protocol.writeString(struct.title);
        protocol.writeFieldEnd();
      }
      if (struct.body != null) {
        protocol.writeFieldBegin("body", 4, TType.STRING);
        protocol.writeString(struct.body);
        protocol.writeFieldEnd();
      }
      if (struct.addressees != null) {
        protocol.writeFieldBegin("addressees", 5, TType.SET);
        // The set header carries the element type and count, and the loop writes exactly that many
        // strings in the set's own iteration order.
        protocol.writeSetBegin(TType.STRING, struct.addressees.size());
        for (String item1 : struct.addressees) {
          protocol.writeString(item1);
        }
        protocol.writeSetEnd();
        protocol.writeFieldEnd();
      }
      if (struct.attachmentIds != null) {
        protocol.writeFieldBegin("attachmentIds", 6, TType.LIST);
        protocol.writeListBegin(TType.STRING, struct.attachmentIds.size());
        for (String item2 : struct.attachmentIds) {
          protocol.writeString(item2);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.sendMessage != null) {
        protocol.writeFieldBegin("sendMessage", 7, TType.BOOL);
        protocol.writeBool(struct.sendMessage);
        protocol.writeFieldEnd();
      }
      if (struct.deleteDraft != null) {
        protocol.writeFieldBegin("deleteDraft", 8, TType.BOOL);
        protocol.writeBool(struct.deleteDraft);
        protocol.writeFieldEnd();
      }
      if (struct.closedDraft != null) {
        protocol.writeFieldBegin("closedDraft", 9, TType.BOOL);
        protocol.writeBool(struct.closedDraft);
        protocol.writeFieldEnd();
      }
      // Ends the field list; the read loop stops when it meets this marker.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommSaveDraftRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        // Fields may arrive in any order and are dispatched by id; a repeated id overwrites the
        // value stored earlier in the builder.
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A matching id with the wrong wire type is skipped rather than read, leaving the
            // builder value unchanged; for id 1 on a fresh builder this makes build fail.
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.messageId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.language(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.body(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.SET) {
              SetMetadata meta3 = protocol.readSetBegin();
              // Sized from the declared count, but duplicate strings collapse, so three entries
              // with two alike give a set of two.
              Set<String> value = new HashSet<String>(meta3.size);
              for (int i3 = 0; i3 < meta3.size; ++i3) {
                String item3 = protocol.readString();
                value.add(item3);
              }
              protocol.readSetEnd();
              builder.addressees(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.LIST) {
              ListMetadata meta4 = protocol.readListBegin();
              // Unlike the set above, the list keeps every element in wire order, duplicates
              // included.
              List<String> value = new ArrayList<String>(meta4.size);
              for (int i4 = 0; i4 < meta4.size; ++i4) {
                String item4 = protocol.readString();
                value.add(item4);
              }
              protocol.readListEnd();
              builder.attachmentIds(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.BOOL) {
              // The primitive result is boxed, so a field that is present always gives a non-null
              // flag.
              Boolean value = protocol.readBool();
              builder.sendMessage(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.deleteDraft(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.closedDraft(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Ids outside 1 to 9 match no field and are skipped by type, so payloads carrying extra
          // fields still decode.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Reached only after the stop marker; throws IllegalStateException if no well-typed field 1
      // was read and the builder held no message id beforehand.
      return builder.build();
    }

    @Override
    public CommSaveDraftRequest read(Protocol protocol) throws IOException {
      // Starts from an empty builder; a caller of the two-argument read can pass a filled one,
      // whose values stand for any fields the stream leaves out.
      return read(protocol, new Builder());
    }
  }
}
