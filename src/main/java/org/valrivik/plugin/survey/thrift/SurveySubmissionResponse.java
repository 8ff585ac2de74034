/*
 * Immutable reply to a submission, holding a required status plus an optional URL, an optional
 * replacement form and optional alert text. The Builder requires a non-null status. The adapter
 * writes the status as I32 field 1 using the enum's code, and writes the other three fields only
 * when set. read maps the code back through SurveyStatus.findByValue. The Parcel path writes and
 * reads the four fields in the same order.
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

public final class SurveySubmissionResponse implements Struct, Parcelable {
  public static final Adapter<SurveySubmissionResponse, Builder> ADAPTER = new SurveySubmissionResponseAdapter();

  private static final ClassLoader CLASS_LOADER = SurveySubmissionResponse.class.getClassLoader();

  /**
   * Non-null for every builder-made response, because build refuses a missing status.
   */
  public final SurveyStatus status;
  public final String url;
  /**
   * A nested struct, encoded and decoded by SurveyForm's own adapter.
   */
  public final SurveyForm form;
  public final String alert;

  private SurveySubmissionResponse(Builder builder) {
    this.status = builder.status;
    this.url = builder.url;
    this.form = builder.form;
    this.alert = builder.alert;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveySubmissionResponse)) return false;
    SurveySubmissionResponse that = (SurveySubmissionResponse) other;
    // Comparison includes the nested form, so it depends on how SurveyForm defines equals.
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.url, that.url)
        && Objects.equals(this.form, that.form)
        && Objects.equals(this.alert, that.alert);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, url, form, alert);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The writes happen in this order, and the Parcel constructor casts each value back in the
    // same positions.
    dest.writeValue(this.status);
    dest.writeValue(this.url);
    dest.writeValue(this.form);
    dest.writeValue(this.alert);
  }

  public static final Creator<SurveySubmissionResponse> CREATOR = new Creator<SurveySubmissionResponse>() {
    @Override
    public SurveySubmissionResponse createFromParcel(Parcel source) {
      return new SurveySubmissionResponse(source);
    }

    @Override
    public SurveySubmissionResponse[] newArray(int size) {
      return new SurveySubmissionResponse[size];
    }
  };

  private SurveySubmissionResponse(Parcel source) {
    this.status = (SurveyStatus) source.readValue(CLASS_LOADER);
    this.url = (String) source.readValue(CLASS_LOADER);
    this.form = (SurveyForm) source.readValue(CLASS_LOADER);
    this.alert = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveySubmissionResponse> {
    private SurveyStatus status;
    private String url;
    private SurveyForm form;
    private String alert;

    public Builder() {
    }

    public Builder(SurveySubmissionResponse struct) {
      this.status = struct.status;
      this.url = struct.url;
      this.form = struct.form;
      this.alert = struct.alert;
    }

    public Builder status(SurveyStatus status) {
      // Status is required, so null is refused as soon as it is passed in.
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder form(SurveyForm form) {
      this.form = form;
      return this;
    }

    public Builder alert(String alert) {
      this.alert = alert;
      return this;
    }

    @Override
    public SurveySubmissionResponse build() {
      // Only status is checked; url, form and alert may all be absent.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      return new SurveySubmissionResponse(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.url = null;
      this.form = null;
      this.alert = null;
    }
  }

  private static final class SurveySubmissionResponseAdapter implements Adapter<SurveySubmissionResponse, Builder> {
    @Override
    public void write(Protocol protocol, SurveySubmissionResponse struct) throws IOException {
      protocol.writeStructBegin("SurveySubmissionResponse");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Writes the enum's numeric code rather than its name; for example, SUBMISSION_REJECTED goes
      // out as 422.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      if (struct.url != null) {
        protocol.writeFieldBegin("url", 2, TType.STRING);
        protocol.writeString(struct.url);
        protocol.writeFieldEnd();
      }
      // The nested form is written only when present, so a reply without a new form carries no
      // field 3.
      if (struct.form != null) {
        protocol.writeFieldBegin("form", 3, TType.STRUCT);
        SurveyForm.ADAPTER.write(protocol, struct.form);
        protocol.writeFieldEnd();
      }
      if (struct.alert != null) {
        protocol.writeFieldBegin("alert", 4, TType.STRING);
        protocol.writeString(struct.alert);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveySubmissionResponse read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An unknown code makes findByValue return null, and the field is then dropped
              // without any error. For example, a reply with status 500 leaves status unset, and
              // build below throws IllegalStateException.
              SurveyStatus value = SurveyStatus.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.url(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
              // The nested form is decoded by SurveyForm's adapter, which consumes the form's own
              // fields up to its stop marker before this loop continues.
              SurveyForm value = SurveyForm.ADAPTER.read(protocol);
              builder.form(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.alert(value);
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
      // Fails when no recognizable status was read, even if the URL, form or alert arrived.
      return builder.build();
    }

    @Override
    public SurveySubmissionResponse read(Protocol protocol) throws IOException {
      // Each call starts from an empty builder, so values from earlier reads never leak into a new
      // response.
      return read(protocol, new Builder());
    }
  }
}
