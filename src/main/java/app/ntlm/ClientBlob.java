/*
 * Plain holder for the timestamp, client nonce and target-info pairs that authenticate serializes.
 */
package app.ntlm;

import java.util.List;

public final class ClientBlob {
    public byte[] clientNonce;
    public long timestamp;
    public List<AvPair> targetInfo;
}
