/*
 * Holds one attribute/value pair of NTLM target info: a 16-bit type, a 16-bit length and that many
 * value bytes, read from and written to a little-endian buffer. Type2Message.parse builds pairs
 * with read, and NtlmSession.authenticate writes them back, followed by EOL, into its client blob.
 * getSize gives the wire size, the 4 header bytes plus the value, which authenticate sums to size
 * that blob.
 */
package app.ntlm;

import app.io.LittleEndianBuffer;
import com.privitra.util.ByteUtils;

import java.io.UnsupportedEncodingException;

public final class AvPair {
    /**
     * Terminator pair with type 0, length 0 and no data, so write emits exactly 4 bytes and
     * getSize returns 4.
     */
    public static final AvPair EOL = new AvPair((byte) 0);
    private byte[] data;
    private int length;
    private int type;

    public AvPair() {
        this.type = 0;
        this.length = 0;
        this.data = null;
    }

    private AvPair(byte b) {
        this.type = 0;
        this.length = 0;
        this.data = null;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Wire size is the 2-byte type plus the 2-byte length plus the value, so a 12-byte value gives
     * 16.
     */
    public final int getSize() {
        return this.length + 4;
    }

    /**
     * Decodes the value as UTF-16LE, the form Type2Message relies on for the name pairs it stores.
     */
    public final String getText() throws UnsupportedEncodingException {
        return new String(this.data, "UTF-16LE");
    }

    public final void write(LittleEndianBuffer littleEndianBuffer) {
        littleEndianBuffer.writeShort(this.type);
        littleEndianBuffer.writeShort(this.length);
        // A zero-length pair writes only its 4-byte header, so EOL and empty values round-trip.
        if (this.length > 0 && this.data != null) {
            littleEndianBuffer.writeBytes(this.data);
        }
    }

    public static AvPair read(LittleEndianBuffer littleEndianBuffer) {
        AvPair avPair = new AvPair();
        avPair.type = littleEndianBuffer.readShort();
        avPair.length = littleEndianBuffer.readShort();
        // data stays null when length is 0; otherwise the value bytes are read directly after the
        // header.
        if (avPair.length > 0) {
            avPair.data = littleEndianBuffer.readBytes(avPair.length);
        }
        return avPair;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("id:");
        stringBuilder.append(this.type);
        stringBuilder.append(", value:");
        // Types 1-5 and 9 print as text and 6 as an int; any other type leaves the value part
        // empty.
        switch (this.type) {
            case 0:
                stringBuilder.append("EOL");
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
                try {
                    stringBuilder.append(getText());
                    break;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    break;
                }
            case 6:
                stringBuilder.append(ByteUtils.readInt(this.data, 0));
                break;
        }
        return stringBuilder.toString();
    }
}
