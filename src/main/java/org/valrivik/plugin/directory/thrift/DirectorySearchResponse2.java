/*
 * Holds a directory search reply: a required status code, a required list of entries and an
 * optional pagination cookie. Builder checks the two required fields both in its setters and in
 * build. ADAPTER encodes the status as its int value and the entries as a Thrift list written and
 * read through DirectoryEntry.ADAPTER. The Parcelable members copy the three fields through an
 * Android Parcel in a fixed order. Thrift reading fills a Builder and ends with build, so a reply
 * without a known status or without a results list fails to decode.
 */
package org.valrivik.plugin.directory.thrift;

import android.os.Parcel;
import android.os.Parcelable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DirectorySearchResponse2 implements Struct, Parcelable {
  public static final Adapter<DirectorySearchResponse2, Builder> ADAPTER = new DirectorySearchResponse2Adapter();

  private static final ClassLoader CLASS_LOADER = DirectorySearchResponse2.class.getClassLoader();

  /**
   * Never null after build. The wire form carries it as DirectoryStatusCode.value.
   */
  public final DirectoryStatusCode status;
  /**
   * Never null after build, though it may be empty.
   */
  public final List<DirectoryEntry> results;
  public final String paginationCookie;

  private DirectorySearchResponse2(Builder builder) {
    this.status = builder.status;
    // Keeps the list the builder held, not a copy of it.
    this.results = builder.results;
    this.paginationCookie = builder.paginationCookie;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DirectorySearchResponse2)) return false;
    DirectorySearchResponse2 that = (DirectorySearchResponse2) other;
    return Objects.equals(this.status, that.status)
        && Objects.equals(this.results, that.results)
        && Objects.equals(this.paginationCookie, that.paginationCookie);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, results, paginationCookie);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads these back in this order, so both methods must change together.
    dest.writeValue(this.status);
    dest.writeValue(this.results);
    dest.writeValue(this.paginationCookie);
  }

  public static final Creator<DirectorySearchResponse2> CREATOR = new Creator<DirectorySearchResponse2>() {
    @Override
    public DirectorySearchResponse2 createFromParcel(Parcel source) {
      return new DirectorySearchResponse2(source);
    }

    @Override
    public DirectorySearchResponse2[] newArray(int size) {
      return new DirectorySearchResponse2[size];
    }
  };

  private DirectorySearchResponse2(Parcel source) {
    this.status = (DirectoryStatusCode) source.readValue(CLASS_LOADER);
    // The cast is unchecked: the element type comes only from what writeToParcel stored.
    this.results = (List<DirectoryEntry>) source.readValue(CLASS_LOADER);
    this.paginationCookie = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DirectorySearchResponse2> {
    private DirectoryStatusCode status;
    private List<DirectoryEntry> results;
    private String paginationCookie;

    public Builder() {
    }

    public Builder(DirectorySearchResponse2 struct) {
      this.status = struct.status;
      // Shares the source struct's list rather than copying it.
      this.results = struct.results;
      this.paginationCookie = struct.paginationCookie;
    }

    public Builder status(DirectoryStatusCode status) {
      // Rejects null at once, before build's own check.
      if (status == null) {
        throw new NullPointerException("Required field 'status' cannot be null");
      }
      this.status = status;
      return this;
    }

    public Builder results(List<DirectoryEntry> results) {
      // An empty list is accepted. Only null is rejected.
      if (results == null) {
        throw new NullPointerException("Required field 'results' cannot be null");
      }
      this.results = results;
      return this;
    }

    public Builder paginationCookie(String paginationCookie) {
      this.paginationCookie = paginationCookie;
      return this;
    }

    @Override
    public DirectorySearchResponse2 build() {
      // Checks status before results, so with both missing the message names status.
      if (this.status == null) {
        throw new IllegalStateException("Required field 'status' is missing");
      }
      if (this.results == null) {
        throw new IllegalStateException("Required field 'results' is missing");
      }
      return new DirectorySearchResponse2(this);
    }

    @Override
    public void reset() {
      this.status = null;
      this.results = null;
      this.paginationCookie = null;
    }
  }

  private static final class DirectorySearchResponse2Adapter implements Adapter<DirectorySearchResponse2, Builder> {
    @Override
    public void write(Protocol protocol, DirectorySearchResponse2 struct) throws IOException {
      protocol.writeStructBegin("DirectorySearchResponse2");
      protocol.writeFieldBegin("status", 1, TType.I32);
      // Sends the enum's int, not its name: OK goes out as 200.
      protocol.writeI32(struct.status.value);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("results", 2, TType.LIST);
      // Writes a header with the element type and the count, then each entry in list order. An
      // empty list writes a header with count 0 and no entries.
      protocol.writeListBegin(TType.STRUCT, struct.results.size());
      for (DirectoryEntry item1 : struct.results) {
        DirectoryEntry.ADAPTER.write(protocol, item1);
      }
      protocol.writeListEnd();
      protocol.writeFieldEnd();
      // Left out when null, so the reader then sees no cookie.
      if (struct.paginationCookie != null) {
        protocol.writeFieldBegin("paginationCookie", 3, TType.STRING);
        protocol.writeString(struct.paginationCookie);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectorySearchResponse2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An int with no enum constant, say 404, makes findByValue return null. The status
              // setter is then skipped, and build throws unless status was set earlier.
              DirectoryStatusCode value = DirectoryStatusCode.findByValue(protocol.readI32());
              if (value != null) {
                builder.status(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata meta2 = protocol.readListBegin();
              // Sized from the header count, and the loop reads exactly that many entries before
              // readListEnd.
              List<DirectoryEntry> value = new ArrayList<DirectoryEntry>(meta2.size);
              for (int i2 = 0; i2 < meta2.size; ++i2) {
                DirectoryEntry item2 = DirectoryEntry.ADAPTER.read(protocol);
                value.add(item2);
              }
              protocol.readListEnd();
              // A repeated field 2 replaces the earlier list instead of appending to it.
              builder.results(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.paginationCookie(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Skipping unknown ids lets a reply from a larger schema still decode.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when status or results never arrived.
      return builder.build();
    }

    @Override
    public DirectorySearchResponse2 read(Protocol protocol) throws IOException {
      // Starts from an empty Builder, so every required field must come from the stream.
      return read(protocol, new Builder());
    }
  }
}
