package rdpstub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test stand-in for a server's RemoteApp channel "rail" (MS-RDPERP): sends the handshake, answers the client's
 * exec request with an exec result and then draws the program's window with a new-window order (alternate
 * secondary order TS_ALTSEC_WINDOW, 2.2.1.3.1) in a fast-path orders update; records the window move requests.
 */
public class RailStub extends StubRdpServer.ChannelHandler
{
	public static final int WINDOW_ID = 0x20044;
	/** ExeOrFile, WorkingDir and Arguments of the client's exec request. */
	public volatile String[] exec;
	/** Window move requests: {windowId, left, top, right, bottom}. */
	public final BlockingQueue<int[]> moves = new LinkedBlockingQueue<>();

	@Override
	protected void start() throws IOException
	{
		send(new StubRdpServer.Pdu().u16(0x05).u16(8).u32(7600).toByteArray()); // TS_RAIL_ORDER_HANDSHAKE
	}

	@Override
	protected void receive(byte[] pdu) throws IOException
	{
		ByteBuffer b = StubRdpServer.le(pdu);
		int type = b.getShort();
		if(b.getShort() != pdu.length)
			throw new IOException("orderLength of " + type + " is not its PDU's length");
		if(type == 0x08)
			moves.add(new int[] { b.getInt(), b.getShort(), b.getShort(), b.getShort(), b.getShort() });
		if(type != 0x01)
			return;
		b.getShort(); // Flags
		int[] len = { b.getShort(), b.getShort(), b.getShort() };
		String[] s = new String[3];
		for(int i = 0, p = 12; i < 3; p += len[i++])
			s[i] = new String(pdu, p, len[i], StandardCharsets.UTF_16LE);
		exec = s;
		byte[] exe = s[0].getBytes(StandardCharsets.UTF_16LE);
		send(new StubRdpServer.Pdu().u16(0x80).u16(16 + exe.length).u16(0).u16(0).u32(0).u16(0).u16(exe.length)
				.bytes(exe).toByteArray()); // TS_RAIL_ORDER_EXEC_RESULT: RAIL_EXEC_S_OK
		byte[] title = "Untitled - Notepad".getBytes(StandardCharsets.UTF_16LE);
		StubRdpServer.Pdu fields = new StubRdpServer.Pdu().u32(WINDOW_ID)
				.u32(0x14CF0000).u32(0x100) // style: WS_OVERLAPPEDWINDOW | WS_VISIBLE | WS_CLIPSIBLINGS; WS_EX_WINDOWEDGE
				.u8(5) // ShowState: SW_SHOW
				.u16(title.length).bytes(title)
				.u32(40).u32(30) // WindowOffsetX/Y
				.u32(500).u32(400); // WindowWidth/Height
		// TYPE_WINDOW | STATE_NEW, fields STYLE, SHOW, TITLE, WNDOFFSET, WNDSIZE
		StubRdpServer.Pdu order = new StubRdpServer.Pdu().u8(0x0B << 2 | 2).u16(7 + fields.size())
				.u32(0x11000000 | 0x08 | 0x10 | 0x04 | 0x800 | 0x400).bytes(fields.toByteArray());
		server.sendFastPath(0, new StubRdpServer.Pdu().u16(1).bytes(order.toByteArray()).toByteArray());
	}
}
