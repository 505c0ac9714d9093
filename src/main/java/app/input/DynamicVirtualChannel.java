/*
 * Carries several named sub-channels (AudioDevice objects registered through addChannel) over one
 * channel. handle splits each incoming PDU's first byte into a command, a length-width type and an
 * id-width type. It answers capability, create and close requests, and routes data to the
 * sub-channel whose id matches. Messages longer than one PDU are rebuilt in pduBuffer across a
 * first-data PDU and later data PDUs; only one rebuild can be in progress at a time. writeData
 * goes the other way and splits outgoing data into PDUs of at most 1600 bytes.
 */
package app.input;

import rdp.client.channel.Channel;
import app.io.LittleEndianBuffer;
import app.core.error.DecodeException;

import java.io.IOException;
import java.util.ArrayList;

public final class DynamicVirtualChannel extends Channel
{
	/**
	 * pduBuffer holds the message being rebuilt. outBuffer is created on first use and reused for
	 * every send, so each packet must be sent before the next one is built.
	 */
	private LittleEndianBuffer pduBuffer = new LittleEndianBuffer(1600), outBuffer;
	/**
	 * Bytes of the message being rebuilt that have not arrived yet; 0 means no rebuild is in
	 * progress.
	 */
	private int pendingLength = 0;
	/**
	 * Holds AudioDevice objects in the order they were added; name and id lookups return the first
	 * match.
	 */
	private ArrayList channels = new ArrayList();

	@Override
	public final void close()
	{
		// Walks backwards so that removing index i does not shift the entries still to be visited.
		for(int i = (channels.size()-1); i >= 0; i--)
		{
			((AudioDevice) channels.get(i)).stop();
			channels.remove(i);
		}
	}

	@Override
	public final int getOptions() { return -1065353216; }
	@Override
	public final String getName() { return "drdynvc"; }

