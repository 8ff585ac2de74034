/*
 * Defines the request that asks for a stored document to be printed, carried as a Thrifty struct.
 * It has two encodings: a Thrift encoding, handled by the nested adapter, and an Android Parcel
 * encoding, handled by writeToParcel and the private Parcel constructor. Instances are built
 * through Builder, which demands documentId and leaves the other twelve settings optional. The
 * adapter's reader feeds each decoded field into a Builder and finishes with build(). A missing
 * documentId therefore fails at decode time, not later.
 */
package org.valrivik.plugin.cloudprint.thrift;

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

/**
 * Immutable value type: all thirteen fields are final and are set once, either from a Builder or
 * from a Parcel.
 */
public final class PrintDocumentRequest implements Struct, Parcelable {
  /**
   * Shared, stateless codec; write(Protocol) delegates here, and callers decode with
   * ADAPTER.read(protocol).
   */
  public static final Adapter<PrintDocumentRequest, Builder> ADAPTER = new PrintDocumentRequestAdapter();

  /**
   * Parcel.readValue needs a class loader to resolve the non-platform types it meets, so this
   * class's own loader is captured once and reused for every read.
   */
  private static final ClassLoader CLASS_LOADER = PrintDocumentRequest.class.getClassLoader();

  /**
   * The only required field: Builder rejects null here, and the Thrift writer emits it as field 1
   * without a null check.
   */
  public final Long documentId;
  public final String printerId;
  public final CloudPrintMultipleCopies multipleCopies;
  public final CloudPrintPageRange pageSelection;
  public final CloudPrintColorConfig colorConfig;
  public final CloudPrintDoubleSidedConfig doubleSided;
  public final CloudPrintOrientation orientation;
  public final CloudPrintMultiPageConfig multiPageConfig;
  public final CloudPrintStaplingConfig staplingConfig;
  public final CloudPrintHolePunchingConfig holePunchingConfig;
  public final CloudPrintBookletConfig bookletConfig;
  public final CloudPrintPaperSize paperSize;
  /**
   * Carried and compared like any other field; equals, hashCode and both encodings all include it.
   */
  public final String decryptionPassword;

