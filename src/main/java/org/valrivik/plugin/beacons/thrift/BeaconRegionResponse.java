/*
 * Holds a response made of a required status code and an optional list of beacon groups, and
 * converts it to and from the Thrift wire format and Android Parcels. Instances come only from the
 * Builder or from a Parcel. The adapter's read fills a Builder one field at a time and finishes
 * with build(), which rejects a missing status code. The adapter's write always emits field 1 and
 * emits field 2 only when the list is non-null. The Parcel path writes both fields with writeValue
 * and reads them back in the same order.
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
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BeaconRegionResponse implements Struct, Parcelable
{
    /**
     * Given to Parcel.readValue so that the enum and the list elements can be rebuilt with this
     * class's loader.
     */
    private static final ClassLoader CLASS_LOADER = BeaconRegionResponse.class.getClassLoader();

    /**
     * One shared adapter instance; write(Protocol) delegates to it, and the same object serves
     * every read of this type.
     */
    public static final Adapter<BeaconRegionResponse, Builder> ADAPTER = new BeaconRegionResponseAdapter();

    public static final Parcelable.Creator<BeaconRegionResponse> CREATOR = new Parcelable.Creator<BeaconRegionResponse>() {
        @Override
        public BeaconRegionResponse createFromParcel(Parcel in) {
            return new BeaconRegionResponse(in);
        }

        @Override
        public BeaconRegionResponse[] newArray(int size) {
            return new BeaconRegionResponse[size];
        }
    };

    public final BeaconsStatusCode statusCode;

    public final List<BeaconGroup> beaconGroups;

    private BeaconRegionResponse(Parcel in) {
        // The read order must match writeToParcel (statusCode, then beaconGroups), or the casts
        // receive the wrong values.
        this.statusCode = (BeaconsStatusCode) in.readValue(CLASS_LOADER);
        this.beaconGroups = (List<BeaconGroup>) in.readValue(CLASS_LOADER);
    }

    private BeaconRegionResponse(Builder builder) {
        this.statusCode = builder.statusCode;
        // An unmodifiable view, not a copy, so later changes to the list passed to the builder
        // show through here; null stays null so the adapter can leave field 2 out.
        this.beaconGroups = builder.beaconGroups == null ? null : Collections.unmodifiableList(builder.beaconGroups);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(statusCode);
        dest.writeValue(beaconGroups);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof BeaconRegionResponse)) {
            return false;
        }

        BeaconRegionResponse that = (BeaconRegionResponse) other;
        // Each field matches when both sides hold the same reference or equal values; a null
        // beaconGroups matches only another null.
        return (this.statusCode == that.statusCode || this.statusCode.equals(that.statusCode))
            && (this.beaconGroups == that.beaconGroups || (this.beaconGroups != null && this.beaconGroups.equals(that.beaconGroups)));
    }


    @Override
    public int hashCode() {
        // Each field is XORed in and then multiplied, so field order affects the result; a null
        // list contributes 0 before its multiply.
        int code = 16777619;
        code ^= this.statusCode.hashCode();
        code *= 0x811c9dc5;
        code ^= (this.beaconGroups == null) ? 0 : this.beaconGroups.hashCode();
        code *= 0x811c9dc5;
        return code;
    }

    @Override
    public String toString() {
        return "BeaconRegionResponse{"
            + "statusCode=" + statusCode
            + ", beaconGroups=" + beaconGroups
            + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Mutable and reusable: reset() clears both fields, and the copy constructor shares the
     * source's list reference rather than copying it.
     */
    public static final class Builder implements StructBuilder<BeaconRegionResponse> {
        private BeaconsStatusCode statusCode;
        private List<BeaconGroup> beaconGroups;

        public Builder() {
        }

        public Builder(BeaconRegionResponse source) {
            this.statusCode = source.statusCode;
            this.beaconGroups = source.beaconGroups;
        }

        /**
         * Null is rejected here, so statusCode can only be unset on a fresh or reset builder.
         */
        public Builder statusCode(BeaconsStatusCode statusCode) {
            if (statusCode == null) {
                throw new NullPointerException("Required field 'statusCode' cannot be null");
            }
            this.statusCode = statusCode;
            return this;
        }

        public Builder beaconGroups(List<BeaconGroup> beaconGroups) {
            this.beaconGroups = beaconGroups;
            return this;
        }

        @Override
        public BeaconRegionResponse build() {
            // Catches a builder whose statusCode was never set, including a read whose input had
            // no field 1.
            if (this.statusCode == null) {
                throw new IllegalStateException("Required field 'statusCode' is missing");
            }
            return new BeaconRegionResponse(this);
        }

        @Override
        public void reset() {
            this.statusCode = null;
            this.beaconGroups = null;
        }
    }

    private static final class BeaconRegionResponseAdapter implements Adapter<BeaconRegionResponse, Builder> {
        @Override
        public void write(Protocol protocol, BeaconRegionResponse struct) throws IOException {
            protocol.writeStructBegin("BeaconRegionResponse");
            // Field ids 1 and 2 are the wire identifiers that read() switches on; the names are
            // only labels for the protocol.
            protocol.writeFieldBegin("statusCode", 1, TType.I32);
            protocol.writeI32(struct.statusCode.value);
            protocol.writeFieldEnd();
            if (struct.beaconGroups != null) {
                protocol.writeFieldBegin("beaconGroups", 2, TType.LIST);
                // The list header carries the element type and the count, and each element is then
                // written by BeaconGroup's own adapter.
                protocol.writeListBegin(TType.STRUCT, struct.beaconGroups.size());
                for (BeaconGroup _item0 : struct.beaconGroups) {
                    BeaconGroup.ADAPTER.write(protocol, _item0);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            // The stop marker ends the struct; read() loops until it sees it.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public BeaconRegionResponse read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Fields may arrive in any order; ids this class does not know, or known ids carrying
            // the wrong type, are skipped rather than rejected.
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                    if (field.typeId == TType.I32) {
                        int temp = protocol.readI32();
                        // An unknown enum number fails the whole read instead of being skipped,
                        // because the field is required.
                        BeaconsStatusCode value = BeaconsStatusCode.findByValue(temp);
                        if (value == null) {
                            throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type BeaconsStatusCode: " + temp);
                        }
                        builder.statusCode(value);
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId);
                    }
                    break;
                    case 2:
                    if (field.typeId == TType.LIST) {
                        ListMetadata metadata = protocol.readListBegin();
                        // Presized to the declared count; a header with size 3 leads to exactly
                        // three BeaconGroup reads.
                        List<BeaconGroup> _list0 = new ArrayList<BeaconGroup>(metadata.size);
                        for (int _i1 = 0; _i1 < metadata.size; ++_i1) {
                            BeaconGroup _item2;
                            _item2 = BeaconGroup.ADAPTER.read(protocol);
                            _list0.add(_item2);
                        }
                        protocol.readListEnd();
                        builder.beaconGroups(_list0);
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
        public BeaconRegionResponse read(Protocol protocol) throws IOException {
            // A fresh Builder on each call keeps values from an earlier read out of this one.
            return read(protocol, new Builder());
        }
    }
}
