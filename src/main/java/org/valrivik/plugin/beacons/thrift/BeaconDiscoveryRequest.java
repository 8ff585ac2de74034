/*
 * Defines an immutable Thrift struct with one required field, region, holding a BeaconRegion. It
 * is encoded and decoded through the static ADAPTER using a Thrifty Protocol, and it can also
 * travel in an Android Parcel. Builder rejects a null region both in its setter and in build, so
 * any instance made through Builder has region set. The Parcel constructor reads region back with
 * readValue and does no such check.
 */
package org.valrivik.plugin.beacons.thrift;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class BeaconDiscoveryRequest implements Struct, android.os.Parcelable {

    /**
     * Copies the already validated builder field. Only build calls this, after its null check.
     */
    private BeaconDiscoveryRequest(Builder builder) {
        this.region = builder.region;
    }


    @Override
    public void write(Protocol proto) throws IOException {
        // Delegates to ADAPTER so the instance method and the adapter share one encoding.
        ADAPTER.write(proto, this);
    }

    public static final Adapter<BeaconDiscoveryRequest, Builder> ADAPTER = new BeaconDiscoveryRequestAdapter();

    private static final class BeaconDiscoveryRequestAdapter implements Adapter<BeaconDiscoveryRequest, Builder> {

        public BeaconDiscoveryRequest read(Protocol protocol) throws IOException {
            // Uses a fresh Builder for each read, so no state is left over from an earlier decode.
            return read(protocol, new Builder());
        }

        @Override
        public BeaconDiscoveryRequest read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Reads field headers until the STOP marker, which the writer emits after the last
            // field.
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        // Field 1 is accepted only as a STRUCT. With any other type it is skipped,
                        // region stays unset, and build then throws IllegalStateException.
                        if (field.typeId == TType.STRUCT) {
                            builder.region(BeaconRegion.ADAPTER.read(protocol));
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
            // Throws IllegalStateException if no valid region field was read.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, BeaconDiscoveryRequest struct) throws IOException {
            protocol.writeStructBegin("BeaconDiscoveryRequest");
            protocol.writeFieldBegin("region", 1, TType.STRUCT);
            // Region is required, so it is always written, with no presence check.
            BeaconRegion.ADAPTER.write(protocol, struct.region);
            protocol.writeFieldEnd();
            // The STOP marker ends the read loop on the other side.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class Builder implements StructBuilder<BeaconDiscoveryRequest> {
        private BeaconRegion region;

        public Builder() {
        }

        /**
         * Copies the reference so a changed copy can be built from an existing instance.
         */
        public Builder(BeaconDiscoveryRequest toBuildFrom) {
            this.region = toBuildFrom.region;
        }

        public Builder region(BeaconRegion region) {
            if (region == null) {
                throw new NullPointerException("Required field 'region' cannot be null");
            }
            this.region = region;
            return this;
        }

        @Override
        public void reset() {
            // After reset, region must be set again before build succeeds.
            this.region = null;
        }

        @Override
        public BeaconDiscoveryRequest build() {
            if (this.region == null) {
                throw new IllegalStateException("Required field 'region' is missing");
            }
            return new BeaconDiscoveryRequest(this);
        }
    }

    public final BeaconRegion region;


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(android.os.Parcel out, int flags) {
        // Must write the same values, in the same order, that the Parcel constructor reads.
        out.writeValue(this.region);
    }

    /**
     * Passed to readValue so Parcel can find the classes of this package when reading the value.
     */
    @SuppressWarnings("unchecked")
    private static final ClassLoader CLASS_LOADER = BeaconDiscoveryRequest.class.getClassLoader();

    public static final android.os.Parcelable.Creator<BeaconDiscoveryRequest> CREATOR = new android.os.Parcelable.Creator<BeaconDiscoveryRequest>() {
        @Override
        public BeaconDiscoveryRequest createFromParcel(android.os.Parcel in) {
            return new BeaconDiscoveryRequest(in);
        }

        @Override
        public BeaconDiscoveryRequest[] newArray(int size) {
            return new BeaconDiscoveryRequest[size];
        }
    };

    private BeaconDiscoveryRequest(android.os.Parcel in) {
        // Casts the read value back to BeaconRegion, with no null check.
        this.region = (BeaconRegion) in.readValue(CLASS_LOADER);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof BeaconDiscoveryRequest)) return false;
        BeaconDiscoveryRequest o = (BeaconDiscoveryRequest) other;
        // The reference test covers identical objects. Otherwise equality falls to
        // BeaconRegion.equals.
        return (this.region == o.region || this.region.equals(o.region));
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // Hashes only region, the same field equals compares, so equal requests get equal hash
        // codes.
        hashCode = hashCode * 0x01000193 ^ this.region.hashCode();
        hashCode = hashCode * -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        return "BeaconDiscoveryRequest{"
                + "region=" + this.region
                + "}";
    }
}