  /**
   * Copies the Builder's current values; build() is the only caller and has already checked that
   * documentId is present.
   */
  private PrintDocumentRequest(Builder builder) {
    this.documentId = builder.documentId;
    this.printerId = builder.printerId;
    this.multipleCopies = builder.multipleCopies;
    this.pageSelection = builder.pageSelection;
    this.colorConfig = builder.colorConfig;
    this.doubleSided = builder.doubleSided;
    this.orientation = builder.orientation;
    this.multiPageConfig = builder.multiPageConfig;
    this.staplingConfig = builder.staplingConfig;
    this.holePunchingConfig = builder.holePunchingConfig;
    this.bookletConfig = builder.bookletConfig;
    this.paperSize = builder.paperSize;
    this.decryptionPassword = builder.decryptionPassword;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Value equality over all thirteen fields, with null equal only to null; it must stay in step
   * with hashCode below.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PrintDocumentRequest)) return false;
    PrintDocumentRequest that = (PrintDocumentRequest) other;
    return Objects.equals(this.documentId, that.documentId)
        && Objects.equals(this.printerId, that.printerId)
        && Objects.equals(this.multipleCopies, that.multipleCopies)
        && Objects.equals(this.pageSelection, that.pageSelection)
        && Objects.equals(this.colorConfig, that.colorConfig)
        && Objects.equals(this.doubleSided, that.doubleSided)
        && Objects.equals(this.orientation, that.orientation)
        && Objects.equals(this.multiPageConfig, that.multiPageConfig)
        && Objects.equals(this.staplingConfig, that.staplingConfig)
        && Objects.equals(this.holePunchingConfig, that.holePunchingConfig)
        && Objects.equals(this.bookletConfig, that.bookletConfig)
        && Objects.equals(this.paperSize, that.paperSize)
        && Objects.equals(this.decryptionPassword, that.decryptionPassword);
  }

  @Override
  public int hashCode() {
    // Objects.hash over the same fields and in the same order as equals, so equal requests always
    // hash alike.
    return Objects.hash(documentId, printerId, multipleCopies, pageSelection, colorConfig, doubleSided, orientation, multiPageConfig, staplingConfig, holePunchingConfig, bookletConfig, paperSize, decryptionPassword);
  }

  @Override
  public int describeContents() {
    // Zero says the parcel holds no file descriptors.
    return 0;
  }

  /**
   * The write order here is the wire layout: the Parcel constructor reads the same thirteen values
   * back positionally. Adding, removing or reordering one side without the other shifts every
   * later field into the wrong slot and fails on the cast.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.documentId);
    dest.writeValue(this.printerId);
    dest.writeValue(this.multipleCopies);
    dest.writeValue(this.pageSelection);
    dest.writeValue(this.colorConfig);
    dest.writeValue(this.doubleSided);
    dest.writeValue(this.orientation);
    dest.writeValue(this.multiPageConfig);
    dest.writeValue(this.staplingConfig);
    dest.writeValue(this.holePunchingConfig);
    dest.writeValue(this.bookletConfig);
    dest.writeValue(this.paperSize);
    dest.writeValue(this.decryptionPassword);
  }

  /**
   * Android's required static hook for unparcelling; it just forwards to the private Parcel
   * constructor.
   */
  public static final Creator<PrintDocumentRequest> CREATOR = new Creator<PrintDocumentRequest>() {
    @Override
    public PrintDocumentRequest createFromParcel(Parcel source) {
      return new PrintDocumentRequest(source);
    }

    @Override
    public PrintDocumentRequest[] newArray(int size) {
      return new PrintDocumentRequest[size];
    }
  };

  /**
   * Mirrors writeToParcel one value at a time, in the same order. It bypasses Builder, so the
   * documentId check in build() does not run on this path.
   */
  private PrintDocumentRequest(Parcel source) {
    this.documentId = (Long) source.readValue(CLASS_LOADER);
    this.printerId = (String) source.readValue(CLASS_LOADER);
    this.multipleCopies = (CloudPrintMultipleCopies) source.readValue(CLASS_LOADER);
    this.pageSelection = (CloudPrintPageRange) source.readValue(CLASS_LOADER);
    this.colorConfig = (CloudPrintColorConfig) source.readValue(CLASS_LOADER);
    this.doubleSided = (CloudPrintDoubleSidedConfig) source.readValue(CLASS_LOADER);
    this.orientation = (CloudPrintOrientation) source.readValue(CLASS_LOADER);
    this.multiPageConfig = (CloudPrintMultiPageConfig) source.readValue(CLASS_LOADER);
    this.staplingConfig = (CloudPrintStaplingConfig) source.readValue(CLASS_LOADER);
    this.holePunchingConfig = (CloudPrintHolePunchingConfig) source.readValue(CLASS_LOADER);
    this.bookletConfig = (CloudPrintBookletConfig) source.readValue(CLASS_LOADER);
    this.paperSize = (CloudPrintPaperSize) source.readValue(CLASS_LOADER);
    this.decryptionPassword = (String) source.readValue(CLASS_LOADER);
  }

  /**
   * Mutable staging area for a request; setters chain, and build() snapshots the current values
   * into a new immutable instance.
   */
  public static final class Builder implements StructBuilder<PrintDocumentRequest> {
    private Long documentId;
    private String printerId;
    private CloudPrintMultipleCopies multipleCopies;
    private CloudPrintPageRange pageSelection;
    private CloudPrintColorConfig colorConfig;
    private CloudPrintDoubleSidedConfig doubleSided;
    private CloudPrintOrientation orientation;
    private CloudPrintMultiPageConfig multiPageConfig;
    private CloudPrintStaplingConfig staplingConfig;
    private CloudPrintHolePunchingConfig holePunchingConfig;
    private CloudPrintBookletConfig bookletConfig;
    private CloudPrintPaperSize paperSize;
    private String decryptionPassword;

    public Builder() {
    }

    /**
     * Seeds a Builder with every field of an existing request, so a caller can change a few
     * settings and build a modified copy.
     */
    public Builder(PrintDocumentRequest struct) {
      this.documentId = struct.documentId;
      this.printerId = struct.printerId;
      this.multipleCopies = struct.multipleCopies;
      this.pageSelection = struct.pageSelection;
      this.colorConfig = struct.colorConfig;
      this.doubleSided = struct.doubleSided;
      this.orientation = struct.orientation;
      this.multiPageConfig = struct.multiPageConfig;
      this.staplingConfig = struct.staplingConfig;
      this.holePunchingConfig = struct.holePunchingConfig;
      this.bookletConfig = struct.bookletConfig;
      this.paperSize = struct.paperSize;
      this.decryptionPassword = struct.decryptionPassword;
    }

    /**
     * Fails fast with NullPointerException on null, unlike the optional setters below, which
     * accept null to mean "not set".
     */
    public Builder documentId(Long documentId) {
      if (documentId == null) {
        throw new NullPointerException("Required field 'documentId' cannot be null");
      }
      this.documentId = documentId;
      return this;
    }

    /**
     * Like every optional setter, this stores null as given; a null field is then omitted by the
     * Thrift writer.
     */
    public Builder printerId(String printerId) {
      this.printerId = printerId;
      return this;
    }

    public Builder multipleCopies(CloudPrintMultipleCopies multipleCopies) {
      this.multipleCopies = multipleCopies;
      return this;
    }

    public Builder pageSelection(CloudPrintPageRange pageSelection) {
      this.pageSelection = pageSelection;
      return this;
    }

    public Builder colorConfig(CloudPrintColorConfig colorConfig) {
      this.colorConfig = colorConfig;
      return this;
    }

    public Builder doubleSided(CloudPrintDoubleSidedConfig doubleSided) {
      this.doubleSided = doubleSided;
      return this;
    }

    public Builder orientation(CloudPrintOrientation orientation) {
      this.orientation = orientation;
      return this;
    }

    public Builder multiPageConfig(CloudPrintMultiPageConfig multiPageConfig) {
      this.multiPageConfig = multiPageConfig;
      return this;
    }

    public Builder staplingConfig(CloudPrintStaplingConfig staplingConfig) {
      this.staplingConfig = staplingConfig;
      return this;
    }

    public Builder holePunchingConfig(CloudPrintHolePunchingConfig holePunchingConfig) {
      this.holePunchingConfig = holePunchingConfig;
      return this;
    }

    public Builder bookletConfig(CloudPrintBookletConfig bookletConfig) {
      this.bookletConfig = bookletConfig;
      return this;
    }

    public Builder paperSize(CloudPrintPaperSize paperSize) {
      this.paperSize = paperSize;
      return this;
    }

    public Builder decryptionPassword(String decryptionPassword) {
      this.decryptionPassword = decryptionPassword;
      return this;
    }

    /**
     * Throws IllegalStateException until documentId has been set; the adapter's read() relies on
     * this to reject input lacking field 1.
     */
    @Override
    public PrintDocumentRequest build() {
      if (this.documentId == null) {
        throw new IllegalStateException("Required field 'documentId' is missing");
      }
      return new PrintDocumentRequest(this);
    }

    /**
     * Clears every field, so after reset build() fails again until documentId is supplied.
     */
    @Override
    public void reset() {
      this.documentId = null;
      this.printerId = null;
      this.multipleCopies = null;
      this.pageSelection = null;
      this.colorConfig = null;
      this.doubleSided = null;
      this.orientation = null;
      this.multiPageConfig = null;
      this.staplingConfig = null;
      this.holePunchingConfig = null;
      this.bookletConfig = null;
      this.paperSize = null;
      this.decryptionPassword = null;
    }
  }

  private static final class PrintDocumentRequestAdapter implements Adapter<PrintDocumentRequest, Builder> {
    /**
     * Emits the fields in id order, 1 to 13, and skips each optional one that is null. For
     * example, a request with only documentId and printerId set produces fields 1 and 2 followed
     * by the stop marker.
     */
    @Override
    public void write(Protocol protocol, PrintDocumentRequest struct) throws IOException {
      protocol.writeStructBegin("PrintDocumentRequest");
      // Written without a null check because build() guarantees a value; an instance whose
      // documentId is null would fail inside writeI64 on unboxing.
      protocol.writeFieldBegin("documentId", 1, TType.I64);
      protocol.writeI64(struct.documentId);
      protocol.writeFieldEnd();
      if (struct.printerId != null) {
        protocol.writeFieldBegin("printerId", 2, TType.STRING);
        protocol.writeString(struct.printerId);
        protocol.writeFieldEnd();
      }
      if (struct.multipleCopies != null) {
        // Nested structs delegate to their own type's ADAPTER, which writes the inner struct's
        // begin, fields and end inside this field.
        protocol.writeFieldBegin("multipleCopies", 3, TType.STRUCT);
        CloudPrintMultipleCopies.ADAPTER.write(protocol, struct.multipleCopies);
        protocol.writeFieldEnd();
      }
      if (struct.pageSelection != null) {
        protocol.writeFieldBegin("pageSelection", 4, TType.STRUCT);
        CloudPrintPageRange.ADAPTER.write(protocol, struct.pageSelection);
        protocol.writeFieldEnd();
      }
      if (struct.colorConfig != null) {
        // Enum settings go on the wire as their numeric value, not their name; read() maps the
        // number back through findByValue.
        protocol.writeFieldBegin("colorConfig", 5, TType.I32);
        protocol.writeI32(struct.colorConfig.value);
        protocol.writeFieldEnd();
      }
      if (struct.doubleSided != null) {
        protocol.writeFieldBegin("doubleSided", 6, TType.I32);
        protocol.writeI32(struct.doubleSided.value);
        protocol.writeFieldEnd();
      }
      if (struct.orientation != null) {
        protocol.writeFieldBegin("orientation", 7, TType.I32);
        protocol.writeI32(struct.orientation.value);
        protocol.writeFieldEnd();
      }
      if (struct.multiPageConfig != null) {
        protocol.writeFieldBegin("multiPageConfig", 8, TType.STRUCT);
        CloudPrintMultiPageConfig.ADAPTER.write(protocol, struct.multiPageConfig);
        protocol.writeFieldEnd();
      }
      if (struct.staplingConfig != null) {
        protocol.writeFieldBegin("staplingConfig", 9, TType.I32);
        protocol.writeI32(struct.staplingConfig.value);
        protocol.writeFieldEnd();
      }
      if (struct.holePunchingConfig != null) {
        protocol.writeFieldBegin("holePunchingConfig", 10, TType.I32);
        protocol.writeI32(struct.holePunchingConfig.value);
        protocol.writeFieldEnd();
      }
      if (struct.bookletConfig != null) {
        protocol.writeFieldBegin("bookletConfig", 11, TType.I32);
        protocol.writeI32(struct.bookletConfig.value);
        protocol.writeFieldEnd();
      }
      if (struct.paperSize != null) {
        protocol.writeFieldBegin("paperSize", 12, TType.I32);
        protocol.writeI32(struct.paperSize.value);
        protocol.writeFieldEnd();
      }
      if (struct.decryptionPassword != null) {
        protocol.writeFieldBegin("decryptionPassword", 13, TType.STRING);
        protocol.writeString(struct.decryptionPassword);
        protocol.writeFieldEnd();
      }
      // The stop marker is what ends the reader's field loop; omitting it would leave a reader
      // consuming the bytes that follow.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Decodes into the supplied builder, so fields already present in it survive unless the input
     * overrides them. Each field is accepted only when both its id and its wire type match;
     * otherwise it is skipped rather than rejected.
     */
    @Override
    public PrintDocumentRequest read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Loops one field per pass until the stop marker. The input may send fields in any order,
      // and a repeated id simply overwrites the earlier value.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 that arrives with the wrong type is skipped, leaving documentId unset, so
            // build() later throws.
            if (field.typeId == TType.I64) {
              // readI64 yields a primitive long that is boxed here, so the documentId setter's
              // null check cannot fire on this path.
              Long value = protocol.readI64();
              builder.documentId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.printerId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
              CloudPrintMultipleCopies value = CloudPrintMultipleCopies.ADAPTER.read(protocol);
              builder.multipleCopies(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRUCT) {
              CloudPrintPageRange value = CloudPrintPageRange.ADAPTER.read(protocol);
              builder.pageSelection(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.I32) {
              // An unrecognised number yields null from findByValue, and the setting is then
              // silently left unset. For example, a colour code this enum lacks results in
              // colorConfig staying null, and re-encoding the request omits field 5.
              CloudPrintColorConfig value = CloudPrintColorConfig.findByValue(protocol.readI32());
              if (value != null) {
                builder.colorConfig(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.I32) {
              CloudPrintDoubleSidedConfig value = CloudPrintDoubleSidedConfig.findByValue(protocol.readI32());
              if (value != null) {
                builder.doubleSided(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.I32) {
              CloudPrintOrientation value = CloudPrintOrientation.findByValue(protocol.readI32());
              if (value != null) {
                builder.orientation(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.STRUCT) {
              CloudPrintMultiPageConfig value = CloudPrintMultiPageConfig.ADAPTER.read(protocol);
              builder.multiPageConfig(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.I32) {
              CloudPrintStaplingConfig value = CloudPrintStaplingConfig.findByValue(protocol.readI32());
              if (value != null) {
                builder.staplingConfig(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == TType.I32) {
              CloudPrintHolePunchingConfig value = CloudPrintHolePunchingConfig.findByValue(protocol.readI32());
              if (value != null) {
                builder.holePunchingConfig(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 11:
            if (field.typeId == TType.I32) {
              CloudPrintBookletConfig value = CloudPrintBookletConfig.findByValue(protocol.readI32());
              if (value != null) {
                builder.bookletConfig(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 12:
            if (field.typeId == TType.I32) {
              CloudPrintPaperSize value = CloudPrintPaperSize.findByValue(protocol.readI32());
              if (value != null) {
                builder.paperSize(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 13:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.decryptionPassword(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Ids outside 1 to 13 are skipped whole via ProtocolUtil.skip, so input carrying extra
          // fields still decodes.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Closes each field, including skipped ones, to keep the protocol's field framing
        // balanced.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Validation happens only here, after all fields are consumed: a stream that reaches STOP
      // without a valid field 1 throws IllegalStateException.
      return builder.build();
    }

    /**
     * Convenience entry point that decodes into a fresh, empty Builder.
     */
    @Override
    public PrintDocumentRequest read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}
