/*
 * Describes a whole form and converts it between the Thrift wire form and Android parcels. The
 * form has a required id, title, questions and buttons, plus an optional description, error and
 * answer maps, two flags and a reload delay. Nested questions, buttons and answers are written and
 * read by their own adapters, so a failure in any of them aborts the whole form. The Builder
 * gathers fields from code or from the reader in any order, and build() refuses a form that lacks
 * a required field. The parcel path writes all ten values and reads them back in the same order.
 */
package org.valrivik.plugin.survey.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SurveyForm implements Struct, Parcelable {
  public static final Adapter<SurveyForm, Builder> ADAPTER = new SurveyFormAdapter();

  private static final ClassLoader CLASS_LOADER = SurveyForm.class.getClassLoader();

  /**
   * Required, as are title, questions and buttons; build() rejects a form without them.
   */
  public final String id;
  public final String title;
  /**
   * Optional; null leaves field 3 out of the wire form.
   */
  public final String description;
  public final List<SurveyQuestion> questions;
  public final List<SurveyButton> buttons;
  /**
   * Optional string-to-string map sent as wire field 6; null means absent, while an empty map is
   * written with size 0.
   */
  public final Map<String, String> errors;
  /**
   * Optional map from a string key to a SurveyAnswer, sent as wire field 7; each value is written
   * as a nested struct.
   */
  public final Map<String, SurveyAnswer> answers;
  /**
   * The boxed flags and the delay use null for "not sent", which is distinct from false or 0.
   */
  public final Boolean refreshAfterAnySubmit;
  public final Boolean ignoreUnsavedChanges;
  /**
   * Wire field 10, a 64-bit integer.
   */
  public final Long reloadAfterMillis;

  /**
   * Stores the builder's list and map objects themselves, so changes to them show through this
   * form.
   */
  private SurveyForm(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.description = builder.description;
    this.questions = builder.questions;
    this.buttons = builder.buttons;
    this.errors = builder.errors;
    this.answers = builder.answers;
    this.refreshAfterAnySubmit = builder.refreshAfterAnySubmit;
    this.ignoreUnsavedChanges = builder.ignoreUnsavedChanges;
    this.reloadAfterMillis = builder.reloadAfterMillis;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveyForm)) return false;
    SurveyForm that = (SurveyForm) other;
    // Lists and maps compare element by element through their own equals, so forms with equal
    // questions, buttons and answers in the same list order are equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.description, that.description)
        && Objects.equals(this.questions, that.questions)
        && Objects.equals(this.buttons, that.buttons)
        && Objects.equals(this.errors, that.errors)
        && Objects.equals(this.answers, that.answers)
        && Objects.equals(this.refreshAfterAnySubmit, that.refreshAfterAnySubmit)
        && Objects.equals(this.ignoreUnsavedChanges, that.ignoreUnsavedChanges)
        && Objects.equals(this.reloadAfterMillis, that.reloadAfterMillis);
  }

  @Override
  public int hashCode() {
    // Hashes the same ten fields that equals compares, which keeps the two consistent.
    return Objects.hash(id, title, description, questions, buttons, errors, answers, refreshAfterAnySubmit, ignoreUnsavedChanges, reloadAfterMillis);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue writes lists and maps element by element, so button and answer elements go
    // through their own writeToParcel. The order here must match the parcel constructor.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
    dest.writeValue(this.description);
    dest.writeValue(this.questions);
    dest.writeValue(this.buttons);
    dest.writeValue(this.errors);
    dest.writeValue(this.answers);
    dest.writeValue(this.refreshAfterAnySubmit);
    dest.writeValue(this.ignoreUnsavedChanges);
    dest.writeValue(this.reloadAfterMillis);
  }

  public static final Creator<SurveyForm> CREATOR = new Creator<SurveyForm>() {
    @Override
    public SurveyForm createFromParcel(Parcel source) {
      return new SurveyForm(source);
    }

    @Override
    public SurveyForm[] newArray(int size) {
      return new SurveyForm[size];
    }
  };

  /**
   * Reads the ten values back in write order; the casts are unchecked, and no required field is
   * checked the way build() checks it.
   */
  private SurveyForm(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.description = (String) source.readValue(CLASS_LOADER);
    this.questions = (List<SurveyQuestion>) source.readValue(CLASS_LOADER);
    this.buttons = (List<SurveyButton>) source.readValue(CLASS_LOADER);
    this.errors = (Map<String, String>) source.readValue(CLASS_LOADER);
    this.answers = (Map<String, SurveyAnswer>) source.readValue(CLASS_LOADER);
    this.refreshAfterAnySubmit = (Boolean) source.readValue(CLASS_LOADER);
    this.ignoreUnsavedChanges = (Boolean) source.readValue(CLASS_LOADER);
    this.reloadAfterMillis = (Long) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveyForm> {
    private String id;
    private String title;
    private String description;
    private List<SurveyQuestion> questions;
    private List<SurveyButton> buttons;
    private Map<String, String> errors;
    private Map<String, SurveyAnswer> answers;
    private Boolean refreshAfterAnySubmit;
    private Boolean ignoreUnsavedChanges;
    private Long reloadAfterMillis;

    public Builder() {
    }

    /**
     * Copies every field from an existing form and shares its collections, so a few fields can be
     * changed and the form built again.
     */
    public Builder(SurveyForm struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.description = struct.description;
      this.questions = struct.questions;
      this.buttons = struct.buttons;
      this.errors = struct.errors;
      this.answers = struct.answers;
      this.refreshAfterAnySubmit = struct.refreshAfterAnySubmit;
      this.ignoreUnsavedChanges = struct.ignoreUnsavedChanges;
      this.reloadAfterMillis = struct.reloadAfterMillis;
    }

    /**
     * Required-field setters throw NullPointerException on null; the optional setters accept null
     * to clear a value.
     */
    public Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Required field 'title' cannot be null");
      }
      this.title = title;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder questions(List<SurveyQuestion> questions) {
      if (questions == null) {
        throw new NullPointerException("Required field 'questions' cannot be null");
      }
      this.questions = questions;
      return this;
    }

    public Builder buttons(List<SurveyButton> buttons) {
      if (buttons == null) {
        throw new NullPointerException("Required field 'buttons' cannot be null");
      }
      this.buttons = buttons;
      return this;
    }

    /**
     * errors and answers are optional: null is accepted and simply leaves the field out when
     * writing.
     */
    public Builder errors(Map<String, String> errors) {
      this.errors = errors;
      return this;
    }

    public Builder answers(Map<String, SurveyAnswer> answers) {
      this.answers = answers;
      return this;
    }

    public Builder refreshAfterAnySubmit(Boolean refreshAfterAnySubmit) {
      this.refreshAfterAnySubmit = refreshAfterAnySubmit;
      return this;
    }

    public Builder ignoreUnsavedChanges(Boolean ignoreUnsavedChanges) {
      this.ignoreUnsavedChanges = ignoreUnsavedChanges;
      return this;
    }

    public Builder reloadAfterMillis(Long reloadAfterMillis) {
      this.reloadAfterMillis = reloadAfterMillis;
      return this;
    }

    @Override
    public SurveyForm build() {
      // Checks id, title, questions and buttons in that order; the exception names the first one
      // missing.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      if (this.questions == null) {
        throw new IllegalStateException("Required field 'questions' is missing");
      }
      if (this.buttons == null) {
        throw new IllegalStateException("Required field 'buttons' is missing");
      }
      return new SurveyForm(this);
    }

    @Override
    public void reset() {
      // Clears all ten fields so the builder can assemble another form.
      this.id = null;
      this.title = null;
      this.description = null;
      this.questions = null;
      this.buttons = null;
      this.errors = null;
      this.answers = null;
      this.refreshAfterAnySubmit = null;
      this.ignoreUnsavedChanges = null;
      this.reloadAfterMillis = null;
    }
  }

  /**
   * Stateless codec shared through ADAPTER; write and read must agree on every field id and wire
   * type.
   */
  private static final class SurveyFormAdapter implements Adapter<SurveyForm, Builder> {
    @Override
    public void write(Protocol protocol, SurveyForm struct) throws IOException {
      protocol.writeStructBegin("SurveyForm");
      // Required fields are written unconditionally, in field-id order.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      // Optional fields are written only when non-null, and a reader then leaves them null.
      if (struct.description != null) {
        protocol.writeFieldBegin("description", 3, TType.STRING);
        protocol.writeString(struct.description);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("questions", 4, TType.LIST);
      // A list header with element type STRUCT and the count comes first: three questions write a
      // header of size 3, followed by three nested structs from SurveyQuestion's adapter.
      protocol.writeListBegin(TType.STRUCT, struct.questions.size());
      for (SurveyQuestion item1 : struct.questions) {
        SurveyQuestion.ADAPTER.write(protocol, item1);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("buttons", 5, TType.LIST);
      // Buttons follow the same pattern, each written by SurveyButton's adapter, which writes its
      // type as an int.
      protocol.writeListBegin(TType.STRUCT, struct.buttons.size());
      for (SurveyButton item2 : struct.buttons) {
        SurveyButton.ADAPTER.write(protocol, item2);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      if (struct.errors != null) {
        protocol.writeFieldBegin("errors", 6, TType.MAP);
        // The map header carries the key type, value type and entry count; entries follow in the
        // map's own iteration order, key then value.
        protocol.writeMapBegin(TType.STRING, TType.STRING, struct.errors.size());
        for (Map.Entry<String, String> entry3 : struct.errors.entrySet()) {
          protocol.writeString(entry3.getKey());
          protocol.writeString(entry3.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.answers != null) {
        protocol.writeFieldBegin("answers", 7, TType.MAP);
        protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.answers.size());
        for (Map.Entry<String, SurveyAnswer> entry4 : struct.answers.entrySet()) {
          protocol.writeString(entry4.getKey());
          // Each answer is written as a nested struct that holds its string list.
          SurveyAnswer.ADAPTER.write(protocol, entry4.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.refreshAfterAnySubmit != null) {
        protocol.writeFieldBegin("refreshAfterAnySubmit", 8, TType.BOOL);
        // The boxed flag is unboxed for writeBool; the check above keeps null from reaching this
        // call.
        protocol.writeBool(struct.refreshAfterAnySubmit);
        protocol.writeFieldEnd();
      }
      if (struct.ignoreUnsavedChanges != null) {
        protocol.writeFieldBegin("ignoreUnsavedChanges", 9, TType.BOOL);
        protocol.writeBool(struct.ignoreUnsavedChanges);
        protocol.writeFieldEnd();
      }
      if (struct.reloadAfterMillis != null) {
        protocol.writeFieldBegin("reloadAfterMillis", 10, TType.I64);
        // Written as a signed 64-bit value.
        protocol.writeI64(struct.reloadAfterMillis);
        protocol.writeFieldEnd();
      }
      // The STOP marker tells the reader that the field list is over.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyForm read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        // Each pass reads one field header, and a STOP header ends the loop.
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A known id with an unexpected wire type is skipped instead of misread, which leaves
            // that field unset.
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
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.description(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
              ListMetadata meta5 = protocol.readListBegin();
              // Presized from the count in the header; an exception from any element's read ends
              // the whole read.
              List<SurveyQuestion> value = new ArrayList<SurveyQuestion>(meta5.size);
              for (int i5 = 0; i5 < meta5.size; ++i5) {
                SurveyQuestion item5 = SurveyQuestion.ADAPTER.read(protocol);
                value.add(item5);
              }
              protocol.readListEnd();
              // The decoded list is never null, so even an empty list of size 0 is accepted.
              builder.questions(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.LIST) {
              ListMetadata meta6 = protocol.readListBegin();
              List<SurveyButton> value = new ArrayList<SurveyButton>(meta6.size);
              for (int i6 = 0; i6 < meta6.size; ++i6) {
                // Each button goes through SurveyButton's adapter, so a button with an unknown
                // type code makes the whole form fail to decode.
                SurveyButton item6 = SurveyButton.ADAPTER.read(protocol);
                value.add(item6);
              }
              protocol.readListEnd();
              builder.buttons(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.MAP) {
              MapMetadata meta7 = protocol.readMapBegin();
              // Presized from the entry count. A repeated key keeps the later value, so keys "a"
              // and "a" with values "x" and "y" leave {"a": "y"}.
              Map<String, String> value = new HashMap<String, String>(meta7.size);
              for (int i7 = 0; i7 < meta7.size; ++i7) {
                String key7 = protocol.readString();
                String value7 = protocol.readString();
                value.put(key7, value7);
              }
              protocol.readMapEnd();
              // A repeated field 6 replaces the map set by an earlier one.
              builder.errors(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.MAP) {
              MapMetadata meta8 = protocol.readMapBegin();
              Map<String, SurveyAnswer> value = new HashMap<String, SurveyAnswer>(meta8.size);
              for (int i8 = 0; i8 < meta8.size; ++i8) {
                String key8 = protocol.readString();
                // Each value is read as a full SurveyAnswer, whose build() needs its list; a
                // missing list aborts the form.
                SurveyAnswer value8 = SurveyAnswer.ADAPTER.read(protocol);
                value.put(key8, value8);
              }
              protocol.readMapEnd();
              builder.answers(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.BOOL) {
              // readBool returns a primitive that is boxed into the optional flag.
              Boolean value = protocol.readBool();
              builder.refreshAfterAnySubmit(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.ignoreUnsavedChanges(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == TType.I64) {
              // readI64 returns a primitive long that is boxed here.
              Long value = protocol.readI64();
              builder.reloadAfterMillis(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped by wire type, so extra fields still decode.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // readFieldEnd runs after every field, skipped ones included, which keeps the reader in
        // step with the input.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Required fields are checked only now, after all fields have been read in whatever order
      // they came.
      return builder.build();
    }

    @Override
    public SurveyForm read(Protocol protocol) throws IOException {
      // A fresh Builder keeps values from earlier reads out of the result.
      return read(protocol, new Builder());
    }
  }
}
