/*
 * Per-channel ADPCM decoder state: two previous samples, predictor coefficients and step size.
 */
package app.codec;

public final class CodecState {
	public short sample1;
	public short sample2;
	public int coeff1;
	public int coeff2;
	public int delta;

	public int scratchA = 0;
    public short scratchB = 0;
    public int scratchC = 0;
}
