/*
 * Parses the server's challenge message into the negotiate flags, the 8-byte server challenge, an
 * optional target name and the target-info pairs. Lengths and offsets from the message are checked
 * against the array before any payload is read, and malformed input ends in a ProtocolException.
 * Pairs of types 1, 2 and 4 also fill the computer, domain and DNS domain names that NtlmSession
 * copies after parsing, and authenticate reuses targetInfo verbatim in its client blob.
 */
package app.ntlm;

import app.core.error.ProtocolException;
import app.io.LittleEndianBuffer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class Type2Message extends NtlmMessage {
    private String computerName;
    private String dnsDomainName;
    private String domainName;
    public int negotiateFlags;
    public byte[] serverChallenge;
    public String targetName;
    /**
     * Holds the pairs before the terminator in message order; the EOL pair itself is never stored.
     */
    public List<AvPair> targetInfo = new ArrayList<>();
    public long timestamp;

    public final void parse(LittleEndianBuffer littleEndianBuffer) throws ProtocolException, UnsupportedEncodingException {
        if (readMessageType(littleEndianBuffer) != 2) {
            throw new ProtocolException("ChallengeMessage expeceted.");
        }
        // Each security buffer is a 2-byte length, a 2-byte maximum length that is skipped, and a
        // 4-byte offset from the message start.
        int targetNameLength = littleEndianBuffer.readShort();
        littleEndianBuffer.skip(2);
        int targetNameOffset = littleEndianBuffer.readInt();
        this.negotiateFlags = littleEndianBuffer.readInt();
        this.serverChallenge = littleEndianBuffer.readBytes(8);
        // 8 bytes between the challenge and the target-info buffer are skipped.
        littleEndianBuffer.skip(8);
        int targetInfoLength = littleEndianBuffer.readShort();
        littleEndianBuffer.skip(2);
        int targetInfoOffset = littleEndianBuffer.readInt();
        // When flag bit 0x40 is set, the 8 bytes after the target-info buffer are read into
        // timestamp.
        if ((this.negotiateFlags & 0x40) != 0) {
            this.timestamp = littleEndianBuffer.readLong();
        }
        byte[] array = littleEndianBuffer.getArray();
        if (targetNameLength != 0) {
            // Written as offset > array length - len so no offset + len sum can overflow; e.g.
            // with a 100-byte array and length 20, offset 81 is rejected and 80 accepted.
            if (targetNameLength < 0 || targetNameOffset < 0 || targetNameOffset > array.length - targetNameLength) {
                throw new ProtocolException("Invalid target name in ChallengeMessage.");
            }
            // NTLMSSP_NEGOTIATE_UNICODE (0x1) selects UTF-16LE. Otherwise the name is decoded as Cp850.
            String charsetName = (this.negotiateFlags & 0x1) != 0 ? "UTF-16LE" : "Cp850";
            try {
                this.targetName = new String(array, targetNameOffset, targetNameLength, charsetName);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        if (targetInfoLength != 0) {
            if (targetInfoLength < 0 || targetInfoOffset < 0 || targetInfoOffset > array.length - targetInfoLength) {
                throw new ProtocolException("Invalid target info in ChallengeMessage.");
            }
            // pairPosition below mirrors the buffer position, because each AvPair.read consumes
            // exactly 4 plus its length bytes.
            littleEndianBuffer.setPosition(targetInfoOffset);
            // Read attribute/value pairs up to the terminating EOL entry
            int consumed = 0;
            // A pair needs at least its 4-byte header; a trailing fragment shorter than that ends
            // the loop without error.
            while (consumed + 4 <= targetInfoLength) {
                int pairPosition = targetInfoOffset + consumed;
                // The length is read straight from the array as an unsigned little-endian 16-bit
                // value so it can be checked before AvPair.read consumes anything. E.g. with
                // targetInfoLength 12 and consumed 0, a pairLength of 10 exceeds 8 and is
                // rejected.
                int pairLength = (array[pairPosition + 2] & 0xff) | ((array[pairPosition + 3] & 0xff) << 8);
                if (pairLength > targetInfoLength - consumed - 4) {
                    throw new ProtocolException("Invalid AV pair in ChallengeMessage.");
                }
                AvPair avPair = AvPair.read(littleEndianBuffer);
                consumed += 4 + pairLength;
                int type = avPair.getType();
                // EOL ends parsing at once, even if bytes remain in the target-info range.
                if (type == 0) {
                    return;
                }
                this.targetInfo.add(avPair);
                switch (type) {
                    case 1:
                        this.computerName = avPair.getText();
                        continue;
                    case 2:
                        this.domainName = avPair.getText();
                        continue;
                    case 4:
                        this.dnsDomainName = avPair.getText();
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    public final String getDnsDomainName() {
        return this.dnsDomainName;
    }

    public final String getDomainName() {
        return this.domainName;
    }

    public final String getComputerName() {
        return this.computerName;
    }
}
