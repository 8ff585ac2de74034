/*
 * Holds a status code and an optional list of file entries, and converts them to and from Thrift
 * encoding and Android parcels. The private adapter writes the status as field 1 (an I32) and
 * writes the list as field 2 only when it is present. On reading, it takes fields in any order
 * into a Builder, whose build() requires that a status was set. Each list element is encoded and
 * decoded by MoodleFile2's own adapter, while the Parcel constructor rebuilds an instance from the
 * values writeToParcel stored, in the same order.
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

public final class MoodleCourseSectionsResponse2 implements Struct, Parcelable {
  /**
   * One stateless codec, used both by write() and by the Thrift read path.
   */
  public static final Adapter<MoodleCourseSectionsResponse2, Builder> ADAPTER = new MoodleCourseSectionsResponse2Adapter();

  /**
   * Passed to readValue so the parcel can load the classes of the stored values, such as the
   * status enum and the list entries.
   */
  private static final ClassLoader CLASS_LOADER = MoodleCourseSectionsResponse2.class.getClassLoader();

  public final MoodleStatusCode2 statusCode;
  /**
   * Null means the field was absent; the list is held as given, not copied.
   */
  public final List<MoodleFile2> files;

  private MoodleCourseSectionsResponse2(Builder builder) {
    this.statusCode = builder.statusCode;
    this.files = builder.files;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MoodleCourseSectionsResponse2)) return false;
    MoodleCourseSectionsResponse2 that = (MoodleCourseSectionsResponse2) other;
    // Objects.equals treats two nulls as equal, so two responses without a file list are equal
    // when their statuses match.
    return Objects.equals(this.statusCode, that.statusCode)
        && Objects.equals(this.files, that.files);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, files);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order must match the reads in the Parcel constructor: status first, then files.
    dest.writeValue(this.statusCode);
    dest.writeValue(this.files);
  }

  public static final Creator<MoodleCourseSectionsResponse2> CREATOR = new Creator<MoodleCourseSectionsResponse2>() {
    @Override
    public MoodleCourseSectionsResponse2 createFromParcel(Parcel source) {
      return new MoodleCourseSectionsResponse2(source);
    }

    @Override
    public MoodleCourseSectionsResponse2[] newArray(int size) {
      return new MoodleCourseSectionsResponse2[size];
    }
  };

  private MoodleCourseSectionsResponse2(Parcel source) {
    this.statusCode = (MoodleStatusCode2) source.readValue(CLASS_LOADER);
    // The cast is unchecked; the value comes back as whatever list writeValue stored.
    this.files = (List<MoodleFile2>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<MoodleCourseSectionsResponse2> {
    private MoodleStatusCode2 statusCode;
    private List<MoodleFile2> files;

    public Builder() {
    }

    /**
     * Copies the field references, so the new builder and the source share the same files list.
     */
    public Builder(MoodleCourseSectionsResponse2 struct) {
      this.statusCode = struct.statusCode;
      this.files = struct.files;
    }

    /**
     * Rejects null at once, while build() catches the case where this setter was never called.
     */
    public Builder statusCode(MoodleStatusCode2 statusCode) {
      if (statusCode == null) {
        throw new NullPointerException("Required field 'statusCode' cannot be null");
      }
      this.statusCode = statusCode;
      return this;
    }

    /**
     * Accepts null, which clears the list so the writer leaves field 2 out.
     */
    public Builder files(List<MoodleFile2> files) {
      this.files = files;
      return this;
    }

    @Override
    public MoodleCourseSectionsResponse2 build() {
      if (this.statusCode == null) {
        throw new IllegalStateException("Required field 'statusCode' is missing");
      }
      return new MoodleCourseSectionsResponse2(this);
    }

    @Override
    public void reset() {
      this.statusCode = null;
      this.files = null;
    }
  }

  private static final class MoodleCourseSectionsResponse2Adapter implements Adapter<MoodleCourseSectionsResponse2, Builder> {
    @Override
    public void write(Protocol protocol, MoodleCourseSectionsResponse2 struct) throws IOException {
      protocol.writeStructBegin("MoodleCourseSectionsResponse2");
      protocol.writeFieldBegin("statusCode", 1, TType.I32);
      // Writes the enum's numeric value; build() has ensured statusCode is set for any instance
      // made by a Builder.
      protocol.writeI32(struct.statusCode.value);
      protocol.writeFieldEnd();
      // An absent list is skipped rather than written as empty, so a reader sees no field 2 and
      // leaves files null.
      if (struct.files != null) {
        protocol.writeFieldBegin("files", 2, TType.LIST);
        // Declares the element type STRUCT and the count before the elements, so a reader can size
        // and walk the list.
        protocol.writeListBegin(TType.STRUCT, struct.files.size());
        for (MoodleFile2 item1 : struct.files) {
          MoodleFile2.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseSectionsResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields until the STOP marker; they may come in any order, and a repeated id
      // overwrites the earlier value in the builder.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // findByValue gives null for a number it does not know; the status then stays unset
              // and build() throws IllegalStateException unless the builder already held one.
              MoodleStatusCode2 value = MoodleStatusCode2.findByValue(protocol.readI32());
              if (value != null) {
                builder.statusCode(value);
              }
            } else {
              // A known id with the wrong wire type is consumed and ignored rather than treated as
              // an error.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              // The list is presized from the declared count. For example, a count of 3 reads
              // exactly three MoodleFile2 structs, and each must carry url, name and extension or
              // its own build() throws.
              List<MoodleFile2> value = new ArrayList<MoodleFile2>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                MoodleFile2 item2 = MoodleFile2.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              builder.files(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped along with their payload, so the stream stays aligned.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // The required-field check runs only here, after the whole struct has been consumed.
      return builder.build();
    }

    @Override
    public MoodleCourseSectionsResponse2 read(Protocol protocol) throws IOException {
      // Starts from an empty builder; a caller of the two-argument read may pass a pre-filled one,
      // whose values are then overridden by fields in the stream.
      return read(protocol, new Builder());
    }
  }
}
