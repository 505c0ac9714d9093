package rdpstub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test stand-in for the server side of the "cliprdr" channel (MS-RDPECLIP), text only, short format names:
 * Clipboard Capabilities and Monitor Ready when the session starts, Format List Response to the client's Format
 * List, Format Data Response (CF_TEXT) to its Format Data Request. copy() announces the server's text; paste()
 * asks the client for its text, which arrives in pasted.
 */
public class CliprdrStub extends StubRdpServer.ChannelHandler
{
	static final int MONITOR_READY = 1, FORMAT_LIST = 2, FORMAT_LIST_RESPONSE = 3, DATA_REQUEST = 4,
			DATA_RESPONSE = 5, CLIP_CAPS = 7, CF_TEXT = 1;
	/** Counted down when the client has announced its formats (it is ready for copy and paste). */
	public final CountDownLatch formatsAnnounced = new CountDownLatch(1);
	/** The client's clipboard text, one entry per paste(). */
	public final BlockingQueue<String> pasted = new LinkedBlockingQueue<>();
	private volatile String text = "";

	@Override
	protected void start() throws IOException
	{
		send(pdu(CLIP_CAPS, 0, new StubRdpServer.Pdu().u16(1).u16(0).u16(1).u16(12).u32(2).u32(0)));
		send(pdu(MONITOR_READY, 0, new StubRdpServer.Pdu()));
	}

	@Override
	protected void receive(byte[] pdu) throws IOException
	{
		ByteBuffer b = StubRdpServer.le(pdu);
		int type = b.getShort(0), len = b.getInt(4);
		if(type == FORMAT_LIST)
		{
			send(pdu(FORMAT_LIST_RESPONSE, 1, new StubRdpServer.Pdu()));
			formatsAnnounced.countDown();
		}
		else if(type == DATA_REQUEST)
			send(pdu(DATA_RESPONSE, 1, new StubRdpServer.Pdu().bytes((text + "\0").getBytes(StandardCharsets.ISO_8859_1))));
		else if(type == DATA_RESPONSE)
		{
			String s = new String(pdu, 8, Math.min(len, pdu.length - 8), StandardCharsets.ISO_8859_1);
			pasted.add(s.indexOf('\0') < 0 ? s : s.substring(0, s.indexOf('\0')));
		}
	}

	/** Text copied on the server: a Format List announcing CF_TEXT. */
	public void copy(String s) throws IOException
	{
		text = s;
		send(pdu(FORMAT_LIST, 0, new StubRdpServer.Pdu().u32(CF_TEXT).zeros(32)));
	}

	/** Paste on the server: a Format Data Request for CF_TEXT. */
	public void paste() throws IOException
	{
		send(pdu(DATA_REQUEST, 0, new StubRdpServer.Pdu().u32(CF_TEXT)));
	}

	private static byte[] pdu(int type, int flags, StubRdpServer.Pdu body)
	{
		return new StubRdpServer.Pdu().u16(type).u16(flags).u32(body.size()).bytes(body.toByteArray()).toByteArray();
	}
}
