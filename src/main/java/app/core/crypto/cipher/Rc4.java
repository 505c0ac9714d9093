/*
 * init runs the key schedule and resets both indexes, so it has to be called before crypt.
 */
package app.core.crypto.cipher;

/** RC4 stream cipher; the state runs on across crypt calls. */
public final class Rc4
{
	private final byte[] s = new byte[256];
	private int i, j;

	public void init(byte[] key)
	{
		for(int k = 0; k < 256; k++)
			s[k] = (byte) k;
		for(int k = 0, m = 0; k < 256; k++)
		{
			// Java bytes are signed, but masking the sum with 0xff still gives the unsigned sum
			// mod 256.
			m = (m + s[k] + key[k % key.length]) & 0xff;
			byte t = s[k]; s[k] = s[m]; s[m] = t;
		}
		i = j = 0;
	}

	public void crypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		for(int k = 0; k < len; k++)
		{
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			byte t = s[i]; s[i] = s[j]; s[j] = t;
			out[outOff + k] = (byte) (in[inOff + k] ^ s[(s[i] + s[j]) & 0xff]);
		}
	}
}
