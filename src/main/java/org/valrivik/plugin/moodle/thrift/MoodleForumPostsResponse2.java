/*
 * Holds a status code and an optional list of forum posts and converts that pair to and from a
 * Thrift protocol and an Android Parcel. The Builder requires a non-null status code before
 * build() will create the immutable struct. The nested adapter writes field 1 and an optional
 * field 2, delegating each post to MoodleForumEntry2's adapter. When reading, it fills a builder
 * field by field and calls build() last. The Parcel path writes and reads the two values in the
 * same fixed order.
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

public final class MoodleForumPostsResponse2 implements Struct, Parcelable {
  /**
   * A single stateless adapter used by every instance for both directions of Thrift conversion.
   */
  public static final Adapter<MoodleForumPostsResponse2, Builder> ADAPTER = new MoodleForumPostsResponse2Adapter();

  /**
   * Given to Parcel.readValue so that the status code and the list elements can be recreated as
   * this program's classes.
   */
  private static final ClassLoader CLASS_LOADER = MoodleForumPostsResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  public final List<MoodleForumEntry2> posts;

  private MoodleForumPostsResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    // Stores the builder's list reference directly, so this struct and the builder's reference see
    // the same list.
    this.posts = builder.posts;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleForumPostsResponse2)) return false;
    MoodleForumPostsResponse2 that = (MoodleForumPostsResponse2) other;
    // The comparison is order-sensitive for posts, because List.equals pairs elements by position.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.posts, that.posts);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, which keeps the hash consistent with equality.
    return Objects.hash(statusCode, posts);
  }

  @Override
  public int describeContents() {
    // Zero means the parcel carries no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The status code first and the posts second; the Parcel constructor depends on this order.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.posts);
  }

  public static final Creator<MoodleForumPostsResponse2> CREATOR = new Creator<MoodleForumPostsResponse2>() {
    @Override
    public MoodleForumPostsResponse2 createFromParcel(Parcel source) {
      return new MoodleForumPostsResponse2(source);
    }

    @Override
    public MoodleForumPostsResponse2[] newArray(int size) {
      return new MoodleForumPostsResponse2[size];
    }
  };

  private MoodleForumPostsResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    this.posts = (List<MoodleForumEntry2>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleForumPostsResponse2> {
    private MoodleStatusCode2 statusCode;
    private List<MoodleForumEntry2> posts;

    public Builder() {
    }

    /**
     * Seeds the builder from an existing response. The posts list is shared, not copied.
     */
    public Builder(MoodleForumPostsResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.posts = struct.posts;
    }

    public Builder statusCode(MoodleStatusCode2 statusCode) {
      // The setter throws on null so that a null status code can never reach build().
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Null is accepted for posts and means "no list"; the writer then leaves field 2 out.
     */
    public Builder posts(List<MoodleForumEntry2> posts) {
      this.posts = posts;
      return this;
    }

    @Override
    public MoodleForumPostsResponse2 build() {
      // statusCode must be present because write calls statusCode.value unconditionally.
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new MoodleForumPostsResponse2(this);
    }

    @Override
    public void reset() {
      // Clears both fields so the builder starts empty again.
      this.statusCode = null;
      this.posts = null;
    }
  }

  private static final class MoodleForumPostsResponse2Adapter implements Adapter<MoodleForumPostsResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleForumPostsResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleForumPostsResponse2");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      // The status code goes on the wire as its numeric value, and the reader maps it back through
      // findByValue.
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      if (struct.posts != null) {
        protocol.writeFieldBegin("posts", 2, TType.LIST);
        // The header records the STRUCT element type and the size. For example, an empty but
        // non-null list writes a header with count 0 and no elements, which reads back as an empty
        // list.
        protocol.writeListBegin(TType.STRUCT, struct.posts.size());
        for (MoodleForumEntry2 item1 : struct.posts) {
          MoodleForumEntry2.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // The stop marker is what ends the reader's loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumPostsResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields are handled in arrival order. A second field 2 replaces the first list rather than
      // appending to it.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // A null result from findByValue leaves statusCode unset, and build() then throws
              // unless another field 1 provides a code.
              MoodleStatusCode2 value = MoodleStatusCode2.findByValue(protocol.readI32());
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              // The wrong wire type for field 1 is skipped whole, so the next header is read from
              // the correct position.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              // The list is presized to the count from the header. A count of 0 skips the loop and
              // still yields an empty, non-null list.
              List<MoodleForumEntry2> value = new ArrayList<MoodleForumEntry2>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                // Each post is decoded by the entry adapter, which throws if that post lacks its
                // required id or message.
                MoodleForumEntry2 item2 = MoodleForumEntry2.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              builder.posts(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unrecognised field ids are skipped by their type, so extra fields do not break
            // parsing.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Validation happens only after the stop marker, once all fields are known.
      return builder.build();
    }

    @Override
    public MoodleForumPostsResponse2 read(Protocol protocol) throws IOException {
      // Delegates with a fresh builder, so no earlier values leak into the result.
      return read(protocol, new Builder());
    }
  }
}
