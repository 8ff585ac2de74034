/*
 * Holds one optional form identifier and converts it between Thrift protocols and Android parcels.
 * A Builder collects the value, and build() produces the immutable instance. The nested adapter
 * writes or reads it as a Thrift struct whose only field has id 1, and write() on the instance
 * simply delegates to ADAPTER. The parcel path is separate: writeToParcel and the Parcel
 * constructor must handle the field in the same order.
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

public final class SurveyFormRequest implements Struct, Parcelable {
  public static final Adapter<SurveyFormRequest, Builder> ADAPTER = new SurveyFormRequestAdapter();

  /**
   * Passed to Parcel.readValue so that values read back are resolved against the class loader that
   * loaded this class.
   */
  private static final ClassLoader CLASS_LOADER = SurveyFormRequest.class.getClassLoader();

  public final String formId;

  private SurveyFormRequest(Builder builder) {
    this.formId = builder.formId;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SurveyFormRequest)) return false;
    SurveyFormRequest that = (SurveyFormRequest) other;
    return Objects.equals(this.formId, that.formId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(formId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written with writeValue so that a null formId survives the parcel round trip; the Parcel
    // constructor reads it back with readValue.
    dest.writeValue(this.formId);
  }

  public static final Creator<SurveyFormRequest> CREATOR = new Creator<SurveyFormRequest>() {
    @Override
    public SurveyFormRequest createFromParcel(Parcel source) {
      return new SurveyFormRequest(source);
    }

    @Override
    public SurveyFormRequest[] newArray(int size) {
      return new SurveyFormRequest[size];
    }
  };

  private SurveyFormRequest(Parcel source) {
    this.formId = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<SurveyFormRequest> {
    private String formId;

    public Builder() {
    }

    public Builder(SurveyFormRequest struct) {
      this.formId = struct.formId;
    }

    public Builder formId(String formId) {
      this.formId = formId;
      return this;
    }

    @Override
    public SurveyFormRequest build() {
      // No field is required here, so build() never throws and formId may stay null.
      return new SurveyFormRequest(this);
    }

    @Override
    public void reset() {
      this.formId = null;
    }
  }

  private static final class SurveyFormRequestAdapter implements Adapter<SurveyFormRequest, Builder> {
    @Override
    public void write(Protocol protocol, SurveyFormRequest struct) throws IOException {
      protocol.writeStructBegin("SurveyFormRequest");
      // A null formId is left out of the stream entirely, so reading the bytes back yields a
      // request whose formId is null.
      if (struct.formId != null) {
        protocol.writeFieldBegin("formId", 1, TType.STRING);
        protocol.writeString(struct.formId);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyFormRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields are consumed until the STOP marker. A field with id 1 but a non-string type, or a
      // field with any other id, is skipped with ProtocolUtil.skip so the rest of the struct still
      // parses.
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
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public SurveyFormRequest read(Protocol protocol) throws IOException {
      // Starts from an empty Builder. The two-argument overload can be given a pre-filled builder,
      // and its values stay unless the stream overrides them.
      return read(protocol, new Builder());
    }
  }
}
