/*
 * Checks that ChannelHub joins the chunks of one channel PDU and hands the registered channel the
 * joined bytes, even when a chunk for another channel id arrives between them.
 */
package rdp.client.channel;

import static org.junit.Assert.assertArrayEquals;

import app.io.LittleEndianBuffer;
import org.junit.Test;

public class ChannelHubTest
{
	private byte[] received;

	/** Chunks of a channel PDU (CHANNEL_FLAG_FIRST, then LAST) reach the channel as one PDU from its start. */
	@Test
	public void chunkedPduReachesChannelWhole() throws Exception
	{
		ChannelHub hub = new ChannelHub();
		hub.addChannel(new Channel()
		{
			public String getName() { return "cliprdr"; }
			public int getOptions() { return 0xC0A00000; }
			public void handle(LittleEndianBuffer b) { received = b.readBytes(b.getEnd() - b.getPosition()); }
			public void close() { }
		});
		// The registered channel gets id 1004, so the chunk sent on 1005 must not end up in
		// received.
		hub.attach(null, new int[] { 1004 });
		hub.receive(1004, chunk(5, Channel.FLAG_FIRST, 1, 2, 3));
		hub.receive(1005, chunk(5, Channel.FLAG_FIRST | Channel.FLAG_LAST, 9));
		hub.receive(1004, chunk(5, Channel.FLAG_LAST, 4, 5));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, received);
	}

	private static LittleEndianBuffer chunk(int total, int flags, int... data)
	{
		// Each chunk has an eight-byte header, total length then flags, before its data; rewinding
		// lets the hub read it from the header.
		LittleEndianBuffer b = new LittleEndianBuffer(8 + data.length);
		b.writeInt(total);
		b.writeInt(flags);
		for(int d : data)
			b.writeByte(d);
		b.setPosition(0);
		return b;
	}
}
