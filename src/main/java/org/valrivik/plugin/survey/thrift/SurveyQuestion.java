/*
 * Describes one survey question as an immutable value with three required fields (id, title, type)
 * and eight optional ones, and converts it to and from Thrift and Android parcels. Questions nest:
 * subquestions is a list of SurveyQuestion, so on both write and read the adapter calls
 * SurveyQuestion.ADAPTER recursively for each child, and recursion depth follows the nesting depth
 * of the data. The Builder rejects null for required fields in their setters and checks them again
 * in build(). The adapter's read fills a Builder from field ids 1 to 11 and ends with build().
 * Parcels carry all eleven fields in one shared fixed order.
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
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SurveyQuestion implements Struct, Parcelable {
  public static final Adapter<SurveyQuestion, Builder> ADAPTER = new SurveyQuestionAdapter();

  private static final ClassLoader CLASS_LOADER = SurveyQuestion.class.getClassLoader();

  /**
   * On instances made by build(), id, title and type are non-null; every other field uses null to
   * mean absent.
   */
  public final String id;
  public final String title;
  public final String subtitle;
  public final String moreInfoUrl;
  public final String placeholder;
  /**
   * A boxed Boolean rather than boolean, so that unset (null) can be told apart from false.
   */
  public final Boolean disabled;
  public final SurveyQuestionType type;
  public final SurveyTextInputType inputType;
  /**
   * Null means the field was absent, while an empty list means it was sent with zero entries; the
   * adapter keeps this difference in both directions.
   */
  public final List<SurveyQuestionOption> options;
  public final Boolean allowOther;
  public final List<SurveyQuestion> subquestions;

  private SurveyQuestion(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.subtitle = builder.subtitle;
    this.moreInfoUrl = builder.moreInfoUrl;
    this.placeholder = builder.placeholder;
    this.disabled = builder.disabled;
    this.type = builder.type;
    this.inputType = builder.inputType;
    // The builder's list is stored as is, so the question holds the same List object the builder
    // was given.
    this.options = builder.options;
    this.allowOther = builder.allowOther;
    this.subquestions = builder.subquestions;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveyQuestion)) return false;
    SurveyQuestion that = (SurveyQuestion) other;
    // Compares by value across all eleven fields. Objects.equals makes a null field equal only to
    // null, and lists compare element by element, which recurses into the nested questions'
    // equals.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.subtitle, that.subtitle)
        && Objects.equals(this.moreInfoUrl, that.moreInfoUrl)
        && Objects.equals(this.placeholder, that.placeholder)
        && Objects.equals(this.disabled, that.disabled)
        && Objects.equals(this.type, that.type)
        && Objects.equals(this.inputType, that.inputType)
        && Objects.equals(this.options, that.options)
        && Objects.equals(this.allowOther, that.allowOther)
        && Objects.equals(this.subquestions, that.subquestions);
  }

  @Override
  public int hashCode() {
    // Uses the same eleven fields as equals, so equal questions produce equal hashes.
    return Objects.hash(id, title, subtitle, moreInfoUrl, placeholder, disabled, type, inputType, options, allowOther, subquestions);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads these back in exactly this order, so adding or reordering a
    // field means changing both places together.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
    dest.writeValue(this.subtitle);
    dest.writeValue(this.moreInfoUrl);
    dest.writeValue(this.placeholder);
    dest.writeValue(this.disabled);
    dest.writeValue(this.type);
    dest.writeValue(this.inputType);
    dest.writeValue(this.options);
    dest.writeValue(this.allowOther);
    dest.writeValue(this.subquestions);
  }

  public static final Creator<SurveyQuestion> CREATOR = new Creator<SurveyQuestion>() {
    @Override
    public SurveyQuestion createFromParcel(Parcel source) {
      return new SurveyQuestion(source);
    }

    @Override
    public SurveyQuestion[] newArray(int size) {
      return new SurveyQuestion[size];
    }
  };

  private SurveyQuestion(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.subtitle = (String) source.readValue(CLASS_LOADER);
    this.moreInfoUrl = (String) source.readValue(CLASS_LOADER);
    this.placeholder = (String) source.readValue(CLASS_LOADER);
    this.disabled = (Boolean) source.readValue(CLASS_LOADER);
    this.type = (SurveyQuestionType) source.readValue(CLASS_LOADER);
    this.inputType = (SurveyTextInputType) source.readValue(CLASS_LOADER);
    // readValue returns an untyped object, so these list casts are unchecked and depend on the
    // parcel having been written by writeToParcel.
    this.options = (List<SurveyQuestionOption>) source.readValue(CLASS_LOADER);
    this.allowOther = (Boolean) source.readValue(CLASS_LOADER);
    this.subquestions = (List<SurveyQuestion>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveyQuestion> {
    private String id;
    private String title;
    private String subtitle;
    private String moreInfoUrl;
    private String placeholder;
    private Boolean disabled;
    private SurveyQuestionType type;
    private SurveyTextInputType inputType;
    private List<SurveyQuestionOption> options;
    private Boolean allowOther;
    private List<SurveyQuestion> subquestions;

    public Builder() {
    }

    /**
     * Copies every field from an existing question, required ones included, so build() succeeds
     * straight away; the two lists are shared by reference, not copied.
     */
    public Builder(SurveyQuestion struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.subtitle = struct.subtitle;
      this.moreInfoUrl = struct.moreInfoUrl;
      this.placeholder = struct.placeholder;
      this.disabled = struct.disabled;
      this.type = struct.type;
      this.inputType = struct.inputType;
      this.options = struct.options;
      this.allowOther = struct.allowOther;
      this.subquestions = struct.subquestions;
    }

    /**
     * The required setters (id, title, type) throw NullPointerException at once; the optional
     * setters accept null, which clears the value.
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

    public Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public Builder moreInfoUrl(String moreInfoUrl) {
      this.moreInfoUrl = moreInfoUrl;
      return this;
    }

    public Builder placeholder(String placeholder) {
      this.placeholder = placeholder;
      return this;
    }

    public Builder disabled(Boolean disabled) {
      this.disabled = disabled;
      return this;
    }

    public Builder type(SurveyQuestionType type) {
      if (type == null) {
        throw new NullPointerException("Required field 'type' cannot be null");
      }
      this.type = type;
      return this;
    }

    public Builder inputType(SurveyTextInputType inputType) {
      this.inputType = inputType;
      return this;
    }

    public Builder options(List<SurveyQuestionOption> options) {
      this.options = options;
      return this;
    }

    public Builder allowOther(Boolean allowOther) {
      this.allowOther = allowOther;
      return this;
    }

    public Builder subquestions(List<SurveyQuestion> subquestions) {
      this.subquestions = subquestions;
      return this;
    }

    @Override
    public SurveyQuestion build() {
      // The checks run in the order id, title, type, so a builder missing all three reports id
      // first.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.title == null) {
        throw new IllegalStateException("Required field 'title' is missing");
      }
      if (this.type == null) {
        throw new IllegalStateException("Required field 'type' is missing");
      }
      return new SurveyQuestion(this);
    }

    @Override
    public void reset() {
      // Returns the builder to the same state as new Builder(), with all eleven fields null.
      this.id = null;
      this.title = null;
      this.subtitle = null;
      this.moreInfoUrl = null;
      this.placeholder = null;
      this.disabled = null;
      this.type = null;
      this.inputType = null;
      this.options = null;
      this.allowOther = null;
      this.subquestions = null;
    }
  }

  private static final class SurveyQuestionAdapter implements Adapter<SurveyQuestion, Builder> {
    @Override
    public void write(Protocol protocol, SurveyQuestion struct) throws IOException {
      protocol.writeStructBegin("SurveyQuestion");
      // Required fields 1, 2 and 7 are written without a check and would throw
      // NullPointerException on null, which build() rules out. Each optional field is written only
      // when it is non-null.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("title", 2, TType.STRING);
      protocol.writeString(struct.title);
      protocol.writeFieldEnd();
      if (struct.subtitle != null) {
        protocol.writeFieldBegin("subtitle", 3, TType.STRING);
        protocol.writeString(struct.subtitle);
        protocol.writeFieldEnd();
      }
      if (struct.moreInfoUrl != null) {
        protocol.writeFieldBegin("moreInfoUrl", 4, TType.STRING);
        protocol.writeString(struct.moreInfoUrl);
        protocol.writeFieldEnd();
      }
      if (struct.placeholder != null) {
        protocol.writeFieldBegin("placeholder", 5, TType.STRING);
        protocol.writeString(struct.placeholder);
        protocol.writeFieldEnd();
      }
      if (struct.disabled != null) {
        protocol.writeFieldBegin("disabled", 6, TType.BOOL);
        // Auto-unboxes the Boolean; the null check above is what keeps this from throwing.
        protocol.writeBool(struct.disabled);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("type", 7, TType.I32);
      protocol.writeI32(struct.type.value);
      protocol.writeFieldEnd();
      if (struct.inputType != null) {
        protocol.writeFieldBegin("inputType", 8, TType.I32);
        protocol.writeI32(struct.inputType.value);
        protocol.writeFieldEnd();
      }
      if (struct.options != null) {
        protocol.writeFieldBegin("options", 9, TType.LIST);
        // The list header carries the element type and the count. For example, three options write
        // STRUCT with size 3 followed by three struct bodies, and an empty list writes size 0 with
        // no bodies.
        protocol.writeListBegin(TType.STRUCT, struct.options.size());
        for (SurveyQuestionOption item1 : struct.options) {
          SurveyQuestionOption.ADAPTER.write(protocol, item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.allowOther != null) {
        protocol.writeFieldBegin("allowOther", 10, TType.BOOL);
        protocol.writeBool(struct.allowOther);
        protocol.writeFieldEnd();
      }
      if (struct.subquestions != null) {
        protocol.writeFieldBegin("subquestions", 11, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.subquestions.size());
        // Each child is written through this same adapter, so a question with nested subquestions
        // writes its whole tree depth-first.
        for (SurveyQuestion item2 : struct.subquestions) {
          SurveyQuestion.ADAPTER.write(protocol, item2);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyQuestion read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads field headers until STOP. Fields may arrive in any order, a repeated id overwrites
      // the earlier value, and a known id with the wrong wire type is skipped rather than failing.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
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
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.subtitle(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.moreInfoUrl(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.placeholder(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.disabled(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.I32) {
              // An i32 that SurveyQuestionType.findByValue maps to null is dropped, which leaves
              // type unset. If no valid type follows, build() throws IllegalStateException for the
              // missing 'type'.
              SurveyQuestionType value = SurveyQuestionType.findByValue(protocol.readI32());
              if (value != null) {
                builder.type(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.I32) {
              // inputType uses the same mapping but is optional, so an unmapped code just leaves
              // it null.
              SurveyTextInputType value = SurveyTextInputType.findByValue(protocol.readI32());
              if (value != null) {
                builder.inputType(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.LIST) {
              ListMetadata meta3 = protocol.readListBegin();
              // Presized from the header count. The loop reads exactly meta3.size elements, so a
              // size of 0 yields an empty list, not null.
              List<SurveyQuestionOption> value = new ArrayList<SurveyQuestionOption>(meta3.size);
              for (int i3 = 0; i3 < meta3.size; ++i3) {
                SurveyQuestionOption item3 = SurveyQuestionOption.ADAPTER.read(protocol);
                value.add(item3);
              }
              protocol.readListEnd();
              builder.options(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.allowOther(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 11:
            if (field.typeId == TType.LIST) {
              ListMetadata meta4 = protocol.readListBegin();
              List<SurveyQuestion> value = new ArrayList<SurveyQuestion>(meta4.size);
              for (int i4 = 0; i4 < meta4.size; ++i4) {
                // This is a recursive read: each subquestion goes through a fresh Builder via
                // read(protocol), so a child missing id, title or type aborts the whole parse with
                // IllegalStateException.
                SurveyQuestion item4 = SurveyQuestion.ADAPTER.read(protocol);
                value.add(item4);
              }
              protocol.readListEnd();
              builder.subquestions(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped, so streams carrying fields beyond id 11 still parse.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if id, title or type never arrived with a usable value.
      return builder.build();
    }

    @Override
    public SurveyQuestion read(Protocol protocol) throws IOException {
      // Uses a fresh Builder; callers of the two-argument form can pass one with preset values,
      // which stay unless the stream overrides them.
      return read(protocol, new Builder());
    }
  }
}