	@Override
	public final void handle(LittleEndianBuffer buf) throws DecodeException, IOException
	{
		// For example, 0x22 gives cmd 2 (Data First), cbLenType 0 (1-byte length) and cbIdType 2
		// (4-byte id).
		int cmdInt = buf.readByte(), cmd = (cmdInt >> 4), cbLenType = (cmdInt >> 2 & 3), cbIdType = (cmdInt & 3);
		int cbIdSize = channelIdSize(cbIdType);
		switch(cmd)
		{
			case 0x5: // Capabilities
			{
				buf.skip(1); // Pad
				// The reply echoes this version back after a header byte and one pad byte.
				int ver = buf.readShort();
				// Every version, 1 too, is answered with itself
				LittleEndianBuffer b = new LittleEndianBuffer(4);
				b.writeByte(0x5c);
				b.skip(1);
				b.writeShort(ver);
				b.markEnd();
				sendPacket(b);
				return;
			}
			case 0x1: // Create Request
			{
				// The id width comes from the request header, and the reply reuses the same width
				// type.
				int channelId = readValue(cbIdSize, buf);
				String name = buf.readString();
				AudioDevice channel = null;
				for(int i = 0; i < channels.size(); i++)
					{
						if(name.equals(((AudioDevice) channels.get(i)).getName()))
						{
							channel = (AudioDevice) channels.get(i);
							break;
						}
					}
				int status = 0;
				// Only a registered device with exactly this name gets the id; otherwise the reply
				// carries a nonzero error status.
				if(channel != null)
					channel.setId(channelId);
				else status = -1073741772;
				LittleEndianBuffer b2 = new LittleEndianBuffer(5+cbIdSize);
				b2.writeByte(0x10 | cbIdType);
				writeValue(channelId, cbIdSize, b2);
				b2.writeInt(status);
				b2.markEnd();
				this.sendPacket(b2);
				return;
			}
			case 0x4: // Close Request
			{
				int cid = readValue(cbIdSize, buf);
				// The device is stopped but stays in the list with its old id.
				if (this.findChannel(cid) != null)
					this.findChannel(cid).stop();

				LittleEndianBuffer b2 = new LittleEndianBuffer(1+cbIdSize);
				b2.writeByte(0x40 | cbIdType);
				writeValue(cid, cbIdSize, b2);
				b2.markEnd();
				this.sendPacket(b2);
				return;
			}
			case 0x2: // Data First
			{
				int cbLenSize = channelIdSize(cbLenType);
				int channelId = readValue(cbIdSize, buf);
				int length = readValue(cbLenSize, buf);
				// Payload of a full 1600-byte first PDU, e.g. 1600 - 2 - 1 - 1 = 1596 for a 2-byte
				// length and a 1-byte id.
				int firstPacketSize = 1600 - cbLenSize - cbIdSize - 1;
				int remainingLength = buf.getEnd() - buf.getPosition();
				if(firstPacketSize != remainingLength)
					log.logDebug("DataFirst PDU length may be wrong");
				if(remainingLength < firstPacketSize)
					firstPacketSize = remainingLength;
				// A negative size or a declared total smaller than the bytes received drops any
				// rebuild in progress.
				if(firstPacketSize < 0 || length < firstPacketSize)
				{
					pendingLength = 0;
					return;
				}
				pduBuffer.setExpectedLength(length);
				pduBuffer.copyFrom(buf, buf.getPosition(), 0, firstPacketSize);
				pduBuffer.setPosition(firstPacketSize);
				// For example, a total length of 3000 with 1596 bytes received leaves 1404
				// pending.
				pendingLength = length - firstPacketSize;
				if(pendingLength == 0) // The whole message came in this PDU
				{
					pduBuffer.markEnd();
					// The buffer is rewound so the device reads the rebuilt message from its
					// start.
					pduBuffer.setPosition(0);
					AudioDevice channel = findChannel(channelId);
					if(channel != null)
						channel.handlePacket(pduBuffer);
				}
				return;
			}
			case 0x3: // Data
			{
				int channelId = readValue(cbIdSize, buf);
				int remainingLength = buf.getEnd() - buf.getPosition();
				// While a rebuild is pending, every data PDU is appended to it; the channel id
				// only picks the receiver once the message is complete.
				if (pendingLength > 0)
				{
					// A PDU carrying more than is still owed abandons the rebuild.
					if(remainingLength < 0 || remainingLength > pendingLength)
					{
						pendingLength = 0;
						return;
					}
					pduBuffer.copyFrom(buf, buf.getPosition(), pduBuffer.getPosition(), remainingLength);
					pduBuffer.skip(remainingLength);
					pendingLength -= remainingLength;
					if(pendingLength == 0) // Complete
					{
						pduBuffer.markEnd();
						pduBuffer.setPosition(0);
						AudioDevice channel = findChannel(channelId);
						if(channel != null)
							channel.handlePacket(pduBuffer);
					}
				}
				else
				{
					// With no rebuild pending, the PDU is a whole message and is passed on
					// positioned just after the id.
					AudioDevice channel = findChannel(channelId);
					if(channel != null)
						channel.handlePacket(buf);
				}
				return;
			}
			default:
			{
				return;
			}
		}
	}

	private final AudioDevice findChannel(int id)
	{
		for(int i = 0; i < channels.size(); i++)
			if(id == ((AudioDevice) channels.get(i)).getId())
				return (AudioDevice) channels.get(i);
		return null;
	}

	/**
	 * Maps a 2-bit width type to a byte count (0→1, 1→2, 2 or 3→4). It is used for both id and
	 * length fields; handle masks the types to two bits.
	 */
	private static final int channelIdSize(int cbIdType)
	{
		switch (cbIdType)
		{
			case 0x0:
			{
				return 1;
			}
			case 0x1:
			{
				return 2;
			}
			case 0x2:
			case 0x3:
			{
				return 4;
			}
			default:
			{
				throw new RuntimeException("Invalid cbChId");
			}
		}
	}

