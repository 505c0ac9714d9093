/*
 * Base for audio format converters that write their results to a shared sink. create picks the
 * subclass from the format tag and returns null for PCM (tag 1), which callers send without
 * conversion.
 */
package app.codec;

import java.io.IOException;
import rdp.model.AudioFormat;
import rdp.model.ByteSink;

public abstract class Codec {
	protected AudioFormat format;
	protected ByteSink output;

	public Codec(final AudioFormat format, final ByteSink sink) {
		this.format = format;
		this.output = sink;
	}

	public abstract int decode(final byte[] src, final int off, final int len)
			throws IOException;

	public abstract int encode(final byte[] src, final int off, final int len)
			throws IOException;

	public static final Codec create(final AudioFormat format,
			final ByteSink sink) {
		Codec ret;

		switch (format.formatTag) {
		case 2:
			ret = new AdpcmCodec(format, sink);
			break;
		case 6:
			ret = new AlawCodec(format, sink);
			break;
		case 7:
			ret = new UlawCodec(format, sink);
			break;
		case 49:
			ret = new Gsm610Codec(format, sink);
			break;
		case 1:
			ret = null;
			break; // pcm
		default:
			throw new RuntimeException("No valid encodigs for format:" + format);
		}
		return ret;
	}

	/**
	 * Only PCM passes for decoding; tag 49 passes only for encoding mono audio.
	 */
	public static boolean isSupported(AudioFormat fmt, boolean encoder) {
		boolean ret = true;

		switch (fmt.formatTag) {
		case 49:
			if (encoder)
				ret = (fmt.channels == 1);
			else
				ret = false;
			break;
		case 1:
			break; // PCM
		default:
			ret = false;
		}

		return ret;
	}

	/**
	 * Reallocates only when the array is too small, and keeps none of the old contents.
	 */
	protected static Buffer ensureCapacity(final Buffer obj, final int size) {
		if (obj.length < size) {
			obj.data = new byte[size];
			obj.length = size;
		}

		return obj;
	}
}
