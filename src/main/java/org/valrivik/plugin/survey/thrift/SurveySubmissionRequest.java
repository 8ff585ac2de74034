/*
 * Immutable request that submits survey answers: an optional form id, a required map from string
 * keys to answers, and an optional button id. The Builder insists on a non-null answers map. The
 * adapter writes field 2 as a Thrift map of string keys to answer structs, writes fields 1 and 3
 * only when set, and reads them back into a HashMap. The same three fields also travel through an
 * Android Parcel in a fixed order.
 */
package org.valrivik.plugin.survey.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class SurveySubmissionRequest implements Struct, Parcelable {
  public static final Adapter<SurveySubmissionRequest, Builder> ADAPTER = new SurveySubmissionRequestAdapter();

  private static final ClassLoader CLASS_LOADER = SurveySubmissionRequest.class.getClassLoader();

  /**
   * Optional: it stays null when the builder never set it, and the adapter then omits field 1.
   */
  public final String formId;
  public final Map<String, SurveyAnswer> answers;
  public final String buttonId;

  private SurveySubmissionRequest(Builder builder) {
    this.formId = builder.formId;
    this.answers = builder.answers;
    this.buttonId = builder.buttonId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveySubmissionRequest)) return false;
    SurveySubmissionRequest that = (SurveySubmissionRequest) other;
    // Map.equals compares entries, so two requests whose answers hold the same pairs are equal
    // whatever order the pairs were inserted in.
    return Objects.equals(this.formId, that.formId)
        && Objects.equals(this.answers, that.answers)
        && Objects.equals(this.buttonId, that.buttonId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(formId, answers, buttonId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.formId);
    // Reads in the Parcel constructor happen by position, so the three writes must keep this
    // order.
    dest.writeValue(this.answers);
    dest.writeValue(this.buttonId);
  }

  public static final Creator<SurveySubmissionRequest> CREATOR = new Creator<SurveySubmissionRequest>() {
    @Override
    public SurveySubmissionRequest createFromParcel(Parcel source) {
      return new SurveySubmissionRequest(source);
    }

    @Override
    public SurveySubmissionRequest[] newArray(int size) {
      return new SurveySubmissionRequest[size];
    }
  };

  private SurveySubmissionRequest(Parcel source) {
    this.formId = (String) source.readValue(CLASS_LOADER);
    this.answers = (Map<String, SurveyAnswer>) source.readValue(CLASS_LOADER);
    this.buttonId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveySubmissionRequest> {
    private String formId;
    private Map<String, SurveyAnswer> answers;
    private String buttonId;

    public Builder() {
    }

    public Builder(SurveySubmissionRequest struct) {
      this.formId = struct.formId;
      this.answers = struct.answers;
      this.buttonId = struct.buttonId;
    }

    /**
     * Accepts null, which leaves the form id unset.
     */
    public Builder formId(String formId) {
      this.formId = formId;
      return this;
    }

    public Builder answers(Map<String, SurveyAnswer> answers) {
      // answers is required, so null is refused immediately rather than at build time.
      if (answers == null) {
        throw new NullPointerException("Required field 'answers' cannot be null");
      }
      this.answers = answers;
      return this;
    }

    public Builder buttonId(String buttonId) {
      this.buttonId = buttonId;
      return this;
    }

    @Override
    public SurveySubmissionRequest build() {
      // Only answers is checked. An empty map passes because only null is rejected, and formId and
      // buttonId may stay null.
      if (this.answers == null) {
        throw new IllegalStateException("Required field 'answers' is missing");
      }
      return new SurveySubmissionRequest(this);
    }

    @Override
    public void reset() {
      this.formId = null;
      this.answers = null;
      this.buttonId = null;
    }
  }

  private static final class SurveySubmissionRequestAdapter implements Adapter<SurveySubmissionRequest, Builder> {
    @Override
    public void write(Protocol protocol, SurveySubmissionRequest struct) throws IOException {
      protocol.writeStructBegin("SurveySubmissionRequest");
      if (struct.formId != null) {
        protocol.writeFieldBegin("formId", 1, TType.STRING);
        protocol.writeString(struct.formId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("answers", 2, TType.MAP);
      // The map header records the key type, the value type and the entry count ahead of the
      // entries. For example, two answers write size 2 followed by two key-and-struct pairs.
      protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.answers.size());
      // Entries go out in the map's iteration order. For a HashMap that order is not fixed, so two
      // equal requests can encode to different bytes and still decode to equal maps.
      for (Map.Entry<String, SurveyAnswer> entry1 : struct.answers.entrySet()) {
        protocol.writeString(entry1.getKey());
        // Each answer is encoded with SurveyAnswer's own adapter, directly after its string key.
        SurveyAnswer.ADAPTER.write(protocol, entry1.getValue());
      }
      protocol.writeMapEnd();
      protocol.writeFieldEnd();
      if (struct.buttonId != null) {
        protocol.writeFieldBegin("buttonId", 3, TType.STRING);
        protocol.writeString(struct.buttonId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveySubmissionRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.formId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.MAP) {
              MapMetadata meta2 = protocol.readMapBegin();
              // The map is presized from the header count, and the loop then reads exactly that
              // many key/value pairs.
              Map<String, SurveyAnswer> value = new HashMap<String, SurveyAnswer>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                String key2 = protocol.readString();
                SurveyAnswer value2 = SurveyAnswer.ADAPTER.read(protocol);
                // A key that repeats in the stream keeps its last answer, so the resulting map can
                // hold fewer entries than the header count.
                value.put(key2, value2);
              }
              protocol.readMapEnd();
              builder.answers(value);
            } else {
              // A field 2 arriving with a non-map type is skipped, which leaves answers unset so
              // that build below throws.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.buttonId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no map-typed field 2 arrived.
      return builder.build();
    }

    @Override
    public SurveySubmissionRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
