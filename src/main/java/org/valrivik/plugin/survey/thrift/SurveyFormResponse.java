/*
 * Carries a required status and an optional form. In Thrift these are field 1, an i32 status code,
 * and field 2, a nested struct written and read by SurveyForm.ADAPTER. The Builder enforces that
 * status is set: its setter rejects null, and build() throws while status is still missing. The
 * adapter's read fills a Builder field by field and finishes with build(). Parcelable support
 * writes and reads the two fields in one fixed order.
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

public final class SurveyFormResponse implements Struct, Parcelable {
  public static final Adapter<SurveyFormResponse, Builder> ADAPTER = new SurveyFormResponseAdapter();

  private static final ClassLoader CLASS_LOADER = SurveyFormResponse.class.getClassLoader();

  public final SurveyStatus status;
  public final SurveyForm form;

  private SurveyFormResponse(Builder builder) {
    this.status = builder.status;
    this.form = builder.form;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveyFormResponse)) return false;
    SurveyFormResponse that = (SurveyFormResponse) other;
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.form, that.form);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, form);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads status first and form second, so both methods must change
    // together.
    dest.writeValue(this.status);
    dest.writeValue(this.form);
  }

  public static final Creator<SurveyFormResponse> CREATOR = new Creator<SurveyFormResponse>() {
    @Override
    public SurveyFormResponse createFromParcel(Parcel source) {
      return new SurveyFormResponse(source);
    }

    @Override
    public SurveyFormResponse[] newArray(int size) {
      return new SurveyFormResponse[size];
    }
  };

  private SurveyFormResponse(Parcel source) {
    this.status = (SurveyStatus) source.readValue(CLASS_LOADER);
    this.form = (SurveyForm) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveyFormResponse> {
    private SurveyStatus status;
    private SurveyForm form;

    public Builder() {
    }

    public Builder(SurveyFormResponse struct) {
      this.status = struct.status;
      this.form = struct.form;
    }

    public Builder status(SurveyStatus status) {
      // Fails at once on null instead of waiting for build(); only reset() or a new Builder leaves
      // status null.
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder form(SurveyForm form) {
      this.form = form;
      return this;
    }

    @Override
    public SurveyFormResponse build() {
      // Status can still be null here after a fresh Builder, after reset(), or after reading a
      // stream with no usable field 1.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new SurveyFormResponse(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.form = null;
    }
  }

  private static final class SurveyFormResponseAdapter implements Adapter<SurveyFormResponse, Builder> {
    @Override
    public void write(Protocol protocol, SurveyFormResponse struct) throws IOException {
      protocol.writeStructBegin("SurveyFormResponse");
      // Written without a null check because it relies on status being set, which build()
      // enforces; only its numeric value goes on the wire.
      protocol.writeFieldBegin("status", 1, TType.I32);
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      // An absent form is omitted from the stream, so a reader gets form == null.
      if (struct.form != null) {
        protocol.writeFieldBegin("form", 2, TType.STRUCT);
        SurveyForm.ADAPTER.write(protocol, struct.form);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyFormResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // The i32 is mapped back through SurveyStatus.findByValue. When that yields null,
              // the code is dropped and status stays unset. For example, a stream holding only
              // field 1 with an unmapped code makes build() fail with "Required field 'status' is
              // missing".
              SurveyStatus value = SurveyStatus.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRUCT) {
              // SurveyForm's own adapter reads the nested struct; it has to consume the struct
              // through its STOP so that this loop resumes at the next field header.
              SurveyForm value = SurveyForm.ADAPTER.read(protocol);
              builder.form(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so extra fields in the stream don't break parsing.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public SurveyFormResponse read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
