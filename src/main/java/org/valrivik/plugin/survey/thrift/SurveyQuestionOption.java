/*
 * Immutable value type for one option of a survey question, holding a required id and value plus
 * two optional URLs and an optional Boolean flag. Instances are made through the Builder, which
 * rejects null for the required fields both in its setters and again in build. The static ADAPTER
 * writes the fields as Thrift fields 1 to 5 and reads them back, emitting optional fields only
 * when non-null. writeToParcel and the Parcel constructor move the same five fields through an
 * Android Parcel in one fixed order that both sides must keep.
 */
package org.valrivik.plugin.survey.thrift;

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

public final class SurveyQuestionOption implements Struct, Parcelable {
  /**
   * A single stateless adapter is shared by every instance; write(Protocol) delegates to it, and
   * enclosing structs use it to encode and decode options.
   */
  public static final Adapter<SurveyQuestionOption, Builder> ADAPTER = new SurveyQuestionOptionAdapter();

  /**
   * Passed to Parcel.readValue so that values in the parcel are resolved with this class's loader.
   */
  private static final ClassLoader CLASS_LOADER = SurveyQuestionOption.class.getClassLoader();

  public final String id;
  public final String value;
  public final String moreInfoUrl;
  public final String onTapOpenUrl;
  /**
   * Boxed so that null can mean "not set"; the adapter then omits field 5 entirely instead of
   * writing false.
   */
  public final Boolean onCheckedSubmit;

