/*
 * Carries a single required status code as an immutable Thrift struct that can also travel in an
 * Android Parcel. The Builder requires the code to be non-null. The adapter writes the enum's
 * numeric value as field 1, and on reading maps the number back to a BeaconsStatusCode, rejecting
 * numbers with no match. The Parcel path stores the enum object itself through writeValue and
 * readValue rather than the number.
 */
package org.valrivik.plugin.beacons.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class BeaconGroupMonitoringResponse implements Struct, Parcelable {
    /**
     * Given to readValue so the Parcel can resolve the enum class when unpacking.
     */
    private static final ClassLoader CLASS_LOADER = BeaconGroupMonitoringResponse.class.getClassLoader();

    public static final Parcelable.Creator<BeaconGroupMonitoringResponse> CREATOR =
            new Parcelable.Creator<BeaconGroupMonitoringResponse>() {
        @Override
        public BeaconGroupMonitoringResponse createFromParcel(Parcel source) {
            return new BeaconGroupMonitoringResponse(source);
        }

        @Override
        public BeaconGroupMonitoringResponse[] newArray(int size) {
            return new BeaconGroupMonitoringResponse[size];
        }
    };

    public static final Adapter<BeaconGroupMonitoringResponse, Builder> ADAPTER = new BeaconGroupMonitoringResponseAdapter();

    public final BeaconsStatusCode statusCode;

    /**
     * Mirrors writeToParcel, which writes this single value in the same position.
     */
    private BeaconGroupMonitoringResponse(Parcel in) {
        this.statusCode = (BeaconsStatusCode) in.readValue(CLASS_LOADER);
    }

    private BeaconGroupMonitoringResponse(Builder builder) {
        this.statusCode = builder.statusCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.statusCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof BeaconGroupMonitoringResponse)) {
            return false;
        }
        BeaconGroupMonitoringResponse that = (BeaconGroupMonitoringResponse) other;
        // statusCode is dereferenced without a null check, relying on build() having guaranteed
        // it.
        return (this.statusCode == that.statusCode || this.statusCode.equals(that.statusCode));
    }

    @Override
    public int hashCode() {
        // XORs the code's hash into the seed and multiplies by a fixed constant, the same scheme
        // BeaconGroup and BeaconRegion use.
        int hashCode = 16777619;
        hashCode ^= this.statusCode.hashCode();
        hashCode *= 0x811C9DC5;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BeaconGroupMonitoringResponse{");
        builder.append("statusCode=").append(this.statusCode);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class BeaconGroupMonitoringResponseAdapter implements Adapter<BeaconGroupMonitoringResponse, Builder> {
        @Override
        public void write(Protocol protocol, BeaconGroupMonitoringResponse struct) throws IOException {
            protocol.writeStructBegin("BeaconGroupMonitoringResponse");
            // Only the enum's numeric value goes on the wire, so renaming constants leaves encoded
            // data readable, but changing their values does not.
            protocol.writeFieldBegin("statusCode", 1, TType.I32);
            protocol.writeI32(struct.statusCode.value);
            protocol.writeFieldEnd();
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public BeaconGroupMonitoringResponse read(Protocol protocol, Builder builder) throws IOException {
            // Reads field headers until STOP. Field 1 with any type other than I32 is skipped, as
            // is any other field id; if no usable field 1 appears, build() throws
            // IllegalStateException.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.I32) {
                            int _tmpValue = protocol.readI32();
                            // A null lookup result becomes a ThriftException of kind
                            // PROTOCOL_ERROR, so an unexpected number fails the whole read instead
                            // of leaving the field unset.
                            BeaconsStatusCode statusCode = BeaconsStatusCode.findByValue(_tmpValue);
                            if (statusCode == null) {
                                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type BeaconsStatusCode: " + _tmpValue);
                            }
                            builder.statusCode(statusCode);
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
        public BeaconGroupMonitoringResponse read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    /**
     * The setter rejects null immediately, and build() rejects a builder whose status code was
     * never set.
     */
    public static final class Builder implements StructBuilder<BeaconGroupMonitoringResponse> {
        private BeaconsStatusCode statusCode;

        public Builder() {
        }

        public Builder(BeaconGroupMonitoringResponse struct) {
            this.statusCode = struct.statusCode;
        }

        public Builder statusCode(BeaconsStatusCode statusCode) {
            if (statusCode == null) {
                throw new NullPointerException("Required field 'statusCode' cannot be null");
            }
            this.statusCode = statusCode;
            return this;
        }

        @Override
        public BeaconGroupMonitoringResponse build() {
            if (this.statusCode == null) {
                throw new IllegalStateException("Required field 'statusCode' is missing");
            }
            return new BeaconGroupMonitoringResponse(this);
        }

        @Override
        public void reset() {
            this.statusCode = null;
        }
    }
}
