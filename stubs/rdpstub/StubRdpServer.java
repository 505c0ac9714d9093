package rdpstub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A test stand-in for an RDP server's channel side, written from MS-RDPBCGR: the server's half of the connection
 * sequence (X.224 confirm choosing PROTOCOL_RDP, MCS Connect Response with GCC server core/security/network data,
 * encryption method NONE, attach user and channel join confirms, licensing by STATUS_VALID_CLIENT, Demand Active,
 * synchronize/control/font map), then static virtual channel traffic (2.2.6) for handlers registered by channel
 * name, and fast-path updates (2.2.9.1.2). No graphics, no security. For tests only: channels that xrdp here can't
 * serve (cliprdr, rdpsnd, rdpdr, rail, drdynvc) get their server side in handlers next to this file.
 */
public class StubRdpServer implements Closeable
{
	public static final int CHANNEL_FLAG_FIRST = 1, CHANNEL_FLAG_LAST = 2, IO_CHANNEL = 1003;

	/** The server side of one static channel; registered by name before the client connects. */
	public abstract static class ChannelHandler
	{
		protected StubRdpServer server;
		/** MCS channel id given to the channel in this session. */
		protected int id;

		/** The session is active (Font Map sent): a server speaks first here. */
		protected void start() throws IOException
		{
		}

		/** One whole channel PDU from the client, its chunks joined. */
		protected abstract void receive(byte[] pdu) throws IOException;

		/** Sends a PDU to the client in chunks of 1600 bytes (CHANNEL_CHUNK_LENGTH) with CHANNEL_FLAG_FIRST/LAST. */
		protected void send(byte[] pdu) throws IOException
		{
			server.sendChannel(id, pdu);
		}
	}

	/** A little-endian PDU builder. */
	public static class Pdu extends ByteArrayOutputStream
	{
		public Pdu u8(int v) { write(v); return this; }
		public Pdu u16(int v) { return u8(v).u8(v >> 8); }
		public Pdu u32(int v) { return u16(v).u16(v >> 16); }
		public Pdu be16(int v) { return u8(v >> 8).u8(v); }
		public Pdu bytes(byte[] b) { write(b, 0, b.length); return this; }
		public Pdu zeros(int n) { return bytes(new byte[n]); }
	}

