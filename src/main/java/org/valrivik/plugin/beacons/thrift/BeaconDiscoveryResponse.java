/*
 * Defines an immutable Thrift struct for a discovery reply: a required BeaconsStatusCode and an
 * optional BeaconGroup. ADAPTER decodes field 1 from an i32 through BeaconsStatusCode.findByValue
 * and field 2 as a nested struct, skipping wrong types and unknown ids. On write it omits field 2
 * when updatedGroup is null. Builder enforces only statusCode. The Parcel path writes and reads
 * both fields in a fixed order through readValue and writeValue.
 */
package org.valrivik.plugin.beacons.thrift;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class BeaconDiscoveryResponse implements Struct, android.os.Parcelable {

    private BeaconDiscoveryResponse(Builder builder) {
        // updatedGroup may be null here. Only statusCode has been checked by build.
        this.statusCode = builder.statusCode;
        this.updatedGroup = builder.updatedGroup;
    }

    @Override
    public void write(Protocol proto) throws IOException {
        ADAPTER.write(proto, this);
    }

    public static final Adapter<BeaconDiscoveryResponse, Builder> ADAPTER = new BeaconDiscoveryResponseAdapter();

    private static final class BeaconDiscoveryResponseAdapter implements Adapter<BeaconDiscoveryResponse, Builder> {

        public BeaconDiscoveryResponse read(Protocol protocol) throws IOException {
            // Uses a fresh Builder per read, so a missing updatedGroup stays null.
            return read(protocol, new Builder());
        }

        @Override
        public BeaconDiscoveryResponse read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        // A field 1 with a type other than I32 is skipped, which leaves statusCode
                        // unset, so build throws.
                        if (field.typeId == TType.I32) {
                            int temp = protocol.readI32();
                            // findByValue returns null for a number with no matching constant.
                            // That aborts the whole read with a PROTOCOL_ERROR instead of skipping
                            // the field.
                            BeaconsStatusCode tempEnum = BeaconsStatusCode.findByValue(temp);
                            if (tempEnum == null) {
                                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type BeaconsStatusCode: " + temp);
                            }
                             builder.statusCode(tempEnum);
                        } else {
                             ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.STRUCT) {
                            // Decodes the nested group with BeaconGroup's own adapter, which
                            // consumes the struct up to its STOP.
                            builder.updatedGroup(BeaconGroup.ADAPTER.read(protocol));
                        } else {
                             ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                     // Unknown field ids are skipped, so input carrying extra fields still
                     // decodes.
                     ProtocolUtil.skip(protocol, field.typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // build fails if statusCode was never read, while a missing updatedGroup is allowed.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, BeaconDiscoveryResponse struct) throws IOException {
            protocol.writeStructBegin("BeaconDiscoveryResponse");
            protocol.writeFieldBegin("statusCode", 1, TType.I32);
            // Writes the enum's numeric value, which is what findByValue maps back on read.
            protocol.writeI32(struct.statusCode.value);
            protocol.writeFieldEnd();
            // The optional field is left out when null, and the reader then leaves it null.
            if (struct.updatedGroup != null) {
                protocol.writeFieldBegin("updatedGroup", 2, TType.STRUCT);
                BeaconGroup.ADAPTER.write(protocol, struct.updatedGroup);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class Builder implements StructBuilder<BeaconDiscoveryResponse> {
        private BeaconsStatusCode statusCode;
        private BeaconGroup updatedGroup;

        public Builder() {
        }

        /**
         * Copies both references so a changed copy can be built from an existing instance.
         */
        public Builder(BeaconDiscoveryResponse toBuildFrom) {
            this.statusCode = toBuildFrom.statusCode;
            this.updatedGroup = toBuildFrom.updatedGroup;
        }

        public Builder statusCode(BeaconsStatusCode statusCode) {
            if (statusCode == null) {
                throw new NullPointerException("Required field 'statusCode' cannot be null");
            }
            this.statusCode = statusCode;
            return this;
        }

        /**
         * Unlike statusCode, null is accepted here, which marks the field as absent.
         */
        public Builder updatedGroup(BeaconGroup updatedGroup) {
            this.updatedGroup = updatedGroup;
            return this;
        }

        @Override
        public void reset() {
            this.statusCode = null;
            this.updatedGroup = null;
        }

        @Override
        public BeaconDiscoveryResponse build() {
            // Only statusCode is checked, so a response without a group is valid.
            if (this.statusCode == null) {
                throw new IllegalStateException("Required field 'statusCode' is missing");
            }
            return new BeaconDiscoveryResponse(this);
        }
    }

    public final BeaconsStatusCode statusCode;

    public final BeaconGroup updatedGroup;


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(android.os.Parcel out, int flags) {
        // The order, statusCode then updatedGroup, must match the Parcel constructor's reads.
        out.writeValue(this.statusCode);
        out.writeValue(this.updatedGroup);
    }

    @SuppressWarnings("unchecked")
    private static final ClassLoader CLASS_LOADER = BeaconDiscoveryResponse.class.getClassLoader();

    public static final android.os.Parcelable.Creator<BeaconDiscoveryResponse> CREATOR = new android.os.Parcelable.Creator<BeaconDiscoveryResponse>() {
        @Override
        public BeaconDiscoveryResponse createFromParcel(android.os.Parcel in) {
            return new BeaconDiscoveryResponse(in);
        }

        @Override
        public BeaconDiscoveryResponse[] newArray(int size) {
            return new BeaconDiscoveryResponse[size];
        }
    };

    private BeaconDiscoveryResponse(android.os.Parcel in) {
        // Reads in write order. A null updatedGroup written by writeToParcel comes back as null.
        this.statusCode = (BeaconsStatusCode) in.readValue(CLASS_LOADER);
        this.updatedGroup = (BeaconGroup) in.readValue(CLASS_LOADER);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof BeaconDiscoveryResponse)) return false;
        BeaconDiscoveryResponse o = (BeaconDiscoveryResponse) other;
        // updatedGroup is compared null-safely. Two nulls pass the reference test, and a null
        // against a non-null is unequal.
        return (this.statusCode == o.statusCode || this.statusCode.equals(o.statusCode))
                && (this.updatedGroup == o.updatedGroup || (this.updatedGroup != null && this.updatedGroup.equals(o.updatedGroup)));
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // Mixes statusCode's hash into the result, then multiplies by a second constant before the
        // next field.
        hashCode = hashCode * 0x01000193 ^ this.statusCode.hashCode();
        hashCode = hashCode * -2128831035;
        // A null group contributes 0, so responses without a group hash only by statusCode.
        hashCode = hashCode ^ ((this.updatedGroup == null) ? 0 : this.updatedGroup.hashCode());
        hashCode = hashCode * -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        return "BeaconDiscoveryResponse{"
                + "statusCode=" + this.statusCode
                + ", updatedGroup=" + this.updatedGroup
                + "}";
    }
}
