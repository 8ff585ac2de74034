/*
 * Holds a response made of a required status code and two optional strings, a master key and a
 * user identifier, and converts it to and from the Thrift wire format and Android Parcels.
 * Instances come only from the Builder or from a Parcel. The adapter reads fields into a Builder
 * until the stop marker and then calls build(), which requires the status code. On write, field 1
 * is always emitted, while fields 2 and 3 are emitted only when non-null, so a null string
 * round-trips as an absent field. The Parcel path writes the three fields in a fixed order that
 * the Parcel constructor reads back in the same order.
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

public final class BleAuthConfigResponse implements Struct, Parcelable
{
    /**
     * Passed to readValue so that the status enum can be rebuilt with this class's loader.
     */
    private static final ClassLoader CLASS_LOADER = BleAuthConfigResponse.class.getClassLoader();

    /**
     * Stateless adapter shared by every instance; write(Protocol) simply hands this object to it.
     */
    public static final Adapter<BleAuthConfigResponse, Builder> ADAPTER = new BleAuthConfigResponseAdapter();

    public static final Parcelable.Creator<BleAuthConfigResponse> CREATOR = new Parcelable.Creator<BleAuthConfigResponse>() {
        @Override
        public BleAuthConfigResponse createFromParcel(Parcel in) {
            return new BleAuthConfigResponse(in);
        }

        @Override
        public BleAuthConfigResponse[] newArray(int size) {
            return new BleAuthConfigResponse[size];
        }
    };

    public final BeaconsStatusCode statusCode;

    public final String masterKey;

    public final String userIdentifier;

    private BleAuthConfigResponse(Parcel in) {
        // Must read in the order writeToParcel writes: statusCode, masterKey, userIdentifier.
        this.statusCode = (BeaconsStatusCode) in.readValue(CLASS_LOADER);
        this.masterKey = (String) in.readValue(CLASS_LOADER);
        this.userIdentifier = (String) in.readValue(CLASS_LOADER);
    }

    private BleAuthConfigResponse(Builder builder) {
        // Strings are immutable, so plain assignment keeps the built object independent of later
        // builder changes.
        this.statusCode = builder.statusCode;
        this.masterKey = builder.masterKey;
        this.userIdentifier = builder.userIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(statusCode);
        dest.writeValue(masterKey);
        dest.writeValue(userIdentifier);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof BleAuthConfigResponse)) {
            return false;
        }

        BleAuthConfigResponse that = (BleAuthConfigResponse) other;
        // Each field is compared by reference first and then by equals; a null string equals only
        // another null.
        return (this.statusCode == that.statusCode || this.statusCode.equals(that.statusCode))
            && (this.masterKey == that.masterKey || (this.masterKey != null && this.masterKey.equals(that.masterKey)))
            && (this.userIdentifier == that.userIdentifier || (this.userIdentifier != null && this.userIdentifier.equals(that.userIdentifier)));
    }


    @Override
    public int hashCode() {
        // Folds the fields in order: XOR with the field's hash, then multiply. Null strings add 0
        // but still take the multiply, so null in different positions yields different codes.
        int code = 16777619;
        code ^= this.statusCode.hashCode();
        code *= 0x811c9dc5;
        code ^= (this.masterKey == null) ? 0 : this.masterKey.hashCode();
        code *= 0x811c9dc5;
        code ^= (this.userIdentifier == null) ? 0 : this.userIdentifier.hashCode();
        code *= 0x811c9dc5;
        return code;
    }

    @Override
    public String toString() {
        return "BleAuthConfigResponse{"
            + "statusCode=" + statusCode
            + ", masterKey=" + masterKey
            + ", userIdentifier=" + userIdentifier
            + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Reusable after reset(); the copy constructor lets a caller change one field of an existing
     * response and build a new one.
     */
    public static final class Builder implements StructBuilder<BleAuthConfigResponse> {
        private BeaconsStatusCode statusCode;
        private String masterKey;
        private String userIdentifier;

        public Builder() {
        }

        public Builder(BleAuthConfigResponse source) {
            this.statusCode = source.statusCode;
            this.masterKey = source.masterKey;
            this.userIdentifier = source.userIdentifier;
        }

        /**
         * Rejects null at once; only the two string setters accept null, which means "leave the
         * field out".
         */
        public Builder statusCode(BeaconsStatusCode statusCode) {
            if (statusCode == null) {
                throw new NullPointerException("Required field 'statusCode' cannot be null");
            }
            this.statusCode = statusCode;
            return this;
        }

        public Builder masterKey(String masterKey) {
            this.masterKey = masterKey;
            return this;
        }

        public Builder userIdentifier(String userIdentifier) {
            this.userIdentifier = userIdentifier;
            return this;
        }

        @Override
        public BleAuthConfigResponse build() {
            // A missing statusCode fails here with IllegalStateException, separate from the
            // NullPointerException of the setter.
            if (this.statusCode == null) {
                throw new IllegalStateException("Required field 'statusCode' is missing");
            }
            return new BleAuthConfigResponse(this);
        }

        @Override
        public void reset() {
            this.statusCode = null;
            this.masterKey = null;
            this.userIdentifier = null;
        }
    }

    private static final class BleAuthConfigResponseAdapter implements Adapter<BleAuthConfigResponse, Builder> {
        @Override
        public void write(Protocol protocol, BleAuthConfigResponse struct) throws IOException {
            protocol.writeStructBegin("BleAuthConfigResponse");
            protocol.writeFieldBegin("statusCode", 1, TType.I32);
            protocol.writeI32(struct.statusCode.value);
            protocol.writeFieldEnd();
            // A null masterKey writes nothing, so a reader sees the field as absent rather than as
            // an empty string.
            if (struct.masterKey != null) {
                protocol.writeFieldBegin("masterKey", 2, TType.STRING);
                protocol.writeString(struct.masterKey);
                protocol.writeFieldEnd();
            }
            if (struct.userIdentifier != null) {
                protocol.writeFieldBegin("userIdentifier", 3, TType.STRING);
                protocol.writeString(struct.userIdentifier);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public BleAuthConfigResponse read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Loops field by field until TType.STOP. Ids 2 and 3 are both strings, so each is
            // dispatched by id, never by type.
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                    if (field.typeId == TType.I32) {
                        int temp = protocol.readI32();
                        // findByValue returns null for a number with no matching constant, which
                        // turns into a PROTOCOL_ERROR rather than a skip.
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
                    // A field 2 with the wrong type is skipped, leaving masterKey at whatever the
                    // builder already held.
                    if (field.typeId == TType.STRING) {
                        builder.masterKey(protocol.readString());
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId);
                    }
                    break;
                    case 3:
                    if (field.typeId == TType.STRING) {
                        builder.userIdentifier(protocol.readString());
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId);
                    }
                    break;
                    default:
                    // Unknown ids are skipped through ProtocolUtil, which consumes the value's
                    // bytes so the next readFieldBegin starts at the right place.
                    ProtocolUtil.skip(protocol, field.typeId);
                    break;
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Throws if field 1 never arrived; the optional strings may still be null.
            return builder.build();
        }

        @Override
        public BleAuthConfigResponse read(Protocol protocol) throws IOException {
            // Starts from an empty Builder so that no field carries over between reads.
            return read(protocol, new Builder());
        }
    }
}
