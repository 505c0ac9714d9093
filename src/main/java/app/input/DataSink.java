/*
 * Sink for codec output: each write sends the header packet and then a type 6 packet with the
 * encoded bytes.
 */
package app.input;

import app.io.LittleEndianBuffer;
import java.io.IOException;
import rdp.model.ByteSink;

final class DataSink extends ByteSink {
	final AudioInput owner;

	@Override
	public final void write(final byte[] buf, int off, int len) throws IOException {
		LittleEndianBuffer packet;

		// Any failure, including an IOException, is rethrown as a new IOException that carries
		// only the original message.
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

	private DataSink(AudioInput owner) {
		this.owner = owner;
	}

	DataSink(AudioInput owner, byte b) {
		this(owner);
	}
}
