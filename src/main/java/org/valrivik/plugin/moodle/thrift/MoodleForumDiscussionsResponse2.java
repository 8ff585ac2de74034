/*
 * Holds a status code and an optional list of forum entries and moves that pair between three
 * forms. The Builder collects and checks fields, and build() produces the immutable struct. The
 * nested adapter writes the struct to, or reads it from, a Thrift protocol, handing each list
 * element to MoodleForumEntry2's own adapter. writeToParcel and the private Parcel constructor
 * carry the same two values across an Android Parcel, and both must use the same order. statusCode
 * is the only field build() insists on; discussions may stay null, and the writer treats a null
 * list as an absent field.
 */
package org.valrivik.plugin.moodle.thrift;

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

public final class MoodleForumDiscussionsResponse2 implements Struct, Parcelable {
  /**
   * One stateless adapter shared by every instance; both write(Protocol) and any reader of this
   * struct go through it.
   */
  public static final Adapter<MoodleForumDiscussionsResponse2, Builder> ADAPTER = new MoodleForumDiscussionsResponse2Adapter();

  /**
   * Handed to Parcel.readValue so that the stored status code and list elements resolve to this
   * program's classes when the parcel is read back.
   */
  private static final ClassLoader CLASS_LOADER = MoodleForumDiscussionsResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  public final List<MoodleForumEntry2> discussions;

  private MoodleForumDiscussionsResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    // The builder's list reference is kept as is, not copied, so later changes made to that list
    // through the builder's reference also show in this struct.
    this.discussions = builder.discussions;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleForumDiscussionsResponse2)) return false;
    MoodleForumDiscussionsResponse2 that = (MoodleForumDiscussionsResponse2) other;
    // List.equals compares the lists element by element in order, so two responses holding the
    // same entries in a different order are not equal.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.discussions, that.discussions);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal responses always produce the same hash.
    return Objects.hash(statusCode, discussions);
  }

  @Override
  public int describeContents() {
    // Zero declares that the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The status code is written first and the list second, which is the order the Parcel
    // constructor reads them back. Changing the order on only one side would cast each value to
    // the wrong type.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.discussions);
  }

  public static final Creator<MoodleForumDiscussionsResponse2> CREATOR = new Creator<MoodleForumDiscussionsResponse2>() {
    @Override
    public MoodleForumDiscussionsResponse2 createFromParcel(Parcel source) {
      return new MoodleForumDiscussionsResponse2(source);
    }

    @Override
    public MoodleForumDiscussionsResponse2[] newArray(int size) {
      return new MoodleForumDiscussionsResponse2[size];
    }
  };

  private MoodleForumDiscussionsResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    this.discussions = (List<MoodleForumEntry2>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleForumDiscussionsResponse2> {
    private MoodleStatusCode2 statusCode;
    private List<MoodleForumEntry2> discussions;

    public Builder() {
    }

    /**
     * Starts from an existing response so a caller can change one field and build a new one. The
     * list reference is shared with that response, not copied.
     */
    public Builder(MoodleForumDiscussionsResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.discussions = struct.discussions;
    }

    public Builder statusCode(MoodleStatusCode2 statusCode) {
      // Rejecting null here means a missing status code can only come from never calling this
      // setter, and build() reports that case.
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Null is accepted and means the list is absent; the writer then leaves field 2 out entirely.
     */
    public Builder discussions(List<MoodleForumEntry2> discussions) {
      this.discussions = discussions;
      return this;
    }

    @Override
    public MoodleForumDiscussionsResponse2 build() {
      // statusCode is the one required field; the adapter's write reads its value without a null
      // check and depends on this rule.
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new MoodleForumDiscussionsResponse2(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the builder starts empty again.
      this.statusCode = null;
      this.discussions = null;
    }
  }

  private static final class MoodleForumDiscussionsResponse2Adapter implements Adapter<MoodleForumDiscussionsResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleForumDiscussionsResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleForumDiscussionsResponse2");
      // Field 1 is always written, as the numeric value of the status code. The reader matches
      // fields by id, so ids 1 and 2 must stay the same on both sides.
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      if (struct.discussions != null) {
        protocol.writeFieldBegin("discussions", 2, TType.LIST);
        // The list header carries the element type and the count. For example, three discussions
        // write a STRUCT header with count 3, followed by three nested structs, each ended by its
        // own stop marker.
        protocol.writeListBegin(TType.STRUCT, struct.discussions.size());
        for (MoodleForumEntry2 item1 : struct.discussions) {
          MoodleForumEntry2.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field sequence, and the reader's loop exits when it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumDiscussionsResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields are dispatched by id in whatever order they arrive. If an id repeats, the later
      // value overwrites the earlier one in the builder.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // When findByValue returns null, statusCode stays unset; if no other field 1
              // supplies a code, build() throws IllegalStateException.
              MoodleStatusCode2 value = MoodleStatusCode2.findByValue(protocol.readI32());
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              // A field 1 with another wire type is skipped rather than misread, which keeps the
              // stream aligned on the next field header.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              // A list sent with zero elements gives an empty ArrayList, not null, so a receiver
              // can tell "no discussions" apart from "field absent".
              List<MoodleForumEntry2> value = new ArrayList<MoodleForumEntry2>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                // Each element is parsed by the entry adapter, which consumes that element's
                // fields through its own stop marker before the loop moves on.
                MoodleForumEntry2 item2 = MoodleForumEntry2.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              builder.discussions(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Field ids not handled here are skipped by type, so a struct carrying extra fields
            // still parses.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // The required-field check runs only after every field has been consumed.
      return builder.build();
    }

    @Override
    public MoodleForumDiscussionsResponse2 read(Protocol protocol) throws IOException {
      // Uses a fresh builder on each call. The two-argument form instead keeps any values a
      // caller's builder already held for fields the stream leaves out.
      return read(protocol, new Builder());
    }
  }
}
