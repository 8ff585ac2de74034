/*
 * Holds an immutable record of an id, a name, a notifications flag, a set of regions and optional
 * details that can be encoded with Thrift or passed through an Android Parcel. Instances come from
 * the Builder, which rejects nulls for the four required fields and checks them again in build().
 * The adapter's read loop fills a Builder from the wire and calls build() at the end. On writing,
 * the adapter emits fields 1 to 5 and hands each region to BeaconRegion.ADAPTER, so both classes
 * must agree on how regions are encoded.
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
import com.microsoft.thrifty.protocol.SetMetadata;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class BeaconGroup implements Struct, Parcelable {
    /**
     * Passed to every readValue call so the Parcel can resolve the classes of the values it
     * unpacks.
     */
    private static final ClassLoader CLASS_LOADER = BeaconGroup.class.getClassLoader();

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate arrays of them; it
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<BeaconGroup> CREATOR =
            new Parcelable.Creator<BeaconGroup>() {
        @Override
        public BeaconGroup createFromParcel(Parcel source) {
            return new BeaconGroup(source);
        }

        @Override
        public BeaconGroup[] newArray(int size) {
            return new BeaconGroup[size];
        }
    };

    public static final Adapter<BeaconGroup, Builder> ADAPTER = new BeaconGroupAdapter();

    public final String id;

    public final String name;

    public final Boolean requiresNotifications;

    /**
     * Built instances hold an unmodifiable view, not a copy, so writes through this field throw,
     * but changes to the set originally passed to the Builder still show through.
     */
    public final Set<BeaconRegion> regions;

    /**
     * The only optional field: it may be null, and equals, hashCode and the adapter all guard for
     * that.
     */
    public final String details;

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one without the other
     * misassigns fields or fails the casts.
     */
    private BeaconGroup(Parcel in) {
        this.id = (String) in.readValue(CLASS_LOADER);
        this.name = (String) in.readValue(CLASS_LOADER);
        this.requiresNotifications = (Boolean) in.readValue(CLASS_LOADER);
        this.regions = (Set<BeaconRegion>) in.readValue(CLASS_LOADER);
        this.details = (String) in.readValue(CLASS_LOADER);
    }

    /**
     * Takes values already checked by Builder.build(), so the required fields are non-null here.
     */
    private BeaconGroup(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.requiresNotifications = builder.requiresNotifications;
        this.regions = Collections.unmodifiableSet(builder.regions);
        this.details = builder.details;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeValue(this.name);
        dest.writeValue(this.requiresNotifications);
        dest.writeValue(this.regions);
        dest.writeValue(this.details);
    }

    @Override
    public int describeContents() {
        // Zero signals that the flattened contents hold no file descriptors.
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
        if (!(other instanceof BeaconGroup)) {
            return false;
        }
        // Required fields are compared with equals directly, relying on them being non-null;
        // details gets a null check because it is optional.
        BeaconGroup that = (BeaconGroup) other;
        return (this.id == that.id || this.id.equals(that.id))
            && (this.name == that.name || this.name.equals(that.name))
            && (this.requiresNotifications == that.requiresNotifications || this.requiresNotifications.equals(that.requiresNotifications))
            && (this.regions == that.regions || this.regions.equals(that.regions))
            && (this.details == that.details || (this.details != null && this.details.equals(that.details)));
    }

    @Override
    public int hashCode() {
        // Folds each field in turn by XORing its hash into the running value, then multiplying by
        // a fixed constant, so field order affects the result; a null details contributes 0.
        int hashCode = 16777619;
        hashCode ^= this.id.hashCode();
        hashCode *= 0x811C9DC5;
        hashCode ^= this.name.hashCode();
        hashCode *= 0x811C9DC5;
        hashCode ^= this.requiresNotifications.hashCode();
        hashCode *= 0x811C9DC5;
        hashCode ^= this.regions.hashCode();
        hashCode *= 0x811C9DC5;
        hashCode ^= (this.details == null ? 0 : this.details.hashCode());
        hashCode *= 0x811C9DC5;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BeaconGroup{");
        builder.append("id=").append(this.id);
        builder.append(", name=").append(this.name);
        builder.append(", requiresNotifications=").append(this.requiresNotifications);
        builder.append(", regions=").append(this.regions);
        builder.append(", details=").append(this.details);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Thrift Struct entry point; all encoding lives in ADAPTER.
     */
    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class BeaconGroupAdapter implements Adapter<BeaconGroup, Builder> {
        @Override
        public void write(Protocol protocol, BeaconGroup struct) throws IOException {
            // Fields 1 to 4 are written unconditionally, so a struct from the Builder never omits
            // them; unboxing requiresNotifications for writeBool assumes it is set.
            protocol.writeStructBegin("BeaconGroup");
            protocol.writeFieldBegin("id", 1, TType.STRING);
            protocol.writeString(struct.id);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("name", 2, TType.STRING);
            protocol.writeString(struct.name);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("requiresNotifications", 3, TType.BOOL);
            protocol.writeBool(struct.requiresNotifications);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("regions", 4, TType.SET);
            // The set header records element type STRUCT and the element count, and the reader
            // uses that count to know how many regions follow.
            protocol.writeSetBegin(TType.STRUCT, struct.regions.size());
            for (BeaconRegion _item : struct.regions) {
                BeaconRegion.ADAPTER.write(protocol, _item);
            }
            protocol.writeSetEnd();
            protocol.writeFieldEnd();
            // Field 5 is left out entirely when null rather than written empty, so readers see it
            // as absent.
            if (struct.details != null) {
                protocol.writeFieldBegin("details", 5, TType.STRING);
                protocol.writeString(struct.details);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the field list; read() loops until it sees it.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public BeaconGroup read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.STRING) {
                            String id = protocol.readString();
                            builder.id(id);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.STRING) {
                            String name = protocol.readString();
                            builder.name(name);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.BOOL) {
                            Boolean requiresNotifications = protocol.readBool();
                            builder.requiresNotifications(requiresNotifications);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.SET) {
                            SetMetadata _setMetadata0 = protocol.readSetBegin();
                            // Presized to the announced count. Regions that are equal under
                            // BeaconRegion.equals collapse into one, so a count of 3 with two
                            // identical regions yields a set of 2.
                            Set<BeaconRegion> regions = new HashSet<>(_setMetadata0.size);
                            for (int _i1 = 0; _i1 < _setMetadata0.size; _i1++) {
                                BeaconRegion _item2 = BeaconRegion.ADAPTER.read(protocol);
                                regions.add(_item2);
                            }
                            protocol.readSetEnd();
                            builder.regions(regions);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == TType.STRING) {
                            String details = protocol.readString();
                            builder.details(details);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Runs after every field, skipped ones included, so the protocol is positioned at
                // the next field header.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        @Override
        public BeaconGroup read(Protocol protocol) throws IOException {
            // Supplies a fresh Builder. The two-argument form does not reset the builder it is
            // given, so values left in a reused Builder survive for any field absent on the wire.
            return read(protocol, new Builder());
        }
    }

    /**
     * Setters for required fields throw NullPointerException at once, build() throws
     * IllegalStateException for any that is still unset, and details may stay null.
     */
    public static final class Builder implements StructBuilder<BeaconGroup> {
        private String id;

        private String name;

        private Boolean requiresNotifications;

        private Set<BeaconRegion> regions;

        private String details;

        public Builder() {
        }

        /**
         * Copies field references from an existing group, including its unmodifiable regions view,
         * so build() wraps that view again rather than copying the set.
         */
        public Builder(BeaconGroup struct) {
            this.id = struct.id;
            this.name = struct.name;
            this.requiresNotifications = struct.requiresNotifications;
            this.regions = struct.regions;
            this.details = struct.details;
        }

        public Builder id(String id) {
            if (id == null) {
                throw new NullPointerException("Required field 'id' cannot be null");
            }
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            if (name == null) {
                throw new NullPointerException("Required field 'name' cannot be null");
            }
            this.name = name;
            return this;
        }

        public Builder requiresNotifications(Boolean requiresNotifications) {
            if (requiresNotifications == null) {
                throw new NullPointerException("Required field 'requiresNotifications' cannot be null");
            }
            this.requiresNotifications = requiresNotifications;
            return this;
        }

        public Builder regions(Set<BeaconRegion> regions) {
            if (regions == null) {
                throw new NullPointerException("Required field 'regions' cannot be null");
            }
            this.regions = regions;
            return this;
        }

        public Builder details(String details) {
            this.details = details;
            return this;
        }

        @Override
        public BeaconGroup build() {
            if (this.id == null) {
                throw new IllegalStateException("Required field 'id' is missing");
            }
            if (this.name == null) {
                throw new IllegalStateException("Required field 'name' is missing");
            }
            if (this.requiresNotifications == null) {
                throw new IllegalStateException("Required field 'requiresNotifications' is missing");
            }
            if (this.regions == null) {
                throw new IllegalStateException("Required field 'regions' is missing");
            }
            return new BeaconGroup(this);
        }

        @Override
        public void reset() {
            this.id = null;
            this.name = null;
            this.requiresNotifications = null;
            this.regions = null;
            this.details = null;
        }
    }
}
