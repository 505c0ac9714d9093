/*
 * Encodes the client's authenticate message: a 72-byte header of signature, type, six security
 * buffers, flags and version, then the payloads. Offsets are computed first, in the same order the
 * payloads are later written, so each buffer points at its own bytes; a null field gives a
 * zero-length buffer whose offset equals the next one's. Strings are encoded as UTF-16LE.
 * NtlmSession fills the public fields and calls encode once.
 */
package app.ntlm;

import app.io.LittleEndianBuffer;

import java.io.UnsupportedEncodingException;

public final class Type3Message extends NtlmMessage {
    public String domain;
    public byte[] encryptedRandomSession;
    public byte[] lmResponse;
    public byte[] mic;
    public NtlmV2Response ntlmv2Response;
    public String user;
    public String workstation;

    public final LittleEndianBuffer encode() throws UnsupportedEncodingException {
        // Fixed 4096-byte capacity; the header and every payload must fit in it.
        LittleEndianBuffer littleEndianBuffer = new LittleEndianBuffer(4096);
        littleEndianBuffer.writeBytes(SIGNATURE);
        littleEndianBuffer.writeInt(3);
        // 72 = 8 signature + 4 type + 48 for six buffers + 4 flags + 8 version; a MIC shifts every
        // payload by its length.
        int lmOffset = 72;
        if (this.mic != null) {
            lmOffset = this.mic.length + 72;
        }
        int lmLength = this.lmResponse == null ? 0 : this.lmResponse.length;
        // E.g. with no MIC and a 24-byte LM response, LM data sits at 72 and NT data at 96.
        int ntOffset = lmOffset + lmLength;
        int ntLength;
        if (this.ntlmv2Response == null) {
            ntLength = 0;
        } else {
            // The NT response is the proof followed by the blob, so its length is the sum of both.
            ntLength = this.ntlmv2Response.clientBlob.length + this.ntlmv2Response.ntProof.length;
        }
        int domainOffset = ntOffset + ntLength;
        byte[] domainBytes = new byte[0];
        int domainLength = 0;
        if (this.domain != null) {
            domainBytes = this.domain.getBytes("UTF-16LE");
            domainLength = domainBytes.length;
        }
        int userOffset = domainOffset + domainLength;
        byte[] userBytes = new byte[0];
        int userLength = 0;
        if (this.user != null) {
            userBytes = this.user.getBytes("UTF-16LE");
            userLength = userBytes.length;
        }
        int workstationOffset = userOffset + userLength;
        byte[] workstationBytes = new byte[0];
        int workstationLength = 0;
        if (this.workstation != null) {
            workstationBytes = this.workstation.getBytes("UTF-16LE");
            workstationLength = workstationBytes.length;
        }
        int sessionKeyOffset = workstationOffset + workstationLength;
        int sessionKeyLength;
        if (this.encryptedRandomSession == null) {
            sessionKeyLength = 0;
        } else {
            sessionKeyLength = this.encryptedRandomSession.length;
        }
        // Security buffers: length, maximum length, payload offset
        littleEndianBuffer.writeShort(lmLength);
        littleEndianBuffer.writeShort(lmLength);
        littleEndianBuffer.writeInt(lmOffset);
        littleEndianBuffer.writeShort(ntLength);
        littleEndianBuffer.writeShort(ntLength);
        littleEndianBuffer.writeInt(ntOffset);
        littleEndianBuffer.writeShort(domainLength);
        littleEndianBuffer.writeShort(domainLength);
        littleEndianBuffer.writeInt(domainOffset);
        littleEndianBuffer.writeShort(userLength);
        littleEndianBuffer.writeShort(userLength);
        littleEndianBuffer.writeInt(userOffset);
        littleEndianBuffer.writeShort(workstationLength);
        littleEndianBuffer.writeShort(workstationLength);
        littleEndianBuffer.writeInt(workstationOffset);
        littleEndianBuffer.writeShort(sessionKeyLength);
        littleEndianBuffer.writeShort(sessionKeyLength);
        littleEndianBuffer.writeInt(sessionKeyOffset);
        // Negotiate flags
        littleEndianBuffer.writeInt(-536313227);
        littleEndianBuffer.writeBytes(VERSION);
        // The MIC follows the version; the payload offsets above start after it.
        if (this.mic != null) {
            littleEndianBuffer.writeBytes(this.mic);
        }
        if (this.lmResponse != null) {
            littleEndianBuffer.writeBytes(this.lmResponse);
        }
        if (this.ntlmv2Response != null) {
            NtlmV2Response ntlmV2Response = this.ntlmv2Response;
            // Proof first, then blob, the same order ntLength was summed for.
            littleEndianBuffer.writeBytes(ntlmV2Response.ntProof);
            littleEndianBuffer.writeBytes(ntlmV2Response.clientBlob);
        }
        if (this.domain != null) {
            littleEndianBuffer.writeBytes(domainBytes);
        }
        if (this.user != null) {
            littleEndianBuffer.writeBytes(userBytes);
        }
        if (this.workstation != null) {
            littleEndianBuffer.writeBytes(workstationBytes);
        }
        if (this.encryptedRandomSession != null) {
            littleEndianBuffer.writeBytes(this.encryptedRandomSession);
        }
        littleEndianBuffer.markEnd();
        return littleEndianBuffer;
    }
}
