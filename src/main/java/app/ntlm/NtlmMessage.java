/*
 * Shared base for NTLM messages: the fixed 8-byte signature every message starts with, an 8-byte
 * version block written by the Type1 and Type3 encoders, and a reader that checks the signature
 * and returns the message type.
 */
package app.ntlm;

import app.core.error.ProtocolException;
import app.io.LittleEndianBuffer;

public abstract class NtlmMessage {
    protected static final byte[] SIGNATURE = new byte[]{(byte) 78, (byte) 84, (byte) 76, (byte) 77, (byte) 83, (byte) 83, (byte) 80, (byte) 0};
    protected static final byte[] VERSION = new byte[]{(byte) 6, (byte) 0, (byte) -79, (byte) 29, (byte) 0, (byte) 0, (byte) 0, (byte) 15};

    /**
     * Consumes 8 signature bytes, failing on the first mismatch, then reads the 4-byte type;
     * callers go on parsing from the byte after it.
     */
    public static int readMessageType(LittleEndianBuffer littleEndianBuffer) throws ProtocolException {
        for (int i = 0; i < 8; i++) {
            if (SIGNATURE[i] != littleEndianBuffer.readByte()) {
                throw new ProtocolException("invalid ntlmsssp header!");
            }
        }
        return littleEndianBuffer.readInt();
    }
}
