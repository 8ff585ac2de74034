/*
 * Draft contents returned with a required status: optional title, body, attachment list, addressee
 * set, sender, addressee search directory id and variant, and language. ADAPTER maps it to and
 * from a Thrift Protocol with field ids 1 to 9, and nested items go through CommAttachment.ADAPTER
 * and CommIdentifiableEntry.ADAPTER. The Parcel form writes the nine values in declaration order
 * and reads them back in that order. It turns the set into a list on the way out and back into a
 * HashSet on the way in. Only status is checked, so any other field may be null.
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

public final class CommGetDraftReply implements Struct, Parcelable {
  public static final Adapter<CommGetDraftReply, Builder> ADAPTER = new CommGetDraftReplyAdapter();

  private static final ClassLoader CLASS_LOADER = CommGetDraftReply.class.getClassLoader();

  /**
   * Builder.build throws if this is unset, so every instance it creates has a status.
   */
  public final CommStatusCode status;
  public final String title;
  public final String body;
  /**
   * Kept in wire order. Null means the field was absent, which differs from an empty list.
   */
  public final List<CommAttachment> attachments;
  /**
   * When read from the wire or a Parcel this is a HashSet. Entries equal under
   * CommIdentifiableEntry.equals collapse into one, and order is not kept.
   */
  public final Set<CommIdentifiableEntry> addressees;
  public final String sender;
  public final String addresseeSearchDirectoryId;
  public final String addresseeSearchDirectoryVariant;
  public final String language;

  /**
   * The collections are not copied: the instance holds the same List and Set objects that were
   * given to the Builder.
   */
  private CommGetDraftReply(Builder builder) {
    this.status = builder.status;
    this.title = builder.title;
    this.body = builder.body;
    this.attachments = builder.attachments;
    this.addressees = builder.addressees;
    this.sender = builder.sender;
    this.addresseeSearchDirectoryId = builder.addresseeSearchDirectoryId;
    this.addresseeSearchDirectoryVariant = builder.addresseeSearchDirectoryVariant;
    this.language = builder.language;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommGetDraftReply)) return false;
    CommGetDraftReply that = (CommGetDraftReply) other;
    // Compares all nine fields. Lists compare by content and order and sets by content, so two
    // replies built from equal data are equal.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.body, that.body)
        && Objects.equals(this.attachments, that.attachments)
        && Objects.equals(this.addressees, that.addressees)
        && Objects.equals(this.sender, that.sender)
        && Objects.equals(this.addresseeSearchDirectoryId, that.addresseeSearchDirectoryId)
        && Objects.equals(this.addresseeSearchDirectoryVariant, that.addresseeSearchDirectoryVariant)
        && Objects.equals(this.language, that.language);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, title, body, attachments, addressees, sender, addresseeSearchDirectoryId, addresseeSearchDirectoryVariant, language);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.status);
    dest.writeValue(this.title);
    dest.writeValue(this.body);
    dest.writeValue(this.attachments);
    // The set is written as an ArrayList so it travels in List form; for example, a set of two
    // addressees becomes a two-item list. Null stays null.
    dest.writeValue(this.addressees == null ? null : new ArrayList<>(this.addressees));
    dest.writeValue(this.sender);
    dest.writeValue(this.addresseeSearchDirectoryId);
    dest.writeValue(this.addresseeSearchDirectoryVariant);
    dest.writeValue(this.language);
  }

  public static final Creator<CommGetDraftReply> CREATOR = new Creator<CommGetDraftReply>() {
    @Override
    public CommGetDraftReply createFromParcel(Parcel source) {
      return new CommGetDraftReply(source);
    }

    @Override
    public CommGetDraftReply[] newArray(int size) {
      return new CommGetDraftReply[size];
    }
  };

  /**
   * The unchecked casts rely on writeToParcel having written each value in this order and with
   * this type. Reading out of order would cast the wrong value.
   */
  @SuppressWarnings("unchecked")
  private CommGetDraftReply(Parcel source) {
    this.status = (CommStatusCode) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.body = (String) source.readValue(CLASS_LOADER);
    this.attachments = (List<CommAttachment>) source.readValue(CLASS_LOADER);
    List<CommIdentifiableEntry> addresseesList = (List<CommIdentifiableEntry>) source.readValue(CLASS_LOADER);
    // The set is rebuilt from the list, so after a Parcel round trip the field is a HashSet,
    // whatever Set type was written.
    this.addressees = addresseesList == null ? null : new HashSet<>(addresseesList);
    this.sender = (String) source.readValue(CLASS_LOADER);
    this.addresseeSearchDirectoryId = (String) source.readValue(CLASS_LOADER);
    this.addresseeSearchDirectoryVariant = (String) source.readValue(CLASS_LOADER);
    this.language = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<CommGetDraftReply> {
    private CommStatusCode status;
    private String title;
    private String body;
    private List<CommAttachment> attachments;
    private Set<CommIdentifiableEntry> addressees;
    private String sender;
    private String addresseeSearchDirectoryId;
    private String addresseeSearchDirectoryVariant;
    private String language;

    public Builder() {
    }

    /**
     * Copies the field references of an existing reply, sharing its list and set, so the copy can
     * be changed and built into a new reply.
     */
    public Builder(CommGetDraftReply struct) {
      this.status = struct.status;
      this.title = struct.title;
      this.body = struct.body;
      this.attachments = struct.attachments;
      this.addressees = struct.addressees;
      this.sender = struct.sender;
      this.addresseeSearchDirectoryId = struct.addresseeSearchDirectoryId;
      this.addresseeSearchDirectoryVariant = struct.addresseeSearchDirectoryVariant;
      this.language = struct.language;
    }

    public Builder status(CommStatusCode status) {
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    /**
     * Unlike status, the optional setters accept null, which clears the field and leaves it out of
     * the Thrift output.
     */
    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder body(String body) {
      this.body = body;
      return this;
    }

    public Builder attachments(List<CommAttachment> attachments) {
      this.attachments = attachments;
      return this;
    }

    public Builder addressees(Set<CommIdentifiableEntry> addressees) {
      this.addressees = addressees;
      return this;
    }

    public Builder sender(String sender) {
      this.sender = sender;
      return this;
    }

    public Builder addresseeSearchDirectoryId(String addresseeSearchDirectoryId) {
      this.addresseeSearchDirectoryId = addresseeSearchDirectoryId;
      return this;
    }

    public Builder addresseeSearchDirectoryVariant(String addresseeSearchDirectoryVariant) {
      this.addresseeSearchDirectoryVariant = addresseeSearchDirectoryVariant;
      return this;
    }

    public Builder language(String language) {
      this.language = language;
      return this;
    }

    @Override
    public CommGetDraftReply build() {
      // Status is the only check, so a builder holding just a status builds a valid reply.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new CommGetDraftReply(this);
    }

    /**
     * Clears every field, so build after reset throws until status is set again.
     */
    @Override
    public void reset() {
      this.status = null;
      this.title = null;
      this.body = null;
      this.attachments = null;
      this.addressees = null;
      this.sender = null;
      this.addresseeSearchDirectoryId = null;
      this.addresseeSearchDirectoryVariant = null;
      this.language = null;
    }
  }

  private static final class CommGetDraftReplyAdapter implements Adapter<CommGetDraftReply, Builder> {
    @Override
    public void write(Protocol protocol, CommGetDraftReply struct) throws IOException {
      protocol.writeStructBegin("CommGetDraftReply");
      // Status always goes first, as its numeric value. The fields below appear only when
      // non-null.
      protocol.writeFieldBegin("status", 1, TType.I32);
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // Null optional fields are omitted entirely; for example, a reply with only status and title
      // writes field 1, field 2 and the stop marker.
      if (struct.title != null) {
        protocol.writeFieldBegin("title", 2, TType.STRING);
        protocol.writeString(struct.title);
        protocol.writeFieldEnd();
      }
      if (struct.body != null) {
        protocol.writeFieldBegin("body", 3, TType.STRING);
        protocol.writeString(struct.body);
        protocol.writeFieldEnd();
      }
      if (struct.attachments != null) {
        protocol.writeFieldBegin("attachments", 4, TType.LIST);
        // The header gives the element type STRUCT and the list size, so the reader knows how many
        // to decode; for example, a size of 3 is followed by three encoded attachments.
        protocol.writeListBegin(TType.STRUCT, struct.attachments.size());
        for (CommAttachment item1 : struct.attachments) {
          CommAttachment.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.addressees != null) {
        protocol.writeFieldBegin("addressees", 5, TType.SET);
        // Same layout as the list, but tagged SET. Elements go out in the set's iteration order,
        // with the set's size as the count.
        protocol.writeSetBegin(TType.STRUCT, struct.addressees.size());
        for (CommIdentifiableEntry item2 : struct.addressees) {
          CommIdentifiableEntry.ADAPTER.write(protocol, item2);
        }
        protocol.writeSetEnd();
        protocol.writeFieldEnd();
      }
      if (struct.sender != null) {
        protocol.writeFieldBegin("sender", 6, TType.STRING);
        protocol.writeString(struct.sender);
        protocol.writeFieldEnd();
      }
      if (struct.addresseeSearchDirectoryId != null) {
        protocol.writeFieldBegin("addresseeSearchDirectoryId", 7, TType.STRING);
        protocol.writeString(struct.addresseeSearchDirectoryId);
        protocol.writeFieldEnd();
      }
      if (struct.addresseeSearchDirectoryVariant != null) {
        protocol.writeFieldBegin("addresseeSearchDirectoryVariant", 8, TType.STRING);
        protocol.writeString(struct.addresseeSearchDirectoryVariant);
        protocol.writeFieldEnd();
      }
      if (struct.language != null) {
        protocol.writeFieldBegin("language", 9, TType.STRING);
        protocol.writeString(struct.language);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommGetDraftReply read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Fields are matched by id in any order. A known id arriving with an unexpected type, and
        // any unknown id, is skipped by its declared type so the rest still parses.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unknown numeric status maps to null and is ignored. Status stays unset, so
              // build throws IllegalStateException unless a later field 1 carries a known code.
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
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.body(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata meta3 = protocol.readListBegin();
              // Capacity comes from the count in the list header. Each element is then decoded in
              // turn by CommAttachment.ADAPTER, which throws if an attachment lacks its id or
              // name.
              List<CommAttachment> value = new ArrayList<CommAttachment>(meta3.size);
              for (int i3 = 0; i3 < meta3.size; ++i3) {
                CommAttachment item3 = CommAttachment.ADAPTER.read(protocol);
                value.add(item3);
              }
              protocol.readListEnd();
              builder.attachments(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.SET) {
              SetMetadata meta4 = protocol.readSetBegin();
              // Elements go into a HashSet, so two equal addressees in the stream end up as one
              // entry.
              Set<CommIdentifiableEntry> value = new HashSet<CommIdentifiableEntry>(meta4.size);
              for (int i4 = 0; i4 < meta4.size; ++i4) {
                CommIdentifiableEntry item4 = CommIdentifiableEntry.ADAPTER.read(protocol);
                value.add(item4);
              }
              protocol.readSetEnd();
              builder.addressees(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.sender(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.addresseeSearchDirectoryId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.addresseeSearchDirectoryVariant(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.language(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Any field id outside 1 to 9 lands here and is skipped.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A field id that repeats in the stream overwrites the earlier value, since each case calls
      // the setter again.
      return builder.build();
    }

    @Override
    public CommGetDraftReply read(Protocol protocol) throws IOException {
      // Starts from an empty Builder. The two-argument overload lets a caller supply preset
      // values, which fields in the stream replace.
      return read(protocol, new Builder());
    }
  }
}
