/*
 * Receives captured audio from the transport. Each write first applies a pending format change by
 * creating the new codec and sending a type 7 message with the index. It then either encodes
 * through the codec, whose output reaches DataSink, or, when the format is PCM, sends the raw
 * bytes as the header packet plus a type 6 packet.
 */
package app.input;

import app.codec.Codec;
import app.io.LittleEndianBuffer;
import java.io.IOException;
import rdp.model.ByteSink;

final class FormatSink extends ByteSink {
	final AudioInput owner;

	@Override
	public final void write(final byte[] buf, int off, int len) throws IOException {
		LittleEndianBuffer packet;
		int format;

		if (this.owner.requestedFormat != this.owner.activeFormat) {
			System.out.println("format changed to" + this.owner.requestedFormat);
			format = this.owner.requestedFormat;
			// A bad index throws before activeFormat changes, so every later write throws again
			// until a valid index is requested.
			if (this.owner.formats == null || format < 0
					|| format >= this.owner.formats.length)
				throw new IOException("Invalid format index: " + format);
			this.owner.activeFormat = format;
			this.owner.codec = Codec.create(this.owner.formats[format],
					this.owner.dataSink);

			try {
				packet = new LittleEndianBuffer(5);
				packet.writeByte(7);
				packet.writeInt(format);
				packet.markEnd();
				this.owner.sendPacket(packet);
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException(ex.getMessage());
			}
		}

		if (this.owner.codec != null) {
			this.owner.codec.encode(buf, off, len);
		} else {
			try {
				this.owner.sendPacket(this.owner.headerPacket);

				packet = new LittleEndianBuffer(len + 1);
				packet.writeByte(6); // content type
				packet.putBytes(buf, off, 1, len);
				packet.skip(len);
				packet.markEnd();
				this.owner.sendPacket(packet);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException(ex.getMessage());
			}
		}
	}

	private FormatSink(AudioInput owner) {
		this.owner = owner;
	}

	FormatSink(AudioInput owner, byte b) {
		this(owner);
	}
}