	/**
	 * Chooses the smallest width type that holds the value: 200→0, 300→1, 70000→2.
	 */
	private static final int lengthTypeOf(int length)
	{
		if(length <= 0xff)
			return 0;
		if(length <= 0xffff)
			return 1;
		return 2;
	}

	private static final int readValue(int size, LittleEndianBuffer buf)
	{
		switch(size)
		{
			case 1:
			{
				return buf.readByte();
			}
			case 2:
			{
				return buf.readShort();
			}
			default:
			{
				return buf.readInt();
			}
		}
	}

	private static final void writeValue(int value, int size, LittleEndianBuffer buf)
	{
		switch(size)
		{
			case 1:
			{
				buf.writeByte(value);
				break;
			}
			case 2:
			{
				buf.writeShort(value);
				break;
			}
			default:
			{
				buf.writeInt(value);
			}
		}
	}

	/**
	 * Gives the device a back-reference so its sends pass through here; it has no id until a
	 * create request names it.
	 */
	public final void addChannel(AudioDevice listener)
	{
		listener.setChannel(this);
		channels.add(listener);
	}

	private LittleEndianBuffer getScratchBuffer()
	{
		if(outBuffer == null)
			outBuffer = new LittleEndianBuffer(1600);
		outBuffer.setPosition(0);
		return outBuffer;
	}

	/**
	 * Sends one data PDU holding as much of data, from its start, as fits after the header. It
	 * returns the count sent and leaves advancing data's start to the caller. For channel id 5,
	 * the 1-byte id leaves 1598 bytes.
	 */
	private int writeChunk(LittleEndianBuffer data, int channelId) throws DecodeException, IOException
	{
		int pos = data.getStart();
		int remain = data.getEnd() - pos;
		int cbIdType = lengthTypeOf(channelId);
		int available = 1600 - 1 - channelIdSize(cbIdType);
		if(remain > available)
			remain = available;
		LittleEndianBuffer packet = getScratchBuffer();
		packet.writeByte(0x30 | cbIdType);
		writeValue(channelId, channelIdSize(cbIdType), packet);
		packet.copyFrom(data, pos, packet.getPosition(), remain);
		packet.skip(remain);
		packet.markEnd();
		this.sendPacket(packet);
		return remain;
	}

	/**
	 * Data that fits after a data header goes out in one PDU. Larger data gets a first-data PDU
	 * carrying the total length, then data PDUs until drained. buf's start is advanced, so it ends
	 * equal to its end. Example: 4000 bytes on channel 5 go out as 1596, 1598 and 806 bytes.
	 */
	public final void writeData(LittleEndianBuffer buf, int channelId) throws DecodeException, IOException
	{
		int index = buf.getStart();
		int length = buf.getEnd() - index;
		int cbLenType = lengthTypeOf(length);
		int cbLenSize = channelIdSize(cbLenType);
		int cbIdType = lengthTypeOf(channelId);
		int cbIdSize = channelIdSize(cbIdType);

		LittleEndianBuffer packet = getScratchBuffer();

		// Only the id width counts here, because a plain data PDU has no length field.
		if((length + cbIdSize + 1) > 1600)
		{ // Big writes are chunked
			packet.writeByte(0x20 | (cbLenType << 2) | cbIdType);
			writeValue(channelId, cbIdSize, packet);
			writeValue(length, cbLenSize, packet);
			int remain = 1600 - 1 - cbLenSize - cbIdSize;
			packet.copyFrom(buf, index, packet.getPosition(), remain);
			packet.skip(remain);
			packet.markEnd();
			this.sendPacket(packet);
			index += remain;
			buf.setStart(index);
			while((buf.getEnd() - buf.getStart()) > 0)
			{
				remain = writeChunk(buf, channelId);
				index += remain;
				buf.setStart(index);
			}
		}
		else writeChunk(buf, channelId);
	}
}
