/*
 * Carries a required set of beacon group ids, both to the server as a Thrift struct and between
 * Android components as a Parcelable. Builder enforces the field, the nested adapter writes and
 * reads the Thrift form, and writeToParcel and the Parcel constructor handle the Android form.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class BeaconRegionRequest implements Struct, Parcelable {
  /**
   * A shared codec with no state; write and the service calls serialize through it.
   */
  public static final Adapter<BeaconRegionRequest, Builder> ADAPTER = new BeaconRegionRequestAdapter();

  /**
   * Passed to Parcel.readValue when the list is restored.
   */
  private static final ClassLoader CLASS_LOADER = BeaconRegionRequest.class.getClassLoader();

  /**
   * Never null when built by Builder; only the Parcel path can leave it null.
   */
  public final Set<String> beaconGroupIds;

  private BeaconRegionRequest(Builder builder) {
    // Keeps the builder's set itself rather than a copy, so later changes to that set show here.
    this.beaconGroupIds = builder.beaconGroupIds;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof BeaconRegionRequest)) return false;
    BeaconRegionRequest that = (BeaconRegionRequest) other;
    // Two requests are equal when their sets hold the same ids, whatever Set classes they use.
    return Objects.equals(this.beaconGroupIds, that.beaconGroupIds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(beaconGroupIds);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The ids are written as an ArrayList, which the Parcel constructor reads back as a List. Null
    // stays null.
    dest.writeValue(this.beaconGroupIds == null ? null : new ArrayList<>(this.beaconGroupIds));
  }

  public static final Creator<BeaconRegionRequest> CREATOR = new Creator<BeaconRegionRequest>() {
    @Override
    public BeaconRegionRequest createFromParcel(Parcel source) {
      return new BeaconRegionRequest(source);
    }

    @Override
    public BeaconRegionRequest[] newArray(int size) {
      return new BeaconRegionRequest[size];
    }
  };

  @SuppressWarnings("unchecked")
  private BeaconRegionRequest(Parcel source) {
    List<String> beaconGroupIdsList = (List<String>) source.readValue(CLASS_LOADER);
    // Rebuilt as a HashSet, so iteration order may differ from the sender's set.
    this.beaconGroupIds = beaconGroupIdsList == null ? null : new HashSet<>(beaconGroupIdsList);
  }

  public static final class Builder implements StructBuilder<BeaconRegionRequest> {
    private Set<String> beaconGroupIds;

    public Builder() {
    }

    public Builder(BeaconRegionRequest struct) {
      this.beaconGroupIds = struct.beaconGroupIds;
    }

    public Builder beaconGroupIds(Set<String> beaconGroupIds) {
      // A null set is rejected at once, so build only finds the field missing when it was never
      // set or after reset.
      if (beaconGroupIds == null) {
        throw new NullPointerException("Required field 'beaconGroupIds' cannot be null");
      }
      this.beaconGroupIds = beaconGroupIds;
      return this;
    }

    @Override
    public BeaconRegionRequest build() {
      if (this.beaconGroupIds == null) {
        throw new IllegalStateException("Required field 'beaconGroupIds' is missing");
      }
      return new BeaconRegionRequest(this);
    }

    @Override
    public void reset() {
      // Clears the field so the builder can be reused; build fails until the field is set again.
      this.beaconGroupIds = null;
    }
  }

  private static final class BeaconRegionRequestAdapter implements Adapter<BeaconRegionRequest, Builder> {
    @Override
    public void write(Protocol protocol, BeaconRegionRequest struct) throws IOException {
      // Field 1 is a SET of STRING: the element type and count come first, then each id, then the
      // stop marker ending the struct. For example, {"a","b"} gives the set header (STRING, 2),
      // then "a" and "b" in the set's iteration order.
      protocol.writeStructBegin("BeaconRegionRequest");
      protocol.writeFieldBegin("beaconGroupIds", 1, TType.SET);
      protocol.writeSetBegin(TType.STRING, struct.beaconGroupIds.size());
      for (String item1 : struct.beaconGroupIds) {
        protocol.writeString(item1);
      }
      protocol.writeSetEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public BeaconRegionRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields until the STOP marker. Each field is consumed, either read or skipped, before
      // readFieldEnd.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 of another type is skipped rather than failing, which leaves the field
            // unset.
            if (field.typeId == TType.SET) {
              SetMetadata meta2 = protocol.readSetBegin();
              Set<String> value = new HashSet<String>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                String item2 = protocol.readString();
                value.add(item2);
              }
              protocol.readSetEnd();
              builder.beaconGroupIds(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so extra fields from a newer sender are ignored.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no usable field 1 was read.
      return builder.build();
    }

    @Override
    public BeaconRegionRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
