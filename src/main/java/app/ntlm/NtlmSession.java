/*
 * Runs the client side of NTLMv2 authentication, then signs, verifies, encrypts and decrypts
 * messages with the keys it derives. createNegotiate builds the first message; authenticate parses
 * the server challenge, builds the client blob, computes the proofs, picks a random session key,
 * derives sealing and signing keys and returns the encoded Type3 message. sign, verify, encrypt
 * and decrypt use fields that authenticate sets, so they must only be called after it. Each RC4
 * sealer keeps keystream state across calls and is shared between sealing and signature checksums,
 * so every call advances the stream later calls use.
 */
package app.ntlm;

import app.hash.Md4Digest;
import app.core.error.ProtocolException;
import app.core.crypto.cipher.Rc4;
import app.io.LittleEndianBuffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class NtlmSession {
    /**
     * Constants appended to the exported session key before MD5 to derive four directional keys: a
     * sealing and a signing key for each side.
     */
    private static final byte[] CLIENT_SEALING_MAGIC = new byte[]{(byte) 115, (byte) 101, (byte) 115, (byte) 115, (byte) 105, (byte) 111, (byte) 110, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 116, (byte) 111, (byte) 32, (byte) 99, (byte) 108, (byte) 105, (byte) 101, (byte) 110, (byte) 116, (byte) 45, (byte) 116, (byte) 111, (byte) 45, (byte) 115, (byte) 101, (byte) 114, (byte) 118, (byte) 101, (byte) 114, (byte) 32, (byte) 115, (byte) 101, (byte) 97, (byte) 108, (byte) 105, (byte) 110, (byte) 103, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 109, (byte) 97, (byte) 103, (byte) 105, (byte) 99, (byte) 32, (byte) 99, (byte) 111, (byte) 110, (byte) 115, (byte) 116, (byte) 97, (byte) 110, (byte) 116, (byte) 0};
    private static final byte[] CLIENT_SIGNING_MAGIC = new byte[]{(byte) 115, (byte) 101, (byte) 115, (byte) 115, (byte) 105, (byte) 111, (byte) 110, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 116, (byte) 111, (byte) 32, (byte) 99, (byte) 108, (byte) 105, (byte) 101, (byte) 110, (byte) 116, (byte) 45, (byte) 116, (byte) 111, (byte) 45, (byte) 115, (byte) 101, (byte) 114, (byte) 118, (byte) 101, (byte) 114, (byte) 32, (byte) 115, (byte) 105, (byte) 103, (byte) 110, (byte) 105, (byte) 110, (byte) 103, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 109, (byte) 97, (byte) 103, (byte) 105, (byte) 99, (byte) 32, (byte) 99, (byte) 111, (byte) 110, (byte) 115, (byte) 116, (byte) 97, (byte) 110, (byte) 116, (byte) 0};
    private static final byte[] SERVER_SEALING_MAGIC = new byte[]{(byte) 115, (byte) 101, (byte) 115, (byte) 115, (byte) 105, (byte) 111, (byte) 110, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 116, (byte) 111, (byte) 32, (byte) 115, (byte) 101, (byte) 114, (byte) 118, (byte) 101, (byte) 114, (byte) 45, (byte) 116, (byte) 111, (byte) 45, (byte) 99, (byte) 108, (byte) 105, (byte) 101, (byte) 110, (byte) 116, (byte) 32, (byte) 115, (byte) 101, (byte) 97, (byte) 108, (byte) 105, (byte) 110, (byte) 103, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 109, (byte) 97, (byte) 103, (byte) 105, (byte) 99, (byte) 32, (byte) 99, (byte) 111, (byte) 110, (byte) 115, (byte) 116, (byte) 97, (byte) 110, (byte) 116, (byte) 0};
    private static final byte[] SERVER_SIGNING_MAGIC = new byte[]{(byte) 115, (byte) 101, (byte) 115, (byte) 115, (byte) 105, (byte) 111, (byte) 110, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 116, (byte) 111, (byte) 32, (byte) 115, (byte) 101, (byte) 114, (byte) 118, (byte) 101, (byte) 114, (byte) 45, (byte) 116, (byte) 111, (byte) 45, (byte) 99, (byte) 108, (byte) 105, (byte) 101, (byte) 110, (byte) 116, (byte) 32, (byte) 115, (byte) 105, (byte) 103, (byte) 110, (byte) 105, (byte) 110, (byte) 103, (byte) 32, (byte) 107, (byte) 101, (byte) 121, (byte) 32, (byte) 109, (byte) 97, (byte) 103, (byte) 105, (byte) 99, (byte) 32, (byte) 99, (byte) 111, (byte) 110, (byte) 115, (byte) 116, (byte) 97, (byte) 110, (byte) 116, (byte) 0};
    private Rc4 clientSealer;
    private byte[] clientSigningKey;
    private String computerName;
    private String dnsDomainName;
    private String domain;
    private String domainName;
    /**
     * Supplies the client nonce and the exported session key in authenticate.
     */
    private final SecureRandom random;
    private Rc4 serverSealer;
    private byte[] serverSigningKey;
    /**
     * signSequence numbers outgoing signatures and verifySequence is the next expected incoming
     * number; both start at 0 and rise by one per message.
     */
    private int signSequence;
    private int verifySequence;
    private String workstation;
    private String password;
    private String user;

    public NtlmSession(String domain, String user, String password, String workstation) {
        this.password = password;
        this.user = user;
        this.domain = domain;
        this.workstation = workstation;
        try {
            // A missing SHA1PRNG provider becomes a RuntimeException, so no session exists without
            // its random source.
            this.random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Upper-cases one char at a time so the result keeps the input's length; String.toUpperCase
     * would turn ß into SS, whereas here ß is appended unchanged.
     */
    private static final String toUpperCase(String text) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == 'ß') {
                stringBuilder.append('ß');
            } else {
                stringBuilder.append(Character.toUpperCase(text.charAt(i)));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * HMAC-MD5 keyed by signingKey over the 4-byte little-endian sequence and then data[offset,
     * offset+length); the first 8 digest bytes are RC4-encrypted in place and returned. For
     * sequence 258 the prefix is {2, 1, 0, 0}. Using the sealer here advances the same keystream
     * that encrypt or decrypt use.
     */
    private static byte[] computeSignature(byte[] signingKey, Rc4 sealer, byte[] data, int offset, int length, int sequence) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] sequenceBytes = new byte[]{(byte) (sequence & 255), (byte) ((sequence >>> 8) & 255), (byte) ((sequence >>> 16) & 255), (byte) ((sequence >>> 24) & 255)};
        SecretKeySpec secretKeySpec = new SecretKeySpec(signingKey, 0, signingKey.length, "HMacMD5");
        Mac instance = Mac.getInstance("HMacMD5");
        instance.init(secretKeySpec);
        instance.update(sequenceBytes);
        instance.update(data, offset, length);
        byte[] digest = instance.doFinal();
        sealer.crypt(digest, 0, 8, digest, 0);
        byte[] checksum = new byte[8];
        System.arraycopy(digest, 0, checksum, 0, checksum.length);
        return checksum;
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, "HMacMD5");
        Mac instance = Mac.getInstance("HMacMD5");
        instance.init(secretKeySpec);
        instance.update(data);
        return instance.doFinal();
    }

    /**
     * MD5 of first followed by second; authenticate feeds it the exported session key and a
     * sealing constant.
     */
    private static byte[] md5Concat(byte[] first, byte[] second) throws NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("MD5");
        instance.update(first, 0, first.length);
        instance.update(second, 0, second.length);
        return instance.digest();
    }

    /**
     * Same MD5 of the concatenation, used for the two signing keys.
     */
    private static byte[] md5ConcatSeal(byte[] first, byte[] second) throws NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("MD5");
        instance.update(first, 0, first.length);
        instance.update(second, 0, second.length);
        return instance.digest();
    }

    /**
     * Deciphers length bytes with the server sealer, reading and writing from offset 16, so the
     * first 16 bytes of both arrays stay out of the cipher; verify also reads message data from
     * offset 16.
     */
    public final void decrypt(byte[] input, byte[] output, int length) {
        this.serverSealer.crypt(input, 16, length, output, 16);
    }

    /**
     * Enciphers length bytes from input offset 0 into output from offset 16, leaving output's
     * first 16 bytes to the caller.
     */
    public final void encrypt(byte[] input, byte[] output, int length) {
        this.clientSealer.crypt(input, 0, length, output, 16);
    }

    public static byte[] createNegotiate() {
        return new Type1Message().encode().toByteArray();
    }

    /**
     * Builds the Type3 reply to a server challenge and, as side effects, stores the names from the
     * challenge plus both sealers and signing keys used later by sign, verify, encrypt and
     * decrypt.
     */
    public final byte[] authenticate(byte[] challenge) throws ProtocolException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        int i;
        Type2Message type2Message = new Type2Message();
        type2Message.parse(new LittleEndianBuffer(challenge));
        this.dnsDomainName = type2Message.getDnsDomainName();
        this.domainName = type2Message.getDomainName();
        this.computerName = type2Message.getComputerName();
        // 100-nanosecond intervals since 1601-01-01
        long currentTimeMillis = (System.currentTimeMillis() + 11644473600000L) * 10000;
        ClientBlob clientBlob = new ClientBlob();
        // E.g. at millis 0 the value is 11644473600000 * 10000 = 116444736000000000.
        clientBlob.timestamp = currentTimeMillis;
        // MS-NLMP 3.3.2: when the server sends MsvAvTimestamp (7), the blob carries that time
        for (AvPair pair : type2Message.targetInfo) {
            if (pair.getType() == 7) {
                // The value is read by re-serializing the pair, skipping its 4-byte header and
                // taking 8 bytes as a little-endian long; if several type-7 pairs appear the last
                // one wins.
                LittleEndianBuffer value = new LittleEndianBuffer(pair.getSize());
                pair.write(value);
                value.setPosition(4);
                clientBlob.timestamp = value.readLong();
            }
        }
        byte[] clientNonce = new byte[8];
        this.random.nextBytes(clientNonce);
        clientBlob.clientNonce = clientNonce;
        clientBlob.targetInfo = type2Message.targetInfo;
        // Starts at 4 for the EOL pair, then adds each pair's header plus value.
        int blobSize = AvPair.EOL.getSize();
        int size = clientBlob.targetInfo.size();
        for (i = 0; i < size; i++) {
            blobSize += ((AvPair) clientBlob.targetInfo.get(i)).getSize();
        }
        // 28 bytes of fixed blob header precede the pairs: 2 leading bytes, 6 skipped, 8
        // timestamp, 8 nonce, 4 skipped.
        LittleEndianBuffer littleEndianBuffer = new LittleEndianBuffer(blobSize + 28);
        littleEndianBuffer.writeByte(1);
        littleEndianBuffer.writeByte(1);
        littleEndianBuffer.skip(6);
        littleEndianBuffer.writeLong(clientBlob.timestamp);
        littleEndianBuffer.writeBytes(clientBlob.clientNonce);
        littleEndianBuffer.skip(4);
        for (i = 0; i < size; i++) {
            ((AvPair) clientBlob.targetInfo.get(i)).write(littleEndianBuffer);
        }
        // EOL follows only when at least one pair was written; with no pairs the 4 bytes reserved
        // for it in the capacity stay unwritten.
        if (size > 0) {
            AvPair.EOL.write(littleEndianBuffer);
        }
        littleEndianBuffer.markEnd();
        byte[] blob = littleEndianBuffer.toByteArray();
        byte[] passwordBytes = this.password.getBytes("UTF-16LE");
        MessageDigest md4Digest = new Md4Digest();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(toUpperCase(this.user));
        stringBuilder.append(this.domain);
        // NTLMv2 hash: HMAC-MD5 keyed by MD4 of the UTF-16LE password, over UTF-16LE of the
        // upper-cased user followed by the domain as given, which is not upper-cased.
        byte[] ntlmV2Hash = hmacMd5(md4Digest.digest(passwordBytes), stringBuilder.toString().getBytes("UTF-16LE"));
        byte[] serverChallenge = type2Message.serverChallenge;
        // The proof covers the 8-byte server challenge followed by the whole blob.
        byte[] proofInput = new byte[(serverChallenge.length + blob.length)];
        System.arraycopy(serverChallenge, 0, proofInput, 0, serverChallenge.length);
        System.arraycopy(blob, 0, proofInput, serverChallenge.length, blob.length);
        byte[] ntProof = hmacMd5(ntlmV2Hash, proofInput);
        // The session base key is HMAC-MD5 of the proof under the same hash; it is used only to
        // encrypt the exported key below.
        byte[] sessionBaseKey = hmacMd5(ntlmV2Hash, ntProof);
        byte[] exportedSessionKey = new byte[16];
        // A fresh 16-byte exported key per call; every sealing and signing key comes from it, and
        // it reaches the Type3 message only in RC4-encrypted form.
        this.random.nextBytes(exportedSessionKey);
        Rc4 rc4 = new Rc4();
        rc4.init(sessionBaseKey);
        byte[] encryptedSessionKey = new byte[exportedSessionKey.length];
        rc4.crypt(exportedSessionKey, 0, encryptedSessionKey.length, encryptedSessionKey, 0);
        // Each directional key is MD5(exportedSessionKey followed by its constant); the RC4
        // sealers are keyed once here and keep their state for the session.
        byte[] sealingKey = md5Concat(exportedSessionKey, CLIENT_SEALING_MAGIC);
        this.clientSealer = new Rc4();
        this.clientSealer.init(sealingKey);
        sealingKey = md5Concat(exportedSessionKey, SERVER_SEALING_MAGIC);
        this.serverSealer = new Rc4();
        this.serverSealer.init(sealingKey);
        this.clientSigningKey = md5ConcatSeal(exportedSessionKey, CLIENT_SIGNING_MAGIC);
        this.serverSigningKey = md5ConcatSeal(exportedSessionKey, SERVER_SIGNING_MAGIC);
        serverChallenge = type2Message.serverChallenge;
        Type3Message type3Message = new Type3Message();
        // LM response: 16 bytes of HMAC-MD5 over the server challenge and client nonce, then the
        // 8-byte nonce, 24 bytes in all.
        byte[] lmInput = new byte[16];
        System.arraycopy(serverChallenge, 0, lmInput, 0, 8);
        System.arraycopy(clientBlob.clientNonce, 0, lmInput, 8, 8);
        byte[] lmHash = hmacMd5(ntlmV2Hash, lmInput);
        byte[] lmResponse = new byte[24];
        System.arraycopy(lmHash, 0, lmResponse, 0, 16);
        System.arraycopy(clientBlob.clientNonce, 0, lmResponse, 16, 8);
        type3Message.lmResponse = lmResponse;
        NtlmV2Response ntlmV2Response = new NtlmV2Response();
        ntlmV2Response.ntProof = ntProof;
        ntlmV2Response.clientBlob = blob;
        type3Message.ntlmv2Response = ntlmV2Response;
        type3Message.domain = this.domain;
        type3Message.user = this.user;
        type3Message.workstation = this.workstation;
        type3Message.encryptedRandomSession = encryptedSessionKey;
        // With no MIC, Type3Message places its payload right after the 72-byte header.
        type3Message.mic = null;
        return type3Message.encode().toByteArray();
    }

    /**
     * Returns 16 bytes: little-endian version 1, the 8-byte checksum and the sequence used; the
     * counter then advances so the next call signs with the next number.
     */
    public final byte[] sign(byte[] data, int length) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] checksum = computeSignature(this.clientSigningKey, this.clientSealer, data, 0, length, this.signSequence);
        byte[] signature = new byte[16];
        ByteBuffer wrap = ByteBuffer.wrap(signature);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        wrap.putInt(1);
        wrap.put(checksum, 0, 8);
        wrap.putInt(this.signSequence);
        this.signSequence++;
        return signature;
    }

    /**
     * Reads the 16-byte layout sign writes from the start of signature. The sequence must equal
     * verifySequence exactly; on a match the counter advances before the checksum is compared, so
     * a bad checksum still consumes that number. The checksum covers data from offset 16, matching
     * decrypt.
     */
    public final void verify(byte[] data, int length, byte[] signature) throws ProtocolException, InvalidKeyException, NoSuchAlgorithmException {
        ByteBuffer wrap = ByteBuffer.wrap(signature, 0, 16);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        int version = wrap.getInt();
        if (version != 1) {
            StringBuilder stringBuilder = new StringBuilder("Unsupported NTLM signature version:");
            stringBuilder.append(version);
            throw new ProtocolException(stringBuilder.toString());
        }
        byte[] checksum = new byte[8];
        wrap.get(checksum, 0, checksum.length);
        int sequence = wrap.getInt();
        if (sequence == this.verifySequence) {
            this.verifySequence++;
            if (!Arrays.equals(computeSignature(this.serverSigningKey, this.serverSealer, data, 16, length, sequence), checksum)) {
                throw new ProtocolException("Invalid NTLM signature");
            }
            return;
        }
        StringBuilder stringBuilder2 = new StringBuilder("Invalid NTLM sequence number, expected ");
        stringBuilder2.append(this.verifySequence);
        stringBuilder2.append(" actual:");
        stringBuilder2.append(sequence);
        throw new ProtocolException(stringBuilder2.toString());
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
