/*
 * Describes one form button, with a required id, value and type and an optional confirmation and
 * showInTopBar, and converts it between the Thrift wire form and Android parcels. Builder setters
 * reject null for the required fields, and build() checks that they were set. The adapter writes
 * required fields every time and optional ones only when non-null, so a reader sees absent fields
 * as null. Reading collects fields into a Builder in any order, skips unknown ids or mismatched
 * types, and ends in build(), which throws if a required field never arrived.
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

public final class SurveyButton implements Struct, Parcelable {
  public static final Adapter<SurveyButton, Builder> ADAPTER = new SurveyButtonAdapter();

  private static final ClassLoader CLASS_LOADER = SurveyButton.class.getClassLoader();

  public final String id;
  public final String value;
  public final SurveyButtonType type;
  /**
   * Optional; a null value leaves this field out of the wire form.
   */
  public final String confirmation;
  /**
   * Boxed so that null, meaning not sent, stays distinct from false.
   */
  public final Boolean showInTopBar;

  private SurveyButton(Builder builder) {
    this.id = builder.id;
    this.value = builder.value;
    this.type = builder.type;
    this.confirmation = builder.confirmation;
    this.showInTopBar = builder.showInTopBar;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveyButton)) return false;
    SurveyButton that = (SurveyButton) other;
    // Compares each field with Objects.equals, so two buttons whose optional fields are both null
    // are equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.value, that.value)
        && Objects.equals(this.type, that.type)
        && Objects.equals(this.confirmation, that.confirmation)
        && Objects.equals(this.showInTopBar, that.showInTopBar);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, value, type, confirmation, showInTopBar);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here must match the read order in the parcel constructor, one value per
    // field.
    dest.writeValue(this.id);
    dest.writeValue(this.value);
    dest.writeValue(this.type);
    dest.writeValue(this.confirmation);
    dest.writeValue(this.showInTopBar);
  }

  public static final Creator<SurveyButton> CREATOR = new Creator<SurveyButton>() {
    @Override
    public SurveyButton createFromParcel(Parcel source) {
      return new SurveyButton(source);
    }

    @Override
    public SurveyButton[] newArray(int size) {
      return new SurveyButton[size];
    }
  };

  /**
   * Values are taken as read, without the required-field checks that build() makes.
   */
  private SurveyButton(Parcel source) {
    this.id = (String) source.readValue(CLASS_LOADER);
    this.value = (String) source.readValue(CLASS_LOADER);
    this.type = (SurveyButtonType) source.readValue(CLASS_LOADER);
    this.confirmation = (String) source.readValue(CLASS_LOADER);
    this.showInTopBar = (Boolean) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveyButton> {
    private String id;
    private String value;
    private SurveyButtonType type;
    private String confirmation;
    private Boolean showInTopBar;

    public Builder() {
    }

    public Builder(SurveyButton struct) {
      this.id = struct.id;
      this.value = struct.value;
      this.type = struct.type;
      this.confirmation = struct.confirmation;
      this.showInTopBar = struct.showInTopBar;
    }

    public Builder id(String id) {
      // Required field: null throws NullPointerException here at once instead of at build().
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

    public Builder type(SurveyButtonType type) {
      if (type == null) {
        throw new NullPointerException("Required field 'type' cannot be null");
      }
      this.type = type;
      return this;
    }

    /**
     * Optional setters accept null, which clears the value.
     */
    public Builder confirmation(String confirmation) {
      this.confirmation = confirmation;
      return this;
    }

    public Builder showInTopBar(Boolean showInTopBar) {
      this.showInTopBar = showInTopBar;
      return this;
    }

    @Override
    public SurveyButton build() {
      // Checks run in the order id, value, type, so only the first missing field is reported.
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.value == null) {
        throw new IllegalStateException("Required field 'value' is missing");
      }
      if (this.type == null) {
        throw new IllegalStateException("Required field 'type' is missing");
      }
      return new SurveyButton(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder can assemble another button.
      this.id = null;
      this.value = null;
      this.type = null;
      this.confirmation = null;
      this.showInTopBar = null;
    }
  }

  private static final class SurveyButtonAdapter implements Adapter<SurveyButton, Builder> {
    @Override
    public void write(Protocol protocol, SurveyButton struct) throws IOException {
      protocol.writeStructBegin("SurveyButton");
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("value", 2, TType.STRING);
      protocol.writeString(struct.value);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("type", 3, TType.I32);
      // The enum travels as its int code: WARNING is written as 2.
      protocol.writeI32(struct.type.value);
      protocol.writeFieldEnd();
      // Optional fields are written only when set; a null confirmation produces no field 4 at all.
      if (struct.confirmation != null) {
        protocol.writeFieldBegin("confirmation", 4, TType.STRING);
        protocol.writeString(struct.confirmation);
        protocol.writeFieldEnd();
      }
      if (struct.showInTopBar != null) {
        protocol.writeFieldBegin("showInTopBar", 5, TType.BOOL);
        protocol.writeBool(struct.showInTopBar);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyButton read(Protocol protocol, Builder builder) throws IOException {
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
              // A field with the right id but another wire type is skipped instead of misread.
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
            if (field.typeId == TType.I32) {
              // findByValue returns null for an unknown code such as 5. The field is then ignored,
              // type stays unset, and build() throws "Required field 'type' is missing" unless the
              // builder already had a type.
              SurveyButtonType value = SurveyButtonType.findByValue(protocol.readI32());
              if (value != null) {
                builder.type(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.confirmation(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.BOOL) {
              Boolean value = protocol.readBool();
              builder.showInTopBar(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped by their wire type, so extra fields still decode.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fields may arrive in any order; the required ones are checked only here.
      return builder.build();
    }

    @Override
    public SurveyButton read(Protocol protocol) throws IOException {
      // A fresh Builder keeps earlier values out of the result.
      return read(protocol, new Builder());
    }
  }
}
