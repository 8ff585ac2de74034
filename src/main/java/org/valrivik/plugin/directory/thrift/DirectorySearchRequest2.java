/*
 * Holds one directory search request: a required query plus an optional directory id and
 * pagination cookie, fixed once built. Code builds instances through Builder, whose setters and
 * build reject a missing query. ADAPTER writes them as Thrift fields 1 to 3 and reads them back,
 * and the Parcelable members copy the same three fields through an Android Parcel. Thrift reading
 * fills a Builder field by field and ends with build, so a decoded request meets the same query
 * rule as one built in code.
 */
package org.valrivik.plugin.directory.thrift;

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

public final class DirectorySearchRequest2 implements Struct, Parcelable {
  /**
   * Holds no state, so one instance serves every write and read, including the client's writes of
   * outgoing requests.
   */
  public static final Adapter<DirectorySearchRequest2, Builder> ADAPTER = new DirectorySearchRequest2Adapter();

  /**
   * Handed to Parcel.readValue so it can resolve the classes of the values it reads back.
   */
  private static final ClassLoader CLASS_LOADER = DirectorySearchRequest2.class.getClassLoader();

  /**
   * Optional: may be null, and is then left out of the Thrift output.
   */
  public final String directoryId;
  /**
   * Never null on an instance made by build, which checks it.
   */
  public final String query;
  public final String paginationCookie;

  /**
   * Reached only from Builder.build, after the query check.
   */
  private DirectorySearchRequest2(Builder builder) {
    this.directoryId = builder.directoryId;
    this.query = builder.query;
    this.paginationCookie = builder.paginationCookie;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DirectorySearchRequest2)) return false;
    DirectorySearchRequest2 that = (DirectorySearchRequest2) other;
    // Compares all three fields with Objects.equals, which treats two nulls as equal. hashCode
    // uses the same fields, so equal requests hash alike.
    return Objects.equals(this.directoryId, that.directoryId)
        && Objects.equals(this.query, that.query)
        && Objects.equals(this.paginationCookie, that.paginationCookie);
  }

  @Override
  public int hashCode() {
    return Objects.hash(directoryId, query, paginationCookie);
  }

  @Override
  public int describeContents() {
    // Zero because the fields are plain strings and hold no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads the values back in this same order, so a change here needs the
    // same change there.
    dest.writeValue(this.directoryId);
    dest.writeValue(this.query);
    dest.writeValue(this.paginationCookie);
  }

  public static final Creator<DirectorySearchRequest2> CREATOR = new Creator<DirectorySearchRequest2>() {
    @Override
    public DirectorySearchRequest2 createFromParcel(Parcel source) {
      return new DirectorySearchRequest2(source);
    }

    @Override
    public DirectorySearchRequest2[] newArray(int size) {
      return new DirectorySearchRequest2[size];
    }
  };

  private DirectorySearchRequest2(Parcel source) {
    this.directoryId = (String) source.readValue(CLASS_LOADER);
    this.query = (String) source.readValue(CLASS_LOADER);
    this.paginationCookie = (String) source.readValue(CLASS_LOADER);
  }

  public static final class Builder implements StructBuilder<DirectorySearchRequest2> {
    private String directoryId;
    private String query;
    private String paginationCookie;

    public Builder() {
    }

    /**
     * Starts from an existing request, so new Builder(old).paginationCookie(c).build() keeps old's
     * directoryId and query and changes only the cookie.
     */
    public Builder(DirectorySearchRequest2 struct) {
      this.directoryId = struct.directoryId;
      this.query = struct.query;
      this.paginationCookie = struct.paginationCookie;
    }

    public Builder directoryId(String directoryId) {
      this.directoryId = directoryId;
      return this;
    }

    public Builder query(String query) {
      // Fails at once on null, so the error points at the caller that passed it rather than at a
      // later build.
      if (query == null) {
        throw new NullPointerException("Required field 'query' cannot be null");
      }
      this.query = query;
      return this;
    }

    public Builder paginationCookie(String paginationCookie) {
      this.paginationCookie = paginationCookie;
      return this;
    }

    @Override
    public DirectorySearchRequest2 build() {
      // Catches a builder whose query was never set or was cleared by reset.
      if (this.query == null) {
        throw new IllegalStateException("Required field 'query' is missing");
      }
      return new DirectorySearchRequest2(this);
    }

    @Override
    public void reset() {
      // Clears every field, so the builder can be reused for an unrelated request.
      this.directoryId = null;
      this.query = null;
      this.paginationCookie = null;
    }
  }

  private static final class DirectorySearchRequest2Adapter implements Adapter<DirectorySearchRequest2, Builder> {
    @Override
    public void write(Protocol protocol, DirectorySearchRequest2 struct) throws IOException {
      protocol.writeStructBegin("DirectorySearchRequest2");
      // A null optional field writes nothing, and a reader then leaves that field null.
      if (struct.directoryId != null) {
        protocol.writeFieldBegin("directoryId", 1, TType.STRING);
        protocol.writeString(struct.directoryId);
        protocol.writeFieldEnd();
      }
      // Written without a null check because build guarantees a query.
      protocol.writeFieldBegin("query", 2, TType.STRING);
      protocol.writeString(struct.query);
      protocol.writeFieldEnd();
      if (struct.paginationCookie != null) {
        protocol.writeFieldBegin("paginationCookie", 3, TType.STRING);
        protocol.writeString(struct.paginationCookie);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the struct. The read loop below stops on it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectorySearchRequest2 read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Fields may arrive in any order. Each one goes to its setter, and a repeated id overwrites
      // the earlier value.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // A known id with the wrong wire type is skipped, which keeps the stream aligned on the
        // next field.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.directoryId(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRING) {
              String value = protocol.readString();
              builder.query(value);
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
          // Unknown ids are skipped, so extra fields from a peer with a larger schema do not break
          // parsing.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no string field 2 arrived.
      return builder.build();
    }

    @Override
    public DirectorySearchRequest2 read(Protocol protocol) throws IOException {
      // Uses a fresh Builder, so nothing from an earlier read carries over.
      return read(protocol, new Builder());
    }
  }
}
