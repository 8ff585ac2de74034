/*
 * Reads and writes Thrift message headers in the strict binary form: one 32-bit word with version
 * bits in its top half and the message type in its low byte, then the name, then the sequence id.
 * Reading takes the header word straight from the transport and rejects any word whose top 16 bits
 * differ from the version. Everything after the header is left to BinaryProtocol.
 */
package org.valrivik.platform.android.io;

import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.transport.Transport;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Binary protocol that writes versioned message headers and accepts only versioned ones.
 */
public class StrictBinaryProtocol extends BinaryProtocol {

    /**
     * Picks out the top 16 bits of the header word; the low bits carry the message type.
     */
    private static final int VERSION_MASK = 0xffff0000;
    private static final int VERSION_1 = 0x80010000;

    private final Transport transport;

    public StrictBinaryProtocol(Transport transport) {
        super(transport);
        this.transport = transport;
    }

    @Override
    public void writeMessageBegin(String name, byte typeId, int seqId) throws IOException {
        // For typeId 1 this writes 0x80010001; the & 0xff stops a negative byte from
        // sign-extending over the version bits.
        writeI32(VERSION_1 | (typeId & 0xff));
        writeString(name);
        writeI32(seqId);
    }

    @Override
    public MessageMetadata readMessageBegin() throws IOException {
        byte[] header = new byte[4];
        int read = 0;
        // A transport read may return fewer bytes than asked, so it loops until all 4 arrive; a
        // negative count means the stream ended first.
        while (read < 4) {
            int n = transport.read(header, read, 4 - read);
            if (n < 0) {
                throw new ProtocolException("Missing message header");
            }
            read += n;
        }
        // Joins the four bytes big-endian; each & 0xff keeps a byte's sign from spreading into the
        // higher bits.
        int size = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
        if ((size & VERSION_MASK) != VERSION_1) {
            throw new ProtocolException("Message header is not strict binary");
        }
        String name = readString();
        int seqId = readI32();
        // The low byte of the header word is the message type.
        return new MessageMetadata(name, (byte) (size & 0xff), seqId);
    }
}
