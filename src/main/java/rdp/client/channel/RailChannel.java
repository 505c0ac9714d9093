package rdp.client.channel;

import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;
import rdp.core.rail.WindowHandler;

import java.io.IOException;

/**
 * The RemoteApp channel "rail" (MS-RDPERP 2.2.2): answers the server's handshake with the client's
 * handshake, status and system parameters, then asks it to run the program; moves windows for RdpCanvas.
 */
public class RailChannel extends Channel implements WindowHandler
{
	private static final int HANDSHAKE = 0x05, EXEC = 0x01, SYSPARAM = 0x03, WINDOWMOVE = 0x08, CLIENTSTATUS = 0x0B,
			EXEC_RESULT = 0x80;
	private final String program, arguments, workingDir;
	private int width, height;

	/** program is the ExeOrFile ("||alias" names a published application), arguments and workingDir may be null. */
	public RailChannel(String program, String arguments, String workingDir)
	{
		this.program = program;
		this.arguments = arguments == null ? "" : arguments;
		this.workingDir = workingDir == null ? "" : workingDir;
	}

	/** The size of the client's screen, sent as the work area and display size. */
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	@Override
	public String getName() { return "rail"; }

	@Override
	public int getOptions() { return 0xC0A00000; }

	@Override
	public void close() { }

	@Override
	public void handle(LittleEndianBuffer b) throws DecodeException, IOException
	{
		int type = b.readShort();
		b.skip(2); // orderLength
		if(type == EXEC_RESULT)
		{
			b.skip(2); // Flags
			int result = b.readShort(), raw = b.readInt();
			if(result != 0)
				log.logDebug("RemoteApp exec failed: " + result + "/" + raw);
		}
		if(type != HANDSHAKE)
			return;
		LittleEndianBuffer p = pdu(HANDSHAKE, 4);
		p.writeInt(7600); // buildNumber
		send(p);
		p = pdu(CLIENTSTATUS, 4);
		p.writeInt(0x01); // TS_RAIL_CLIENTSTATUS_ALLOWLOCALMOVESIZE
		send(p);
		p = pdu(SYSPARAM, 14);
		p.writeInt(0x43); // SPI_SETHIGHCONTRAST: off, empty colour scheme
		p.writeInt(0);
		p.writeInt(2);
		p.writeShort(0);
		send(p);
		int[] flags = { 0x25, 1, 0x100B, 0, 0x45, 0, 0x21, 0 }; // full-window drag, keyboard cues, keyboard preference, button swap
		for(int i = 0; i < flags.length; i += 2)
		{
			p = pdu(SYSPARAM, 5);
			p.writeInt(flags[i]);
			p.writeByte(flags[i + 1]);
			send(p);
		}
		int[] rects = { 0x2F, 0xF001, 0xF000 }; // SPI_SETWORKAREA, RAIL_SPI_DISPLAYCHANGE, RAIL_SPI_TASKBARPOS
		for(int i = 0; i < rects.length; i++)
		{
			p = pdu(SYSPARAM, 12);
			p.writeInt(rects[i]);
			rect(p, 0, i == 2 ? height : 0, width, height);
			send(p);
		}
		p = pdu(EXEC, 8 + 2 * (program.length() + workingDir.length() + arguments.length()));
		p.writeShort(0);
		p.writeShort(2 * program.length());
		p.writeShort(2 * workingDir.length());
		p.writeShort(2 * arguments.length());
		p.writeUnicode(program);
		p.writeUnicode(workingDir);
		p.writeUnicode(arguments);
		send(p);
	}

	/** Asks the server to move the window to (x, y) with the size width x height (TS_RAIL_ORDER_WINDOWMOVE). */
	@Override
	public void setWindowBounds(int windowId, int x, int y, int width, int height) throws DecodeException, IOException
	{
		LittleEndianBuffer p = pdu(WINDOWMOVE, 12);
		p.writeInt(windowId);
		rect(p, x, y, x + width, y + height);
		send(p);
	}

	private static LittleEndianBuffer pdu(int type, int bodyLength)
	{
		LittleEndianBuffer p = new LittleEndianBuffer(4 + bodyLength);
		p.writeShort(type);
		p.writeShort(4 + bodyLength);
		return p;
	}

	private static void rect(LittleEndianBuffer p, int left, int top, int right, int bottom)
	{
		p.writeShort(left);
		p.writeShort(top);
		p.writeShort(right);
		p.writeShort(bottom);
	}

	private void send(LittleEndianBuffer p) throws DecodeException, IOException
	{
		p.markEnd();
		sendPacket(p);
	}
}
