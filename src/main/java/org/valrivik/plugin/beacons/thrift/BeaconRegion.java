/*
 * Describes one region by a required uuid plus optional major and minor numbers, each kept in two
 * forms: 32-bit fields with ids 4 and 5, and 16-bit deprecated fields with ids 2 and 3. The value
 * is immutable, comes from the Builder, is encoded by ADAPTER and can also pass through a Parcel.
 * BeaconGroup keeps these in a set and encodes each with this adapter, so equals and hashCode here
 * decide which regions count as duplicates. The two forms are stored independently; nothing
 * converts one into the other.
 */
package org.valrivik.plugin.beacons.thrift;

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

public final class BeaconRegion implements Struct, Parcelable {
    /**
     * Lets readValue resolve the boxed types it unpacks.
     */
    private static final ClassLoader CLASS_LOADER = BeaconRegion.class.getClassLoader();

    public static final Parcelable.Creator<BeaconRegion> CREATOR =
            new Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            return new BeaconRegion(source);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };

    public static final Adapter<BeaconRegion, Builder> ADAPTER = new BeaconRegionAdapter();

    public final String uuid;

    /**
     * The 32-bit form, field id 4; null means absent, and the field is then left off the wire.
     */
    public final Integer major;

    public final Integer minor;

    /**
     * The 16-bit form under field id 2, held alongside major and not derived from it; null when
     * absent.
     */
    public final Short major_deprecated;

    public final Short minor_deprecated;

    /**
     * Order must match writeToParcel; readValue returns null for values written as null, so absent
     * optional fields stay null after the round trip.
     */
    private BeaconRegion(Parcel in) {
        this.uuid = (String) in.readValue(CLASS_LOADER);
        this.major = (Integer) in.readValue(CLASS_LOADER);
        this.minor = (Integer) in.readValue(CLASS_LOADER);
        this.major_deprecated = (Short) in.readValue(CLASS_LOADER);
        this.minor_deprecated = (Short) in.readValue(CLASS_LOADER);
    }

    private BeaconRegion(Builder builder) {
        this.uuid = builder.uuid;
        this.major = builder.major;
        this.minor = builder.minor;
        this.major_deprecated = builder.major_deprecated;
        this.minor_deprecated = builder.minor_deprecated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.uuid);
        dest.writeValue(this.major);
        dest.writeValue(this.minor);
        dest.writeValue(this.major_deprecated);
        dest.writeValue(this.minor_deprecated);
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
        if (!(other instanceof BeaconRegion)) {
            return false;
        }
        BeaconRegion that = (BeaconRegion) other;
        // uuid is compared without a null guard, relying on build() having required it; each
        // optional field matches when both sides are null or both hold equal values.
        return (this.uuid == that.uuid || this.uuid.equals(that.uuid))
            && (this.major == that.major || (this.major != null && this.major.equals(that.major)))
            && (this.minor == that.minor || (this.minor != null && this.minor.equals(that.minor)))
            && (this.major_deprecated == that.major_deprecated || (this.major_deprecated != null && this.major_deprecated.equals(that.major_deprecated)))
            && (this.minor_deprecated == that.minor_deprecated || (this.minor_deprecated != null && this.minor_deprecated.equals(that.minor_deprecated)));
    }

    @Override
    public int hashCode() {
        // XORs each field's hash in and multiplies by a fixed constant; absent fields contribute
        // 0. A region with major null and one with major 0 therefore hash alike, since Integer 0
        // hashes to 0, and only equals tells them apart.
        int hashCode = 16777619;
        hashCode ^= this.uuid.hashCode();
        hashCode *= 0x811C9DC5;
        hashCode ^= (this.major == null ? 0 : this.major.hashCode());
        hashCode *= 0x811C9DC5;
        hashCode ^= (this.minor == null ? 0 : this.minor.hashCode());
        hashCode *= 0x811C9DC5;
        hashCode ^= (this.major_deprecated == null ? 0 : this.major_deprecated.hashCode());
        hashCode *= 0x811C9DC5;
        hashCode ^= (this.minor_deprecated == null ? 0 : this.minor_deprecated.hashCode());
        hashCode *= 0x811C9DC5;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BeaconRegion{");
        builder.append("uuid=").append(this.uuid);
        builder.append(", major=").append(this.major);
        builder.append(", minor=").append(this.minor);
        builder.append(", major_deprecated=").append(this.major_deprecated);
        builder.append(", minor_deprecated=").append(this.minor_deprecated);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class BeaconRegionAdapter implements Adapter<BeaconRegion, Builder> {
        @Override
        public void write(Protocol protocol, BeaconRegion struct) throws IOException {
            // Fields go out in the order 1, 4, 5, 2, 3; the reader matches by id, so this order
            // has no effect on decoding.
            protocol.writeStructBegin("BeaconRegion");
            protocol.writeFieldBegin("uuid", 1, TType.STRING);
            protocol.writeString(struct.uuid);
            protocol.writeFieldEnd();
            // Each optional field is written only when non-null, so the unboxing in writeI32 and
            // writeI16 never meets null.
            if (struct.major != null) {
                protocol.writeFieldBegin("major", 4, TType.I32);
                protocol.writeI32(struct.major);
                protocol.writeFieldEnd();
            }
            if (struct.minor != null) {
                protocol.writeFieldBegin("minor", 5, TType.I32);
                protocol.writeI32(struct.minor);
                protocol.writeFieldEnd();
            }
            if (struct.major_deprecated != null) {
                protocol.writeFieldBegin("major_deprecated", 2, TType.I16);
                protocol.writeI16(struct.major_deprecated);
                protocol.writeFieldEnd();
            }
            if (struct.minor_deprecated != null) {
                protocol.writeFieldBegin("minor_deprecated", 3, TType.I16);
                protocol.writeI16(struct.minor_deprecated);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public BeaconRegion read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.STRING) {
                            String uuid = protocol.readString();
                            builder.uuid(uuid);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.I32) {
                            // The primitive from readI32 is boxed and stored as-is, with no range
                            // check.
                            Integer major = protocol.readI32();
                            builder.major(major);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == TType.I32) {
                            Integer minor = protocol.readI32();
                            builder.minor(minor);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.I16) {
                            // The 16-bit value is stored as sent and not copied into major, so a
                            // peer sending only field 2 yields a region whose major is null.
                            Short major_deprecated = protocol.readI16();
                            builder.major_deprecated(major_deprecated);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.I16) {
                            Short minor_deprecated = protocol.readI16();
                            builder.minor_deprecated(minor_deprecated);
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
        public BeaconRegion read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    /**
     * Only uuid is checked, in its setter (NullPointerException) and in build()
     * (IllegalStateException); the optional setters accept null to clear a value.
     */
    public static final class Builder implements StructBuilder<BeaconRegion> {
        private String uuid;

        private Integer major;

        private Integer minor;

        private Short major_deprecated;

        private Short minor_deprecated;

        public Builder() {
        }

        /**
         * Copies all five fields, so a changed copy can be built from an existing region.
         */
        public Builder(BeaconRegion struct) {
            this.uuid = struct.uuid;
            this.major = struct.major;
            this.minor = struct.minor;
            this.major_deprecated = struct.major_deprecated;
            this.minor_deprecated = struct.minor_deprecated;
        }

        public Builder uuid(String uuid) {
            if (uuid == null) {
                throw new NullPointerException("Required field 'uuid' cannot be null");
            }
            this.uuid = uuid;
            return this;
        }

        public Builder major(Integer major) {
            this.major = major;
            return this;
        }

        public Builder minor(Integer minor) {
            this.minor = minor;
            return this;
        }

        public Builder major_deprecated(Short major_deprecated) {
            this.major_deprecated = major_deprecated;
            return this;
        }

        public Builder minor_deprecated(Short minor_deprecated) {
            this.minor_deprecated = minor_deprecated;
            return this;
        }

        @Override
        public BeaconRegion build() {
            if (this.uuid == null) {
                throw new IllegalStateException("Required field 'uuid' is missing");
            }
            return new BeaconRegion(this);
        }

        @Override
        public void reset() {
            this.uuid = null;
            this.major = null;
            this.minor = null;
            this.major_deprecated = null;
            this.minor_deprecated = null;
        }
    }
}
