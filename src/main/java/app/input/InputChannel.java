/*
 * Handles the touch-input sub-channel carried by DynamicVirtualChannel. A server version event is
 * answered with a client version, which marks the channel ready and notifies the listener. Pause
 * and resume events toggle a flag. sendInputEvents drops events until the channel is ready and
 * while it is paused; otherwise it sends them as one packet. The static writers produce big-endian
 * variable-width encodings, where the top bits of the first byte give the byte count.
 */
package app.input;

import app.io.LittleEndianBuffer;
import app.core.error.DecodeException;

import java.io.IOException;

public final class InputChannel extends AudioDevice
{
	private boolean ready, paused;
	private InputChannelListener listener;

	@Override
	public final String getName() { return "Microsoft::Windows::RDS::Input"; }

	public final void setListener(InputChannelListener listener) { this.listener = listener; }

	@Override
	public final void handlePacket(LittleEndianBuffer buf)
		throws DecodeException, IOException
	{
		// Each message starts with a 2-byte event id and a 4-byte field; the second value is not
		// used below.
		int eventId = buf.readShort(), eventTime = buf.readInt();
		switch(eventId)
		{
			case 0x0001: // Server Version
			{
				buf.skip(4);
				// Send client version
				LittleEndianBuffer b = new LittleEndianBuffer(16);
				b.writeShort(0x0002); // ID
				// 16 is the whole reply: 2 + 4 + 4 + 4 + 2 bytes.
				b.writeInt(16); // Length
				b.writeInt(0x00000003);
				b.writeInt(65536);
				b.writeShort(256);
				b.markEnd();
				this.sendPacket(b);
				ready = true;
				paused = false; // a new SC_READY (a reconnect on the same channel) starts with input resumed
				if (listener != null)
				listener.onInitialized();
				return;
			}
			case 0x0004: // PAUSED
			{
				paused = true;
				if (listener != null)
				{
					// The listener has no callback for this event
					InputChannelListener current = listener;
				}
				return;
			}
			case 0x0005: // RESUMED
			{
				paused = false;
				if (listener != null)
				{
					// The listener has no callback for this event
					InputChannelListener current = listener;
				}
				return;
			}
		}
	}

	@Override
	public final void stop() { }

	/**
	 * Values below 128 take one byte. Larger ones set the high bit and store 15 bits, e.g. 300
	 * becomes 0x81 0x2C.
	 */
	public static final int writeShortLength(LittleEndianBuffer out, int length)
	{
		if(length < 128)
		{
			out.writeByte(length);
			return 1;
		}
		out.writeByte(0x80 | (length >> 8));
		out.writeByte(length & 0xff);
		return 2;
	}

	/**
	 * The top two bits of the first byte give the count of extra bytes, e.g. 100 becomes 0x40
	 * 0x64. Values from 2^30 upward write nothing and return 0.
	 */
	public static final int writeVarLength(LittleEndianBuffer out, int length)
	{
		if(length < 64)
		{
			out.writeByte(length);
			return 1;
		}
		else if(length < 16384)
		{
			out.writeByte(0x40 | (length >> 8));
			out.writeByte(length & 0xff);
			return 2;
		}
		else if(length < 4194304)
		{
			out.writeByte(0x80 | (length >> 16));
			out.writeByte((length >> 8) & 0xff);
			out.writeByte(length & 0xff);
			return 3;
		}
		else if(length < 1073741824)
		{
			out.writeByte(0xc0 | (length >> 24));
			out.writeByte((length >> 16) & 0xff);
			out.writeByte((length >> 8) & 0xff);
			out.writeByte(length & 0xff);
			return 4;
		}
		else return 0;
	}

	/**
	 * Like writeVarLength, but bit 0x20 of the first byte carries the sign and the magnitude
	 * follows. For example, -5 becomes 0x25 and 1000 becomes 0x43 0xE8. Out of range, nothing is
	 * written and 0 is returned.
	 */
	public static final int writeSignedInt(LittleEndianBuffer out, int number)
	{
		int size = 1;
		int negative = number < 0 ? 1 : 0; // sign
		int abs = Math.abs(number);
		if(abs < 32)
		{
			out.writeByte(negative != 0 ? abs | 0x20 : abs);
		}
		else if(abs < 8192)
		{
			int firstByte = 0x40 | (abs >> 8);
			out.writeByte(negative != 0 ? firstByte | 0x20 : firstByte);
			out.writeByte(abs & 0xff);
			size = 2;
		}
		else if(abs < 2097152)
		{
			int firstByte = 0x80 | (abs >> 16);
			out.writeByte(negative != 0 ? firstByte | 0x20 : firstByte);
			out.writeByte((abs >> 8) & 0xff);
			out.writeByte(abs & 0xff);
			size = 3;
		}
		else if(abs < 536870912)
		{
			int firstByte = 0xc0 | (abs >> 24);
			out.writeByte(negative != 0 ? firstByte | 0x20 : firstByte);
			out.writeByte((abs >> 16) & 0xff);
			out.writeByte((abs >> 8) & 0xff);
			out.writeByte(abs & 0xff);
			size = 4;
		}
		else size = 0;
		return size;
	}

	public final void sendInputEvents(ContactData[] event)
		throws DecodeException, IOException
	{
		if(!ready || paused)
			return;
		int contactCount = event.length;
		// 236 bytes is the capacity available for the header plus all contacts.
		LittleEndianBuffer q = new LittleEndianBuffer(236);
		q.writeShort(0x0003);
		q.skip(4); // Event length, filled in below
		q.skip(1);
		q.writeByte(0x01);
		writeShortLength(q, contactCount);
		q.writeByte(0);
		for(int i = 0; i < contactCount; i++)
			event[i].writeTo(q);
		q.markEnd();
		// After markEnd the position equals the total size. That size is written back into the 4
		// bytes reserved at offset 2; the end is already marked, so the packet is not cut short.
		int eventLength = q.getPosition();
		q.setPosition(2);
		q.writeInt(eventLength);
		this.sendPacket(q);
	}
}
