package rdpstub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The server side of rdpdr for tests, written from MS-RDPEFS: Server Announce, Server Core Capability Request
 * and Server Client ID Confirm in answer to the client, a Server Device Announce Response for each device the
 * client lists, then Device I/O Requests that a test sends one at a time and whose completions it waits for.
 */
public class RdpdrStub extends StubRdpServer.ChannelHandler
{
	private static final int CORE = 0x4472;
	/** The first device the client announced: its type, id and DOS name; deviceId -1 until then. */
	public volatile int deviceType, deviceId = -1;
	public volatile String dosName;
	private final BlockingQueue<ByteBuffer> completions = new LinkedBlockingQueue<>();
	private int completionId;

	private StubRdpServer.Pdu pdu(int packetId)
	{
		return new StubRdpServer.Pdu().u16(CORE).u16(packetId);
	}

	@Override
	protected void start() throws IOException
	{
		send(pdu(0x496E).u16(1).u16(12).u32(7).toByteArray()); // Server Announce: 1.12, ClientId 7
	}

	@Override
	protected void receive(byte[] data) throws IOException
	{
		ByteBuffer b = StubRdpServer.le(data);
		switch(b.getShort(2) & 0xffff)
		{
		case 0x434E: // Client Name Request: capabilities (general, drive), then Client ID Confirm
			send(pdu(0x5350).u16(2).u16(0).u16(1).u16(44).u32(2).u32(0).u32(0).u16(1).u16(12).u32(0xFFFF).u32(0)
					.u32(7).u32(0).u32(0).u32(0).u16(4).u16(8).u32(2).toByteArray());
			send(pdu(0x4343).u16(1).u16(12).u32(7).toByteArray());
			break;
		case 0x4441: // Client Device List Announce
			for(int i = 0, n = b.getInt(4), p = 8; i < n; i++)
			{
				int id = b.getInt(p + 4), len = b.getInt(p + 16);
				if(i == 0)
				{
					deviceType = b.getInt(p);
					dosName = new String(data, p + 8, 8, StandardCharsets.US_ASCII).replace("\0", "");
					deviceId = id;
				}
				send(pdu(0x6472).u32(id).u32(0).toByteArray()); // Server Device Announce Response: success
				p += 20 + len;
			}
			break;
		case 0x4943: // Device I/O Response
			completions.add(b);
			break;
		}
	}

	/**
	 * Sends a Device I/O Request to the first device and waits for its response; returns it positioned at
	 * IoStatus (null after 5 s).
	 */
	public ByteBuffer request(int fileId, int major, int minor, StubRdpServer.Pdu params) throws Exception
	{
		int cid = ++completionId;
		send(pdu(0x4952).u32(deviceId).u32(fileId).u32(cid).u32(major).u32(minor).bytes(params.toByteArray())
				.toByteArray());
		ByteBuffer r = completions.poll(5, TimeUnit.SECONDS);
		if(r == null || r.getInt(8) != cid)
			throw new IOException("no completion " + cid);
		return r.position(12);
	}

	private static byte[] unicode(String s)
	{
		return (s + '\0').getBytes(StandardCharsets.UTF_16LE);
	}

	/** IRP_MJ_CREATE; returns {IoStatus, FileId}. */
	public int[] create(String path, int access, int disposition, int options) throws Exception
	{
		byte[] p = unicode(path);
		ByteBuffer r = request(0, 0, 0, new StubRdpServer.Pdu().u32(access).zeros(8).u32(0).u32(7)
				.u32(disposition).u32(options).u32(p.length).bytes(p));
		return new int[] { r.getInt(), r.getInt() };
	}

	/** IRP_MJ_READ; returns the data read, or null on a failure status. */
	public byte[] read(int fileId, int length, long offset) throws Exception
	{
		ByteBuffer r = request(fileId, 3, 0, new StubRdpServer.Pdu().u32(length).u32((int) offset)
				.u32((int) (offset >> 32)).zeros(20));
		if(r.getInt() != 0)
			return null;
		byte[] d = new byte[r.getInt()];
		r.get(d);
		return d;
	}

	/** IRP_MJ_WRITE; returns IoStatus. */
	public int write(int fileId, byte[] data, long offset) throws Exception
	{
		return request(fileId, 4, 0, new StubRdpServer.Pdu().u32(data.length).u32((int) offset)
				.u32((int) (offset >> 32)).zeros(20).bytes(data)).getInt();
	}

	/** IRP_MJ_SET_INFORMATION with an FsInformationClass and its SetBuffer; returns IoStatus. */
	public int setInformation(int fileId, int infoClass, StubRdpServer.Pdu info) throws Exception
	{
		return request(fileId, 6, 0, new StubRdpServer.Pdu().u32(infoClass).u32(info.size()).zeros(24)
				.bytes(info.toByteArray())).getInt();
	}

	/** FileRenameInformation: ReplaceIfExists, RootDirectory, FileNameLength, FileName (MS-RDPEFS 2.2.3.3.9). */
	public int rename(int fileId, String path) throws Exception
	{
		byte[] p = unicode(path);
		return setInformation(fileId, 10, new StubRdpServer.Pdu().u8(0).u8(0).u32(p.length).bytes(p));
	}

	public int close(int fileId) throws Exception
	{
		return request(fileId, 2, 0, new StubRdpServer.Pdu().zeros(32)).getInt();
	}

	/**
	 * IRP_MN_QUERY_DIRECTORY with FileBothDirectoryInformation (the pattern only on the first query); returns
	 * the file name of the one entry answered, or null at STATUS_NO_MORE_FILES.
	 */
	public String queryDirectory(int fileId, String pattern) throws Exception
	{
		byte[] p = pattern == null ? new byte[0] : unicode(pattern);
		ByteBuffer r = request(fileId, 12, 1, new StubRdpServer.Pdu().u32(3).u8(pattern == null ? 0 : 1)
				.u32(p.length).zeros(23).bytes(p));
		int status = r.getInt();
		if(status == 0x80000006)
			return null;
		if(status != 0)
			throw new IOException("query directory status " + Integer.toHexString(status));
		int start = r.position() + 4, nameLen = r.getInt(start + 60);
		byte[] name = new byte[nameLen];
		r.position(start + 94); // MS-FSCC 2.4.8: FileName after ShortNameLength, Reserved and ShortName[24]
		r.get(name);
		return new String(name, StandardCharsets.UTF_16LE);
	}
}
