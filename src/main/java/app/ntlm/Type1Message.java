/*
 * Encodes the client's first NTLM message: signature, type 1, negotiate flags, two empty security
 * buffers and the version block. The domainName and workstation fields only enter the capacity
 * computation.
 */
package app.ntlm;

import app.io.LittleEndianBuffer;

public final class Type1Message extends NtlmMessage {
    public String domainName;
    public String workstation;
    /**
     * Written as-is by encode; callers may replace the value before encoding.
     */
    public int negotiateFlags = -502758857;

    /**
     * With both fields null the capacity is 32 + 8 = 40, exactly the bytes written: 8 signature, 4
     * type, 4 flags, 16 for the two buffers and 8 version. Each non-null field adds two bytes per
     * char.
     */
    public final LittleEndianBuffer encode() {
        int size = 32;
        if (this.domainName != null) {
            size = this.domainName.length() * 2 + 32;
        }
        if (this.workstation != null) {
            size += this.workstation.length() * 2;
        }
        size += 8;
        LittleEndianBuffer littleEndianBuffer = new LittleEndianBuffer(size);
        littleEndianBuffer.writeBytes(SIGNATURE);
        littleEndianBuffer.writeInt(1);
        littleEndianBuffer.writeInt(this.negotiateFlags);
        // Empty domain and workstation security buffers
        littleEndianBuffer.writeShort(0);
        littleEndianBuffer.writeShort(0);
        littleEndianBuffer.writeInt(0);
        littleEndianBuffer.writeShort(0);
        littleEndianBuffer.writeShort(0);
        littleEndianBuffer.writeInt(0);
        littleEndianBuffer.writeBytes(VERSION);
        littleEndianBuffer.markEnd();
        return littleEndianBuffer;
    }
}
