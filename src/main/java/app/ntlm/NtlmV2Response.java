/*
 * Pairs the NT proof with the client blob; Type3Message writes the proof first.
 */
package app.ntlm;

public final class NtlmV2Response {
    public byte[] clientBlob;
    public byte[] ntProof;
}
