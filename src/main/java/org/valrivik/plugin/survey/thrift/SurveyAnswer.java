/*
 * Holds a list of answer strings and moves it between the Thrift wire form and Android parcels.
 * The Builder enforces the required list, and the nested adapter writes it as field 1 and reads it
 * back through the same Builder. The parcel path writes and reads its single value in matching
 * order.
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

public final class SurveyAnswer implements Struct, Parcelable {
  /**
   * Stateless and shared by every instance; both write() and SurveyForm's adapter go through it.
   */
  public static final Adapter<SurveyAnswer, Builder> ADAPTER = new SurveyAnswerAdapter();

  private static final ClassLoader CLASS_LOADER = SurveyAnswer.class.getClassLoader();

  public final List<String> answers;

  private SurveyAnswer(Builder builder) {
    // Keeps the builder's list object itself, so later changes to that list show through this
    // struct.
    this.answers = builder.answers;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveyAnswer)) return false;
    SurveyAnswer that = (SurveyAnswer) other;
    return Objects.equals(this.answers, that.answers);
  }

  @Override
  public int hashCode() {
    return Objects.hash(answers);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The list goes through writeValue, and the parcel constructor reads it back with readValue;
    // the two must stay in the same order.
    dest.writeValue(this.answers);
  }

  public static final Creator<SurveyAnswer> CREATOR = new Creator<SurveyAnswer>() {
    @Override
    public SurveyAnswer createFromParcel(Parcel source) {
      return new SurveyAnswer(source);
    }

    @Override
    public SurveyAnswer[] newArray(int size) {
      return new SurveyAnswer[size];
    }
  };

  private SurveyAnswer(Parcel source) {
    this.answers = (List<String>) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveyAnswer> {
    private List<String> answers;

    public Builder() {
    }

    /**
     * Starts from an existing struct and shares its list.
     */
    public Builder(SurveyAnswer struct) {
      this.answers = struct.answers;
    }

    public Builder answers(List<String> answers) {
      // Null is refused at once, and build() separately refuses a list that was never set.
      if (answers == null) {
        throw new NullPointerException("Required field 'answers' cannot be null");
      }
      this.answers = answers;
      return this;
    }

    @Override
    public SurveyAnswer build() {
      if (this.answers == null) {
        throw new IllegalStateException("Required field 'answers' is missing");
      }
      return new SurveyAnswer(this);
    }

    @Override
    public void reset() {
      this.answers = null;
    }
  }

  private static final class SurveyAnswerAdapter implements Adapter<SurveyAnswer, Builder> {
    @Override
    public void write(Protocol protocol, SurveyAnswer struct) throws IOException {
      protocol.writeStructBegin("SurveyAnswer");
      protocol.writeFieldBegin("answers", 1, TType.LIST);
      // The element count comes before the elements: ["a", "b"] writes a STRING list header of
      // size 2, then two strings.
      protocol.writeListBegin(TType.STRING, struct.answers.size());
      for (String item1 : struct.answers) {
        protocol.writeString(item1);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyAnswer read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // A STOP marker ends the struct, and only then does the loop exit.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 of any other type is skipped, leaving answers unset, so build() throws
            // unless the builder passed in already held a list.
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              // Presized from the element count in the header.
              List<String> value = new ArrayList<String>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                String item2 = protocol.readString();
                value.add(item2);
              }
              protocol.readListEnd();
              builder.answers(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped by type, so extra fields in the input still decode.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public SurveyAnswer read(Protocol protocol) throws IOException {
      // Uses a fresh Builder so no earlier values leak into the result.
      return read(protocol, new Builder());
    }
  }
}
