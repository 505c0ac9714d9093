package rdpstub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test stand-in for a server's "drdynvc" side (MS-RDPEDYC 2.2) with the touch input channel of MS-RDPEI:
 * sends the capabilities request, asks the client to create each named dynamic channel (4-byte channel ids),
 * starts RDPEI with an SC_READY sent as one DATA_FIRST PDU, and decodes the client's CS_READY and touch events;
 * a test can suspend and resume touch input.
 */
public class DrdynvcStub extends StubRdpServer.ChannelHandler
{
	public static final String INPUT = "Microsoft::Windows::RDS::Input";
	private final String[] names;
	/** The DYNVC_CAPS version the server sends: 1 (no priority charges), 2 or 3. */
	public int version = 2;
	/** Create Response status per channel name, as the client answered. */
	public final Map<String, Integer> created = new ConcurrentHashMap<>();
	/** Each touch frame the client sent: contacts of {contactId, x, y, contactFlags}. */
	public final BlockingQueue<int[][]> frames = new LinkedBlockingQueue<>();
	private final BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();

	/** names: the dynamic channels the server asks for, in order. */
	public DrdynvcStub(String... names)
	{
		this.names = names;
	}

	@Override
	protected void start() throws IOException
	{
		send(new StubRdpServer.Pdu().u8(0x50).u8(0).u16(version).zeros(version == 1 ? 0 : 8).toByteArray());
	}

	@Override
	protected void receive(byte[] pdu) throws IOException
	{
		ByteBuffer b = StubRdpServer.le(pdu);
		int cmd = (b.get() & 0xff) >> 4;
		if(cmd == 5) // Caps Response: create the channels, ids 0x10001...
			for(int i = 0; i < names.length; i++)
				send(new StubRdpServer.Pdu().u8(0x12).u32(0x10001 + i)
						.bytes((names[i] + "\0").getBytes(StandardCharsets.US_ASCII)).toByteArray());
		if(cmd == 1)
		{
			int channelId = id(pdu[0], b);
			String name = names[channelId - 0x10001];
			created.put(name, b.getInt());
			if(name.equals(INPUT) && created.get(name) == 0) // SC_READY, protocol V10, as a DATA_FIRST holding it all
				send(new StubRdpServer.Pdu().u8(0x22).u32(channelId).u8(10).u16(1).u32(10).u32(0x10000).toByteArray());
		}
		if(cmd == 3 && names[id(pdu[0], b) - 0x10001].equals(INPUT))
			rdpei(b);
		if(cmd == 4)
			closed.add(id(pdu[0], b));
	}

	/**
	 * Sends the input channel a header-only RDPEI event (4 SUSPEND_INPUT, 5 RESUME_INPUT), then a Close Request
	 * for an id no channel has, whose Close Response shows that the client has read the event.
	 */
	public void input(int eventId) throws Exception
	{
		send(new StubRdpServer.Pdu().u8(0x32).u32(0x10001 + Arrays.asList(names).indexOf(INPUT))
				.u16(eventId).u32(6).toByteArray());
		send(new StubRdpServer.Pdu().u8(0x42).u32(0xFFFF).toByteArray());
		if(closed.poll(5, TimeUnit.SECONDS) == null)
			throw new IOException("no close response");
	}

	private static int id(byte header, ByteBuffer b)
	{
		int t = header & 3;
		return t == 0 ? b.get() & 0xff : t == 1 ? b.getShort() & 0xffff : b.getInt();
	}

	/** RDPINPUT_HEADER, then for EVENTID_TOUCH the frames of MS-RDPEI 2.2.3.3. */
	private void rdpei(ByteBuffer b)
	{
		int event = b.getShort();
		if(b.getInt() != b.remaining() + 6)
			throw new IllegalStateException("pduLength of " + event + " is not its PDU's length");
		if(event != 3)
			return;
		var(b, 4); // encodeTime
		for(int f = var(b, 2); f > 0; f--)
		{
			int[][] contacts = new int[var(b, 2)][];
			var(b, 8); // frameOffset
			for(int i = 0; i < contacts.length; i++)
			{
				int contactId = b.get() & 0xff;
				if(var(b, 2) != 0)
					throw new IllegalStateException("optional contact fields");
				contacts[i] = new int[] { contactId, signed(b), signed(b), var(b, 4) };
			}
			frames.add(contacts);
		}
	}

	/** TWO/FOUR/EIGHT_BYTE_UNSIGNED_INTEGER: the top 1, 2 or 3 bits give the extra byte count. */
	private static int var(ByteBuffer b, int size)
	{
		int bits = size == 2 ? 1 : size == 4 ? 2 : 3, first = b.get() & 0xff, n = first >> (8 - bits);
		int v = first & (0xff >> bits);
		while(n-- > 0)
			v = v << 8 | b.get() & 0xff;
		return v;
	}

	/** FOUR_BYTE_SIGNED_INTEGER: 2 count bits, a sign bit, 5 value bits. */
	private static int signed(ByteBuffer b)
	{
		int first = b.get() & 0xff, v = first & 0x1f;
		for(int n = first >> 6; n > 0; n--)
			v = v << 8 | b.get() & 0xff;
		return (first & 0x20) != 0 ? -v : v;
	}
}
