/*
 * Wraps a Gsm610Decoder that writes its PCM into the same sink the base Codec was given; decode
 * returns the PCM byte count, and encode always returns 0.
 */
package app.codec;

import rdp.model.AudioFormat;
import rdp.model.ByteSink;

public final class Gsm610Codec extends Codec {
	private Gsm610Decoder decoder;

	public Gsm610Codec(final AudioFormat format, final ByteSink sink) {
		super(format, sink);
		this.decoder = new Gsm610Decoder(sink);
	}

	@Override
	public final int decode(byte[] buf, int off, int len) {
		int result;

		try {
			result = this.decoder.decode(buf, off, len);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = 0;
		}
		return result;
	}

	@Override
	public final int encode(byte[] src, int off, int len) {
		return 0;
	}
}