	/** Little-endian view of a PDU. */
	public static ByteBuffer le(byte[] pdu)
	{
		return ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** performanceFlags of the last Client Info (TS_EXTENDED_INFO_PACKET). */
	public volatile int performanceFlags;
	/** Keyboard events (TS_KEYBOARD_EVENT) first in the client's Input PDUs: {keyboardFlags, keyCode}. */
	public final BlockingQueue<int[]> keys = new LinkedBlockingQueue<>();
	/** Error info (Set Error Info PDU) with which the next connection's licensing fails; 0: it succeeds. */
	public volatile int licenceError;
	/** The first failure of the server thread, for tests to report. */
	public volatile Throwable failure;
	private final ServerSocket listener;
	private final Map<String, ChannelHandler> handlers = new LinkedHashMap<>();
	private final Map<Integer, ChannelHandler> byId = new LinkedHashMap<>();
	private final Map<Integer, ByteArrayOutputStream> inbound = new LinkedHashMap<>();
	private volatile Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private int userId, shareId = 0x103ea, width, height, depth, requested;

	/** Listens on an ephemeral port at rdp.host (loopback). */
	public StubRdpServer() throws IOException
	{
		listener = new ServerSocket(0, 5, InetAddress.getByName(System.getProperty("rdp.host", "127.0.0.1")));
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	public void addChannel(String name, ChannelHandler handler)
	{
		handler.server = this;
		handlers.put(name, handler);
	}

	/** Serves one client connection after another on a daemon thread until closed. */
	public StubRdpServer start()
	{
		Thread t = new Thread(() -> {
			while(!listener.isClosed())
			{
				try(Socket s = listener.accept())
				{
					socket = s;
					in = new DataInputStream(s.getInputStream());
					out = s.getOutputStream();
					serve();
				}
				catch(EOFException e)
				{
				}
				catch(Throwable e)
				{
					if(!listener.isClosed() && failure == null)
						failure = e;
				}
			}
		}, "stub-rdp-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	@Override
	public void close() throws IOException
	{
		listener.close();
		Socket s = socket;
		if(s != null)
			s.close();
	}

	private void serve() throws IOException
	{
		byId.clear();
		inbound.clear();
		requested = le(readTpkt()).getInt(11); // X.224 Connection Request: RDP_NEG_REQ requestedProtocols
		writeTpkt(new Pdu().u8(14).u8(0xd0).zeros(4).u8(0) // Connection Confirm
				.u8(2).u8(0).u16(8).u32(0).toByteArray()); // RDP_NEG_RSP: PROTOCOL_RDP
		connectResponse(readTpkt());
		readTpkt(); // Erect Domain Request
		readTpkt(); // Attach User Request
		userId = 1004 + byId.size();
		writeMcs(new Pdu().u8(0x2e).u8(0).be16(userId - 1001).toByteArray());
		for(int i = 0; i < 2 + byId.size(); i++)
		{
			byte[] j = readTpkt(); // Channel Join Request: initiator, channel id
			writeMcs(new Pdu().u8(0x3e).u8(0).u8(j[4]).u8(j[5]).u8(j[6]).u8(j[7]).u8(j[6]).u8(j[7]).toByteArray());
		}
		byte[] info = readTpkt(); // Client Info, under a basic security header
		ByteBuffer b = le(info);
		int q = ((info[9] & 0x80) != 0 ? 11 : 10) + 4, p = q + 18; // TS_INFO_PACKET; its strings follow five sizes
		for(int i = 0; i < 5; i++)
			p += (b.getShort(q + 8 + 2 * i) & 0xffff) + 2; // each with its null terminator
		p += 4 + (b.getShort(p + 2) & 0xffff); // clientAddressFamily, cbClientAddress, clientAddress
		performanceFlags = b.getInt(p + 2 + (b.getShort(p) & 0xffff) + 172 + 4); // after clientDir, time zone, session id
		int error = licenceError; // ERR_NO_LICENSE_SERVER with ST_TOTAL_ABORT, or STATUS_VALID_CLIENT
		sendData(IO_CHANNEL, new Pdu().u16(0x80).u16(0) // SEC_LICENSE_PKT
				.u8(0xff).u8(3).u16(16).u32(error != 0 ? 6 : 7).u32(error != 0 ? 1 : 2).u16(4).u16(0).toByteArray());
		licenceError = 0;
		if(error != 0)
		{
			disconnect(error);
			return;
		}
		demandActive();
		while(true)
			receive(readTpkt());
	}

	/** MCS Connect Response; the client's GCC data follow "Duca" in the Connect Initial. */
	private void connectResponse(byte[] ci)
	{
		int p = 0;
		while(!(ci[p] == 'D' && ci[p + 1] == 'u' && ci[p + 2] == 'c' && ci[p + 3] == 'a'))
			p++;
		p += (ci[p + 4] & 0x80) != 0 ? 6 : 5;
		for(ByteBuffer b = le(ci); p + 4 <= ci.length; p += b.getShort(p + 2) & 0xffff)
		{
			int type = b.getShort(p) & 0xffff;
			if(type == 0xC001)
			{
				width = b.getShort(p + 8);
				height = b.getShort(p + 10);
				depth = (b.getShort(p + 144) & 2) != 0 ? 32 : b.getShort(p + 140);
			}
			else if(type == 0xC003)
				for(int i = 0, n = b.getInt(p + 4); i < n; i++)
				{
					int q = p + 8 + 12 * i;
					String name = new String(ci, q, 8, StandardCharsets.US_ASCII).replace("\0", "");
					ChannelHandler h = handlers.get(name);
					if(h == null)
						h = new ChannelHandler() { protected void receive(byte[] pdu) { } };
					h.id = 1004 + i;
					byId.put(h.id, h);
				}
		}
		Pdu sc = new Pdu().u16(0x0C01).u16(16).u32(0x80004).u32(requested).u32(0); // server core data
		sc.u16(0x0C02).u16(12).u32(0).u32(0); // security: ENCRYPTION_METHOD_NONE, ENCRYPTION_LEVEL_NONE
		int n = byId.size();
		sc.u16(0x0C03).u16(8 + 2 * n + (n & 1) * 2).u16(IO_CHANNEL).u16(n); // network data
		for(int id : byId.keySet())
			sc.u16(id);
		sc.zeros((n & 1) * 2);
		byte[] data = sc.toByteArray();
		Pdu gcc = new Pdu().bytes(new byte[] { 0, 5, 0, 0x14, 0x7c, 0, 1 }).be16(0x8000 | (data.length + 15))
				.bytes(new byte[] { 0x14, 0x76, 0x0a, 1, 1, 0, 1, (byte) 0xc0, 0, 'M', 'c', 'D', 'n' })
				.be16(0x8000 | data.length).bytes(data);
		byte[] params = { 0x30, 0x1a, 2, 1, 0x22, 2, 1, 3, 2, 1, 0, 2, 1, 1, 2, 1, 0, 2, 1, 1, 2, 3, 0, (byte) 0xff,
				(byte) 0xf8, 2, 1, 2 };
		Pdu body = new Pdu().bytes(new byte[] { 0x0a, 1, 0, 2, 1, 0 }).bytes(params).u8(4).u8(0x82).be16(gcc.size())
				.bytes(gcc.toByteArray());
		writeMcs(new Pdu().u8(0x7f).u8(0x66).u8(0x82).be16(body.size()).bytes(body.toByteArray()).toByteArray());
	}

	/** Demand Active: General (fast-path output), Bitmap (the client's size and depth), Input, Virtual Channel, Rail, Window. */
	private void demandActive() throws IOException
	{
		Pdu caps = new Pdu().u16(6).u16(0);
		caps.u16(1).u16(24).u16(1).u16(3).u16(0x200).u16(0).u16(0).u16(0x401).u16(0).u16(0).u16(0).u8(1).u8(1);
		caps.u16(2).u16(28).u16(depth).u16(1).u16(1).u16(1).u16(width).u16(height).u16(0).u16(1).u16(1).u8(0).u8(0)
				.u16(1).u16(0);
		caps.u16(13).u16(88).u16(1).u16(0).u32(0x409).u32(4).u32(0).u32(12).zeros(64);
		caps.u16(20).u16(12).u32(0).u32(1600);
		caps.u16(23).u16(8).u32(1); // TS_RAIL_LEVEL_SUPPORTED
		caps.u16(24).u16(11).u32(2).u8(3).u16(12); // window list: level, icon caches, entries
		byte[] c = caps.toByteArray();
		Pdu p = new Pdu().u32(shareId).u16(4).u16(c.length).bytes("RDP\0".getBytes(StandardCharsets.US_ASCII))
				.bytes(c).u32(0);
		sendShare(0x11, p.toByteArray());
	}

	private void sendShare(int pduType, byte[] body) throws IOException
	{
		sendData(IO_CHANNEL, new Pdu().u16(6 + body.length).u16(pduType).u16(1002).bytes(body).toByteArray());
	}

	private void sendShareData(int type2, Pdu data) throws IOException
	{
		byte[] d = data.toByteArray();
		sendShare(0x17, new Pdu().u32(shareId).u8(0).u8(1).u16(d.length + 4).u8(type2).u8(0).u16(0).bytes(d)
				.toByteArray());
	}

	/** A client's Send Data Request: share PDUs on the I/O channel, channel chunks elsewhere. */
	private void receive(byte[] t) throws IOException
	{
		if((t[3] & 0xff) >> 2 == 8)
			throw new EOFException(); // Disconnect Provider Ultimatum
		ByteBuffer b = le(t);
		int channel = (t[6] & 0xff) << 8 | t[7] & 0xff, p = (t[9] & 0x80) != 0 ? 11 : 10;
		if(channel != IO_CHANNEL)
		{
			ChannelHandler h = byId.get(channel);
			int flags = b.getInt(p + 4);
			if((flags & CHANNEL_FLAG_FIRST) != 0)
				inbound.put(channel, new ByteArrayOutputStream());
			ByteArrayOutputStream o = inbound.get(channel);
			o.write(t, p + 8, t.length - p - 8);
			if((flags & CHANNEL_FLAG_LAST) != 0 && h != null)
				h.receive(o.toByteArray());
		}
		else if((b.getShort(p + 2) & 0xf) == 7 && t[p + 14] == 28 && b.getShort(p + 26) == 4) // Input: a keyboard event
			keys.add(new int[] { b.getShort(p + 28) & 0xffff, b.getShort(p + 30) });
		else if((b.getShort(p + 2) & 0xf) == 7 && t[p + 14] == 39) // Font List: finalize the connection
		{
			sendShareData(31, new Pdu().u16(1).u16(1002)); // synchronize
			sendShareData(20, new Pdu().u16(4).u16(0).u32(0)); // control: cooperate
			sendShareData(20, new Pdu().u16(2).u16(userId).u32(0x3ea)); // control: granted control
			sendShareData(40, new Pdu().u16(0).u16(0).u16(3).u16(4)); // font map
			for(ChannelHandler h : byId.values())
				h.start();
		}
	}

	/** Ends the session: Set Error Info with errorInfo (unless 0), Disconnect Provider Ultimatum (user requested), end of output. */
	public void disconnect(int errorInfo) throws IOException
	{
		if(errorInfo != 0)
			sendShareData(47, new Pdu().u32(errorInfo));
		writeMcs(new byte[] { 0x21, (byte) 0x80 }); // DomainMCSPDU choice 8, reason rn-user-requested (3)
		socket.shutdownOutput();
	}

	/** Sends a channel PDU in chunks (CHANNEL_PDU_HEADER: total length, FIRST/LAST flags). */
	public synchronized void sendChannel(int channel, byte[] pdu) throws IOException
	{
		for(int off = 0; off < pdu.length || off == 0; off += 1600)
		{
			int n = Math.min(1600, pdu.length - off);
			int flags = (off == 0 ? CHANNEL_FLAG_FIRST : 0) | (off + n >= pdu.length ? CHANNEL_FLAG_LAST : 0);
			sendData(channel, new Pdu().u32(pdu.length).u32(flags).bytes(java.util.Arrays.copyOfRange(pdu, off,
					off + n)).toByteArray());
			if(n == 0)
				break;
		}
	}

	/** One fast-path update (TS_FP_UPDATE, not fragmented, uncompressed) in its own fast-path PDU. */
	public synchronized void sendFastPath(int updateCode, byte[] data) throws IOException
	{
		int len = 3 + 3 + data.length;
		out.write(new Pdu().u8(0).be16(0x8000 | len).u8(updateCode & 0xf).u16(data.length).bytes(data).toByteArray());
		out.flush();
	}

	/** MCS Send Data Indication from the server (initiator 1002). */
	private void sendData(int channel, byte[] data) throws IOException
	{
		writeMcs(new Pdu().u8(0x68).be16(1).be16(channel).u8(0x70).be16(0x8000 | data.length).bytes(data)
				.toByteArray());
	}

	private void writeMcs(byte[] mcs)
	{
		writeTpkt(new Pdu().u8(2).u8(0xf0).u8(0x80).bytes(mcs).toByteArray());
	}

	private synchronized void writeTpkt(byte[] x224)
	{
		try
		{
			out.write(new Pdu().u8(3).u8(0).be16(4 + x224.length).bytes(x224).toByteArray());
			out.flush();
		}
		catch(IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** One TPKT, returned from its X.224 header on (fast-path input is read and dropped). */
	private byte[] readTpkt() throws IOException
	{
		int first;
		while((first = in.read()) != 3)
		{
			if(first < 0)
				throw new EOFException();
			int len = in.readUnsignedByte(), head = 2;
			if((len & 0x80) != 0)
			{
				len = (len & 0x7f) << 8 | in.readUnsignedByte();
				head = 3;
			}
			in.skipNBytes(len - head);
		}
		in.readUnsignedByte();
		byte[] a = new byte[in.readUnsignedShort() - 4];
		in.readFully(a);
		return a;
	}
}
