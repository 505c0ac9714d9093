/*
 * Runs the audio-input channel and dispatches each message on its first byte. The server first
 * sends its formats, which are answered with the header packet and the locally supported subset.
 * An open message then selects one of those by index, creates its codec, configures the transport
 * and starts recording if the frame count is accepted. Captured audio goes from the transport to
 * FormatSink, which applies any requested format change and then either encodes through the codec
 * into DataSink or sends raw PCM.
 */
package app.input;

import app.codec.Codec;
import app.io.LittleEndianBuffer;
import java.io.IOException;
import java.util.ArrayList;
import app.core.error.DecodeException;
import rdp.model.AudioFormat;

/**
    AudioInput dynamic channel reder handle AUDIO_INPUT dynamic channel.

* The Communication between client and server is as follow:<br>
*
* The receiver waits for the formats.<br>
* if formats received the answer immediatly the formats supported by the<br>
* last receiver...<br>
* The server answer the format he wants.<br>
* The client starts recording.<br>
* Every new packet's packet will include an Index to that packet format.<br>
 */
public final class AudioInput extends AudioDevice {
	/**
	 * Formats kept from the server's list; open and format-change indexes refer to this array.
	 */
	AudioFormat[] formats;
	/**
	 * Set by a format-change message; FormatSink switches to it on its next write whenever it
	 * differs from activeFormat.
	 */
	int requestedFormat;
	int activeFormat;
	/**
	 * Null for PCM, in which case captured bytes are sent unchanged.
	 */
	Codec codec;
	private FormatSink formatSink;
	DataSink dataSink;
	private Transport transport;
	/**
	 * One-byte message of value 5, sent before each data packet and before the format reply.
	 */
	LittleEndianBuffer headerPacket;

	public AudioInput(Transport transport) {
		this.formatSink = new FormatSink(this, (byte) 0);
		this.dataSink = new DataSink(this, (byte) 0);

		transport.setSink(this.formatSink);
		this.transport = transport;
		this.headerPacket = new LittleEndianBuffer(1);
		this.headerPacket.writeByte(5); // 5
		this.headerPacket.markEnd();
	}

	/**
	    Stops transport which will stop recording.
	 */
	@Override
	public final void stop() {
		if (this.transport != null) {
			this.transport.close();
		}
	}

	@Override
	public final String getName() {
		return "AUDIO_INPUT";
	}

	@Override
	public final void handlePacket(LittleEndianBuffer data)
			throws DecodeException, IOException {
		int len;
		int type = data.readByte();
		len = data.getEnd() - data.getPosition();

		System.out.println("AListener**** pack len=" + len + " type=" + type);

		switch (type) {
			// Echoes the received 32-bit value back in a type 1 reply.
			case 1: {
				int val = data.readInt();
				LittleEndianBuffer packet = new LittleEndianBuffer(5);
				packet.writeByte(1);
				packet.writeInt(val);
				packet.markEnd();
				int s = packet.getStart();
				int s2 = packet.getEnd();
				System.out.println("len ****=" + (s2 - s));
				this.sendPacket(packet);
				break;
			}
			case 3: {
				int framesPerPacket;
				int format;
				boolean reject = false;
				framesPerPacket = data.readInt();
				this.activeFormat = data.readInt();
				AudioFormat init = AudioFormat.read(data);

				System.out.println("FramesPerPacket=" + framesPerPacket
						+ " init format=" + this.activeFormat + "\n"
						+ init.toString());

				if (init.formatTag == 65534 && init.extraDataSize != 22)
					throw new IOException(
							"cbSize must be 22 if format is 0XFFFE");
				// Setting requestedFormat equal to activeFormat keeps FormatSink from switching
				// codecs on its first write.
				format = this.requestedFormat = this.activeFormat;
				if (this.transport == null) {
					throw new IOException("Get recording decive failed");
				}
				// Requires an earlier formats message and an index inside the kept list.
				if (this.formats == null || format < 0
						|| format >= this.formats.length)
					throw new IOException("Invalid format index: " + format);
				this.codec = Codec.create(this.formats[format], this.dataSink);
				if (this.transport != null) {
					this.transport.configure(init.samplesPerSec, init.channels);
					this.transport.setSink(this.formatSink);
					reject = !this.transport.acceptsFrames(framesPerPacket);
				}
				// The chosen index goes out before the open result, which is 1 when the transport
				// rejected framesPerPacket and 0 otherwise.
				this.sendFormatIndex(this.activeFormat);

				LittleEndianBuffer temp = new LittleEndianBuffer(5);
				temp.writeByte(4);
				temp.writeInt(reject ? 1 : 0);
				temp.markEnd();
				this.sendPacket(temp);
				if (!reject)
					this.transport.startRecording();
				break;
			}
			case 2:
				this.handleFormats(data);
				break;
			// Only records the index; the switch itself happens in FormatSink.
			case 7:
				this.requestedFormat = data.readInt();
				break;
			default:
				System.out.println("XXXXX: invalid tag:" + type);
		}
	}

	private final void sendFormatIndex(int index) throws DecodeException,
			IOException {
		LittleEndianBuffer packet = new LittleEndianBuffer(5);

		packet.writeByte(7);
		packet.writeInt(index);
		packet.markEnd();
		this.sendPacket(packet);
	}

	private final void handleFormats(LittleEndianBuffer data)
			throws DecodeException, IOException {
		int len, count, fmLen;
		AudioFormat format;
		// count possible entries
		count = data.readInt();
		len = data.readInt();

		int n = 0;
		fmLen = 0;
		System.out.println("****XX fmts=" + count + " len=" + len + " tLen="
				+ (data.getEnd() - data.getPosition()));
		// isSupported(format, false) is true only for tag 1, so only PCM entries survive.
		ArrayList list = new ArrayList(count);

		for (int i = 0; i < count; i++) {
			format = AudioFormat.read(data);
			System.out.println(format.toString());
			if (Codec.isSupported(format, false)) {
				System.out.println("**** is supported");
				format.extraDataPresent = true;
				n++;
				list.add(format);
			}
			// fmLen adds 18 bytes plus the extra data for each entry and is only logged.
			fmLen += format.extraDataSize + 18;
		}
		System.out.println("****XX len=" + len + " fmtLen=" + fmLen + " nLocal="
				+ n);
		this.formats = new AudioFormat[n];
		list.toArray(this.formats);
		this.sendPacket(this.headerPacket);
		this.sendFormats();

	}

	private final void sendFormats() throws DecodeException, IOException {
		LittleEndianBuffer packet;
		int len, start;

		len = this.formats.length;
		int temp = 0;
		for (int i = 0; i < len; i++) {
			temp += this.formats[i].extraDataSize + 18;
		}
		packet = new LittleEndianBuffer(1024);
		packet.writeByte(2);
		packet.writeInt(len);
		// The 9 covers the type byte and the two 4-byte fields written before the entries.
		packet.writeInt(temp + 9);

		for (start = 0; start < len; start++) {
			this.formats[start].write(packet);
		}
		// Advances by the room left in the 1024-byte buffer after the header and the entries.
		packet.skip(1024 - temp - 9);
		packet.markEnd();
		this.sendPacket(packet);
	}

}
