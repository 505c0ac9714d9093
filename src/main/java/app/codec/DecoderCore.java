package app.codec;

import com.ibm.media.codec.audio.gsm.GsmDecoder_ms;
import java.io.IOException;
import rdp.model.ByteSink;

/**
 * GSM 6.10 in its WAVE packing (65-byte blocks of two frames) to 16-bit little-endian PCM,
 * 640 bytes a block, through JMF's decoder. An incomplete trailing block is dropped.
 */
final class DecoderCore {
	private final GsmDecoder_ms gsm = new GsmDecoder_ms();
	private final ByteSink sink;
	private final byte[] pcm = new byte[640];

	DecoderCore(ByteSink sink) {
		this.sink = sink;
		gsm.decoderInit();
	}

	int decode(byte[] buf, int off, int len) throws IOException {
		int n = 0;
		for (; len >= 65; off += 65, len -= 65, n += 640) {
			gsm.decodeFrame(buf, off, pcm, 0);
			sink.write(pcm, 0, 640);
		}
		return n;
	}
}