  /**
   * Copies the builder's fields as they stand; build checks the required fields before it calls
   * this.
   */
  private SurveyQuestionOption(Builder builder) {
    this.id = builder.id;
    this.value = builder.value;
    this.moreInfoUrl = builder.moreInfoUrl;
    this.onTapOpenUrl = builder.onTapOpenUrl;
    this.onCheckedSubmit = builder.onCheckedSubmit;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveyQuestionOption)) return false;
    SurveyQuestionOption that = (SurveyQuestionOption) other;
    // Every field takes part in equality, the optional ones too, and Objects.equals treats two
    // nulls as equal, so two options with the same id and value and no moreInfoUrl still match.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.value, that.value)
        && Objects.equals(this.moreInfoUrl, that.moreInfoUrl)
        && Objects.equals(this.onTapOpenUrl, that.onTapOpenUrl)
        && Objects.equals(this.onCheckedSubmit, that.onCheckedSubmit);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal options always produce equal hash
    // codes.
    return Objects.hash(id, value, moreInfoUrl, onTapOpenUrl, onCheckedSubmit);
  }

  @Override
  public int describeContents() {
    // No field holds a file descriptor, so there are no special content flags to report.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads values back by position, so this order must stay identical to
    // the reads there. writeValue tags each value with its type, which lets null optional fields
    // survive the round trip.
    dest.writeValue(this.id);
    dest.writeValue(this.value);
    dest.writeValue(this.moreInfoUrl);
    dest.writeValue(this.onTapOpenUrl);
    dest.writeValue(this.onCheckedSubmit);
  }

  /**
   * Android looks up this public static CREATOR field to rebuild Parcelable objects.
   */
  public static final Creator<SurveyQuestionOption> CREATOR = new Creator<SurveyQuestionOption>() {
    @Override
    public SurveyQuestionOption createFromParcel(Parcel source) {
      return new SurveyQuestionOption(source);
    }

    @Override
    public SurveyQuestionOption[] newArray(int size) {
      return new SurveyQuestionOption[size];
    }
  };

  /**
   * Reads in the same order that writeToParcel writes. Unlike the Builder path, no required-field
   * checks run here, so a restored option carries exactly what was written.
   */
  private SurveyQuestionOption(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.value = (String) source.readValue(CLASS_LOADER);
    this.moreInfoUrl = (String) source.readValue(CLASS_LOADER);
    this.onTapOpenUrl = (String) source.readValue(CLASS_LOADER);
    this.onCheckedSubmit = (Boolean) source.readValue(CLASS_LOADER);
  }

  /**
   * Mutable accumulator for an option. The adapter's read fills one builder field by field and
   * then calls build.
   */
  public static final class Builder implements StructBuilder<SurveyQuestionOption> {
    private String id;
    private String value;
    private String moreInfoUrl;
    private String onTapOpenUrl;
    private Boolean onCheckedSubmit;

    public Builder() {
    }

    /**
     * Seeds a builder from an existing option so that a caller can change a few fields and build a
     * modified copy.
     */
    public Builder(SurveyQuestionOption struct) {
      this.id = struct.id;
      this.value = struct.value;
      this.moreInfoUrl = struct.moreInfoUrl;
      this.onTapOpenUrl = struct.onTapOpenUrl;
      this.onCheckedSubmit = struct.onCheckedSubmit;
    }

    /**
     * Rejects null right away, so the error points at the caller instead of surfacing later in
     * build.
     */
    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder value(String value) {
      if (value == null) {
        throw new NullPointerException("Required field 'value' cannot be null");
      }
      this.value = value;
      return this;
    }

    /**
     * Optional field: passing null clears it, and the adapter then leaves field 3 out of the
     * encoding.
     */
    public Builder moreInfoUrl(String moreInfoUrl) {
      this.moreInfoUrl = moreInfoUrl;
      return this;
    }

    public Builder onTapOpenUrl(String onTapOpenUrl) {
      this.onTapOpenUrl = onTapOpenUrl;
      return this;
    }

    public Builder onCheckedSubmit(Boolean onCheckedSubmit) {
      this.onCheckedSubmit = onCheckedSubmit;
      return this;
    }

    @Override
    public SurveyQuestionOption build() {
      // Required fields are checked in declaration order, so when both id and value are missing
      // the exception names id.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.value == null) {
        throw new IllegalStateException("Required field 'value' is missing");
      }
      return new SurveyQuestionOption(this);
    }

    @Override
    public void reset() {
      // Clears every field so that the builder can be reused; calling build straight after reset
      // throws for the missing id.
      this.id = null;
      this.value = null;
      this.moreInfoUrl = null;
      this.onTapOpenUrl = null;
      this.onCheckedSubmit = null;
    }
  }

  private static final class SurveyQuestionOptionAdapter implements Adapter<SurveyQuestionOption, Builder> {
    @Override
    public void write(Protocol protocol, SurveyQuestionOption struct) throws IOException {
      // id and value are written unconditionally as fields 1 and 2; build guarantees they are
      // non-null for builder-made options.
      protocol.writeStructBegin("SurveyQuestionOption");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("value", 2, TType.STRING);
      protocol.writeString(struct.value);
      protocol.writeFieldEnd();
      // Optional fields are written only when set, so a reader sees the field as absent rather
      // than receiving an empty value.
      if (struct.moreInfoUrl != null) {
        protocol.writeFieldBegin("moreInfoUrl", 3, TType.STRING);
        protocol.writeString(struct.moreInfoUrl);
        protocol.writeFieldEnd();
      }
      if (struct.onTapOpenUrl != null) {
        protocol.writeFieldBegin("onTapOpenUrl", 4, TType.STRING);
        protocol.writeString(struct.onTapOpenUrl);
        protocol.writeFieldEnd();
      }
      if (struct.onCheckedSubmit != null) {
        protocol.writeFieldBegin("onCheckedSubmit", 5, TType.BOOL);
        protocol.writeBool(struct.onCheckedSubmit);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field list; the read loop below breaks when it sees this marker.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyQuestionOption read(Protocol protocol, Builder builder) throws IOException {
      // Fields are accepted in any order and dispatched by id, with each matching builder setter
      // called as its field arrives.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // A known id with an unexpected wire type is skipped rather than failing, and unknown ids
        // fall through to default. For example, a field 2 sent as I32 leaves value unset, and
        // build then throws IllegalStateException.
        switch (field.fieldId) {
          case 1:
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
              builder.value(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.moreInfoUrl(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.onTapOpenUrl(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.onCheckedSubmit(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Runs after every field, whether it was read or skipped, so the protocol stays aligned
        // for the next readFieldBegin.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Required-field validation happens only here, once all fields have been consumed; a stream
      // without id or value fails with IllegalStateException.
      return builder.build();
    }

    @Override
    public SurveyQuestionOption read(Protocol protocol) throws IOException {
      // Each call gets a fresh builder, so no field values carry over from one read to the next.
      return read(protocol, new Builder());
    }
  }
}
