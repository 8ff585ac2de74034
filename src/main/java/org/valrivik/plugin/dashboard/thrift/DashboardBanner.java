/*
 * Holds one banner as a Thrift struct that can also travel in an Android Parcel. The Builder
 * checks the required id and text both when they are set and at build. The nested adapter writes
 * fields 1 to 5, leaving out null optional ones, and reads fields back in any order through a
 * Builder, skipping unknown ids and mismatched types. Parceling is separate: writeToParcel and the
 * Parcel constructor must list the five fields in the same order.
 */
package org.valrivik.plugin.dashboard.thrift;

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

public final class DashboardBanner implements Struct, Parcelable {
  /**
   * A shared, stateless adapter: write delegates to it, and ADAPTER.read builds a banner from a
   * stream.
   */
  public static final Adapter<DashboardBanner, Builder> ADAPTER = new DashboardBannerAdapter();

  /**
   * This loader is handed to readValue so that the purpose enum can be restored from a parcel.
   */
  private static final ClassLoader CLASS_LOADER = DashboardBanner.class.getClassLoader();

  public final String id;
  public final String title;
  public final String text;
  public final String url;
  public final DashboardBannerPurpose purpose;

  /**
   * Copies the builder's fields; only build calls this, after its required-field checks.
   */
  private DashboardBanner(Builder builder) {
    this.id = builder.id;
    this.title = builder.title;
    this.text = builder.text;
    this.url = builder.url;
    this.purpose = builder.purpose;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DashboardBanner)) return false;
    DashboardBanner that = (DashboardBanner) other;
    // equals and hashCode both use all five fields, so two banners are equal exactly when every
    // field is equal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.title, that.title)
        && Objects.equals(this.text, that.text)
        && Objects.equals(this.url, that.url)
        && Objects.equals(this.purpose, that.purpose);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, title, text, url, purpose);
  }

  @Override
  public int describeContents() {
    // Returns 0 because the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue tags each value with its type, so nulls in the optional fields survive; this
    // order must match the Parcel constructor.
    dest.writeValue(this.id);
    dest.writeValue(this.title);
    dest.writeValue(this.text);
    dest.writeValue(this.url);
    dest.writeValue(this.purpose);
  }

  public static final Creator<DashboardBanner> CREATOR = new Creator<DashboardBanner>() {
    @Override
    public DashboardBanner createFromParcel(Parcel source) {
      return new DashboardBanner(source);
    }

    @Override
    public DashboardBanner[] newArray(int size) {
      return new DashboardBanner[size];
    }
  };

  private DashboardBanner(Parcel source) {
    // Fields are read in the write order, and no required-field check is made on this path.
    this.id = (String) source.readValue(CLASS_LOADER);
    this.title = (String) source.readValue(CLASS_LOADER);
    this.text = (String) source.readValue(CLASS_LOADER);
    this.url = (String) source.readValue(CLASS_LOADER);
    this.purpose = (DashboardBannerPurpose) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DashboardBanner> {
    private String id;
    private String title;
    private String text;
    private String url;
    private DashboardBannerPurpose purpose;

    public Builder() {
    }

    public Builder(DashboardBanner struct) {
      this.id = struct.id;
      this.title = struct.title;
      this.text = struct.text;
      this.url = struct.url;
      this.purpose = struct.purpose;
    }

    public Builder id(String id) {
      // The setters for required fields reject null at once; build checks again for fields that
      // were never set.
      if (id == null) {
        throw new NullPointerException("Required field 'id' cannot be null");
      }
      this.id = id;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder text(String text) {
      if (text == null) {
        throw new NullPointerException("Required field 'text' cannot be null");
      }
      this.text = text;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder purpose(DashboardBannerPurpose purpose) {
      this.purpose = purpose;
      return this;
    }

    @Override
    public DashboardBanner build() {
      // Example: a builder given only text fails here with "'id' is missing".
      if (this.id == null) {
        throw new IllegalStateException("Required field 'id' is missing");
      }
      if (this.text == null) {
        throw new IllegalStateException("Required field 'text' is missing");
      }
      return new DashboardBanner(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder can be reused for another struct.
      this.id = null;
      this.title = null;
      this.text = null;
      this.url = null;
      this.purpose = null;
    }
  }

  private static final class DashboardBannerAdapter implements Adapter<DashboardBanner, Builder> {
    @Override
    public void write(Protocol protocol, DashboardBanner struct) throws IOException {
      protocol.writeStructBegin("DashboardBanner");
      // id and text are always written because build guarantees them; title, url and purpose are
      // written only when non-null.
      protocol.writeFieldBegin("id", 1, TType.STRING);
      protocol.writeString(struct.id);
      protocol.writeFieldEnd();
      if (struct.title != null) {
        protocol.writeFieldBegin("title", 2, TType.STRING);
        protocol.writeString(struct.title);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("text", 3, TType.STRING);
      protocol.writeString(struct.text);
      protocol.writeFieldEnd();
      if (struct.url != null) {
        protocol.writeFieldBegin("url", 4, TType.STRING);
        protocol.writeString(struct.url);
        protocol.writeFieldEnd();
      }
      if (struct.purpose != null) {
        protocol.writeFieldBegin("purpose", 5, TType.I32);
        // The enum goes out as its number, for example DISMISSABLE as 4.
        protocol.writeI32(struct.purpose.value);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardBanner read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields may arrive in any order, and the list ends with a STOP marker.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.id(value);
            } else {
              // A known id with an unexpected type is skipped rather than rejected.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.title(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.text(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.url(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.I32) {
              DashboardBannerPurpose value = DashboardBannerPurpose.findByValue(protocol.readI32());
              // An unknown number, such as 9, leaves purpose unset instead of failing the read.
              if (value != null) {
                builder.purpose(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so data with extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if id or text never arrived.
      return builder.build();
    }

    @Override
    public DashboardBanner read(Protocol protocol) throws IOException {
      // Starts from an empty builder; the two-argument form lets a caller supply its own builder.
      return read(protocol, new Builder());
    }
  }
}
