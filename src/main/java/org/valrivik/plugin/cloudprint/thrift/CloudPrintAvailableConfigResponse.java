/*
 * Carries a print-configuration reply between Thrift wire form and Android Parcel form: default
 * settings as a string map, the set of offered settings, an optional printer list, a chosen
 * printer and its tap URL, a preview flag, and optional allowed MIME types. Builder collects the
 * values and build checks the three required ones. The nested adapter streams fields by numeric id
 * through a Thrifty Protocol. writeToParcel and the Parcel constructor copy the same seven values
 * in a fixed order. The adapter's read fills a Builder and finishes with build, so a stream
 * lacking a required field fails there.
 */
package org.valrivik.plugin.cloudprint.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.protocol.SetMetadata;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CloudPrintAvailableConfigResponse implements Struct, Parcelable {
  /**
   * Shared stateless codec; write(protocol) on an instance goes through it, and so does decoding
   * of this struct when it is nested in others.
   */
  public static final Adapter<CloudPrintAvailableConfigResponse, Builder> ADAPTER = new CloudPrintAvailableConfigResponseAdapter();

  /**
   * Passed to every readValue so the Parcel can resolve this package's classes, such as the
   * CloudPrintPrinter elements inside the printers list.
   */
  private static final ClassLoader CLASS_LOADER = CloudPrintAvailableConfigResponse.class.getClassLoader();

  /**
   * defaultConfigs, availableConfigs and printPreviewEnabled are non-null for instances made by
   * build, because build rejects null for them; the other four may be null when absent.
   */
  public final Map<String, String> defaultConfigs;
  public final Set<String> availableConfigs;
  public final List<CloudPrintPrinter> printers;
  public final String printer;
  public final String printerOnTapUrl;
  public final Boolean printPreviewEnabled;
  public final Set<String> allowedMimeTypes;

  /**
   * Takes the builder's collection references as they are, so the struct and the builder share the
   * same map, set and list objects.
   */
  private CloudPrintAvailableConfigResponse(Builder builder) {
    this.defaultConfigs = builder.defaultConfigs;
    this.availableConfigs = builder.availableConfigs;
    this.printers = builder.printers;
    this.printer = builder.printer;
    this.printerOnTapUrl = builder.printerOnTapUrl;
    this.printPreviewEnabled = builder.printPreviewEnabled;
    this.allowedMimeTypes = builder.allowedMimeTypes;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CloudPrintAvailableConfigResponse)) return false;
    CloudPrintAvailableConfigResponse that = (CloudPrintAvailableConfigResponse) other;
    // Collections compare by content through their own equals, and two null fields count as equal;
    // hashCode hashes the same seven fields, so equal objects hash alike.
    return Objects.equals(this.defaultConfigs, that.defaultConfigs)
        && Objects.equals(this.availableConfigs, that.availableConfigs)
        && Objects.equals(this.printers, that.printers)
        && Objects.equals(this.printer, that.printer)
        && Objects.equals(this.printerOnTapUrl, that.printerOnTapUrl)
        && Objects.equals(this.printPreviewEnabled, that.printPreviewEnabled)
        && Objects.equals(this.allowedMimeTypes, that.allowedMimeTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(defaultConfigs, availableConfigs, printers, printer, printerOnTapUrl, printPreviewEnabled, allowedMimeTypes);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The seven writeValue calls here and the seven readValue calls in the Parcel constructor must
    // stay in the same order and count, because a Parcel is read back by position.
    dest.writeValue(this.defaultConfigs);
    // Sets are copied into an ArrayList before writing, and the Parcel constructor rebuilds a
    // HashSet from the list, so a null set stays null and the set's iteration order is not kept.
    dest.writeValue(this.availableConfigs == null ? null : new ArrayList<>(this.availableConfigs));
    dest.writeValue(this.printers);
    dest.writeValue(this.printer);
    dest.writeValue(this.printerOnTapUrl);
    dest.writeValue(this.printPreviewEnabled);
    dest.writeValue(this.allowedMimeTypes == null ? null : new ArrayList<>(this.allowedMimeTypes));
  }

  public static final Creator<CloudPrintAvailableConfigResponse> CREATOR = new Creator<CloudPrintAvailableConfigResponse>() {
    @Override
    public CloudPrintAvailableConfigResponse createFromParcel(Parcel source) {
      return new CloudPrintAvailableConfigResponse(source);
    }

    @Override
    public CloudPrintAvailableConfigResponse[] newArray(int size) {
      return new CloudPrintAvailableConfigResponse[size];
    }
  };

  @SuppressWarnings("unchecked")
  private CloudPrintAvailableConfigResponse(Parcel source) {
    // The casts are unchecked; they match what writeToParcel stored, and a Parcel with other
    // content fails with ClassCastException.
    this.defaultConfigs = (Map<String, String>) source.readValue(CLASS_LOADER);
    List<String> availableConfigsList = (List<String>) source.readValue(CLASS_LOADER);
    // Rebuilds the set from the parcelled list; duplicate strings in the list collapse into one
    // entry.
    this.availableConfigs = availableConfigsList == null ? null : new HashSet<>(availableConfigsList);
    this.printers = (List<CloudPrintPrinter>) source.readValue(CLASS_LOADER);
    this.printer = (String) source.readValue(CLASS_LOADER);
    this.printerOnTapUrl = (String) source.readValue(CLASS_LOADER);
    this.printPreviewEnabled = (Boolean) source.readValue(CLASS_LOADER);
    List<String> allowedMimeTypesList = (List<String>) source.readValue(CLASS_LOADER);
    this.allowedMimeTypes = allowedMimeTypesList == null ? null : new HashSet<>(allowedMimeTypesList);
  }

  public static final class Builder implements StructBuilder<CloudPrintAvailableConfigResponse> {
    private Map<String, String> defaultConfigs;
    private Set<String> availableConfigs;
    private List<CloudPrintPrinter> printers;
    private String printer;
    private String printerOnTapUrl;
    private Boolean printPreviewEnabled;
    private Set<String> allowedMimeTypes;

    public Builder() {
    }

    /**
     * Starts from an existing instance for copy-and-modify; the collections are shared with the
     * source, not copied.
     */
    public Builder(CloudPrintAvailableConfigResponse struct) {
      this.defaultConfigs = struct.defaultConfigs;
      this.availableConfigs = struct.availableConfigs;
      this.printers = struct.printers;
      this.printer = struct.printer;
      this.printerOnTapUrl = struct.printerOnTapUrl;
      this.printPreviewEnabled = struct.printPreviewEnabled;
      this.allowedMimeTypes = struct.allowedMimeTypes;
    }

    public Builder defaultConfigs(Map<String, String> defaultConfigs) {
      // Required fields reject null at the setter with NullPointerException, while build
      // separately reports a required field that was never set with IllegalStateException.
      if (defaultConfigs == null) {
        throw new NullPointerException("Required field 'defaultConfigs' cannot be null");
      }
      this.defaultConfigs = defaultConfigs;
      return this;
    }

    public Builder availableConfigs(Set<String> availableConfigs) {
      if (availableConfigs == null) {
        throw new NullPointerException("Required field 'availableConfigs' cannot be null");
      }
      this.availableConfigs = availableConfigs;
      return this;
    }

    /**
     * Optional fields accept null, which clears them and makes the adapter leave them out on
     * write.
     */
    public Builder printers(List<CloudPrintPrinter> printers) {
      this.printers = printers;
      return this;
    }

    public Builder printer(String printer) {
      this.printer = printer;
      return this;
    }

    public Builder printerOnTapUrl(String printerOnTapUrl) {
      this.printerOnTapUrl = printerOnTapUrl;
      return this;
    }

    public Builder printPreviewEnabled(Boolean printPreviewEnabled) {
      if (printPreviewEnabled == null) {
        throw new NullPointerException("Required field 'printPreviewEnabled' cannot be null");
      }
      this.printPreviewEnabled = printPreviewEnabled;
      return this;
    }

    public Builder allowedMimeTypes(Set<String> allowedMimeTypes) {
      this.allowedMimeTypes = allowedMimeTypes;
      return this;
    }

    @Override
    public CloudPrintAvailableConfigResponse build() {
      // Only defaultConfigs, availableConfigs and printPreviewEnabled are checked, and only for
      // null, so an empty map or set passes.
      if (this.defaultConfigs == null) {
        throw new IllegalStateException("Required field 'defaultConfigs' is missing");
      }
      if (this.availableConfigs == null) {
        throw new IllegalStateException("Required field 'availableConfigs' is missing");
      }
      if (this.printPreviewEnabled == null) {
        throw new IllegalStateException("Required field 'printPreviewEnabled' is missing");
      }
      return new CloudPrintAvailableConfigResponse(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder can be reused for another decode.
      this.defaultConfigs = null;
      this.availableConfigs = null;
      this.printers = null;
      this.printer = null;
      this.printerOnTapUrl = null;
      this.printPreviewEnabled = null;
      this.allowedMimeTypes = null;
    }
  }

  private static final class CloudPrintAvailableConfigResponseAdapter implements Adapter<CloudPrintAvailableConfigResponse, Builder> {
    @Override
    public void write(Protocol protocol, CloudPrintAvailableConfigResponse struct) throws IOException {
      protocol.writeStructBegin("CloudPrintAvailableConfigResponse");
      // Fields 1, 2 and 6 are written without a null check, relying on build's checks; the counts
      // given to writeMapBegin and writeSetBegin must equal the number of strings written after
      // them.
      protocol.writeFieldBegin("defaultConfigs", 1, TType.MAP);
      protocol.writeMapBegin(TType.STRING, TType.STRING, struct.defaultConfigs.size());
      for (Map.Entry<String, String> entry1 : struct.defaultConfigs.entrySet()) {
        protocol.writeString(entry1.getKey());
        protocol.writeString(entry1.getValue());
      }
      protocol.writeMapEnd();
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("availableConfigs", 2, TType.SET);
      protocol.writeSetBegin(TType.STRING, struct.availableConfigs.size());
      for (String item2 : struct.availableConfigs) {
        protocol.writeString(item2);
      }
      protocol.writeSetEnd();
      protocol.writeFieldEnd();
      // Optional fields are written only when non-null, so a reader sees them as absent and leaves
      // the builder's value null.
      if (struct.printers != null) {
        protocol.writeFieldBegin("printers", 3, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.printers.size());
        for (CloudPrintPrinter item3 : struct.printers) {
          CloudPrintPrinter.ADAPTER.write(protocol, item3);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.printer != null) {
        protocol.writeFieldBegin("printer", 4, TType.STRING);
        protocol.writeString(struct.printer);
        protocol.writeFieldEnd();
      }
      if (struct.printerOnTapUrl != null) {
        protocol.writeFieldBegin("printerOnTapUrl", 5, TType.STRING);
        protocol.writeString(struct.printerOnTapUrl);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldBegin("printPreviewEnabled", 6, TType.BOOL);
      protocol.writeBool(struct.printPreviewEnabled);
      protocol.writeFieldEnd();
      if (struct.allowedMimeTypes != null) {
        protocol.writeFieldBegin("allowedMimeTypes", 7, TType.SET);
        protocol.writeSetBegin(TType.STRING, struct.allowedMimeTypes.size());
        for (String item4 : struct.allowedMimeTypes) {
          protocol.writeString(item4);
        }
        protocol.writeSetEnd();
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field sequence and is what makes read's loop exit.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CloudPrintAvailableConfigResponse read(Protocol protocol, Builder builder) throws IOException {
      // Fields are read in whatever order they arrive until STOP. A known id is decoded only if
      // its wire type matches; anything else is skipped so the stream stays aligned for the next
      // field.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.MAP) {
              MapMetadata meta5 = protocol.readMapBegin();
              // Pre-sized from the declared count; a repeated key keeps the last value read, so
              // entries a=1 then a=2 leave a mapped to 2.
              Map<String, String> value = new HashMap<String, String>(meta5.size);
              for (int i5 = 0; i5 < meta5.size; ++i5) {
                String key5 = protocol.readString();
                String value5 = protocol.readString();
                value.put(key5, value5);
              }
              protocol.readMapEnd();
              // If field 1 appears twice, this later call replaces the first map.
              builder.defaultConfigs(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.SET) {
              SetMetadata meta6 = protocol.readSetBegin();
              // Duplicate strings on the wire collapse into one entry, so the set can end up
              // smaller than meta6.size.
              Set<String> value = new HashSet<String>(meta6.size);
              for (int i6 = 0; i6 < meta6.size; ++i6) {
                String item6 = protocol.readString();
                value.add(item6);
              }
              protocol.readSetEnd();
              builder.availableConfigs(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.LIST) {
              ListMetadata meta7 = protocol.readListBegin();
              List<CloudPrintPrinter> value = new ArrayList<CloudPrintPrinter>(meta7.size);
              for (int i7 = 0; i7 < meta7.size; ++i7) {
                // Each element is decoded by the printer struct's own adapter, which consumes one
                // whole nested struct.
                CloudPrintPrinter item7 = CloudPrintPrinter.ADAPTER.read(protocol);
                value.add(item7);
              }
              protocol.readListEnd();
              builder.printers(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.printer(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.printerOnTapUrl(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.BOOL) {
              // readBool's primitive result is boxed here, so the setter's null check never fires
              // on this path.
              Boolean value = protocol.readBool();
              builder.printPreviewEnabled(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.SET) {
              SetMetadata meta8 = protocol.readSetBegin();
              Set<String> value = new HashSet<String>(meta8.size);
              for (int i8 = 0; i8 < meta8.size; ++i8) {
                String item8 = protocol.readString();
                value.add(item8);
              }
              protocol.readSetEnd();
              builder.allowedMimeTypes(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped rather than rejected, so data carrying extra fields still
            // decodes.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException if field 1, 2 or 6 never arrived with the right type.
      return builder.build();
    }

    @Override
    public CloudPrintAvailableConfigResponse read(Protocol protocol) throws IOException {
      // Uses a fresh builder so no values carry over from earlier reads.
      return read(protocol, new Builder());
    }
  }
}
