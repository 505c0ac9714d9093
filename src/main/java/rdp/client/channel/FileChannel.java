/*
 * Client side of the rdpdr drive-redirection channel. handle drops any PDU whose component isn't
 * CORE and switches on the packet id. Server Announce gets the announce reply and the client name,
 * the capability request gets the general and drive capabilities, and the client-id confirm gets
 * the device list. Each Device I/O Request goes to ioRequest, which reads the common header, calls
 * LocalFileSystem and sends one reply. pdu and the fs builders make the buffers, and reply ends
 * them and chunks them out through sendPacket.
 */
package rdp.client.channel;

import app.core.error.DecodeException;
import app.fs.local.DriveRedirection;
import app.fs.local.FileEntry;
import app.fs.local.LocalFileSystem;
import app.io.LittleEndianBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * rdpdr, file system redirection (MS-RDPEFS): announces the file system's drives to the server and answers each
 * Device I/O Request from the file system.
 */
public class FileChannel extends Channel
{
	/**
	 * CORE is the component id every handled PDU starts with.
	 */
	private static final int CORE = 0x4472, STATUS_NOT_SUPPORTED = 0xC00000BB;
	private final LocalFileSystem fs;

	public FileChannel(LocalFileSystem fileSystem)
	{
		fs = fileSystem;
	}

	public String getName()
	{
		return "rdpdr";
	}

	/** CHANNEL_OPTION_INITIALIZED | ENCRYPT_RDP | COMPRESS_RDP */
	public int getOptions()
	{
		return 0xC0800000;
	}

	public void close()
	{
		fs.closeAll();
	}

	private static LittleEndianBuffer pdu(int packetId, int length)
	{
		// Sized for the 4-byte header (component, packet id) plus length body bytes, positioned
		// after the header.
		LittleEndianBuffer b = new LittleEndianBuffer(4 + length);
		b.writeShort(CORE);
		b.writeShort(packetId);
		return b;
	}

	private void reply(LittleEndianBuffer b) throws DecodeException, IOException
	{
		// sendPacket sends from start to end, so the end must be marked at the last byte written.
		b.markEnd();
		sendPacket(b);
	}

	public void handle(LittleEndianBuffer in) throws DecodeException, IOException
	{
		if(in.readShort() != CORE)
			return;
		LittleEndianBuffer b;
		switch(in.readShort())
		{
		case 0x496E: // Server Announce: Client Announce Reply with the server's ClientId, then Client Name Request
			// Skips VersionMajor. The reply's minor is the server's capped at 0x000C: 0x000D
			// becomes 0x000C, and 0x000A stays 0x000A.
			in.skip(2);
			int minor = in.readShort(), clientId = in.readInt();
			b = pdu(0x4343, 8);
			b.writeShort(1);
			b.writeShort(Math.min(minor, 0x000C));
			b.writeInt(clientId);
			reply(b);
			// The length field counts the NUL. Host "PC" gives 6 bytes.
			byte[] name = (fs.host + '\0').getBytes(StandardCharsets.UTF_16LE);
			b = pdu(0x434E, 12 + name.length);
			b.writeInt(1); // UnicodeFlag
			b.writeInt(0); // CodePage
			b.writeInt(name.length);
			b.writeBytes(name);
			reply(b);
			break;
		case 0x5350: // Server Core Capability Request: general and drive capabilities
			// Body is 4 bytes of count and padding, the 44-byte general set and the 8-byte drive
			// set.
			b = pdu(0x4350, 4 + 44 + 8);
			b.writeShort(2);
			b.writeShort(0);
			b.writeShort(1); // CAP_GENERAL_TYPE
			b.writeShort(44);
			b.writeInt(2); // GENERAL_CAPABILITY_VERSION_02
			b.writeInt(0); // osType
			b.writeInt(0); // osVersion
			b.writeShort(1); // protocol 1.12
			b.writeShort(0x000C);
			b.writeInt(0xFFFF); // ioCode1: every IRP_MJ listed
			b.writeInt(0); // ioCode2
			b.writeInt(5); // extendedPDU: RDPDR_DEVICE_REMOVE_PDUS | RDPDR_USER_LOGGEDON_PDU
			b.writeInt(0); // extraFlags1
			b.writeInt(0); // extraFlags2
			b.writeInt(0); // SpecialTypeDeviceCap
			b.writeShort(4); // CAP_DRIVE_TYPE
			b.writeShort(8);
			b.writeInt(2); // DRIVE_CAPABILITY_VERSION_02
			reply(b);
			break;
		case 0x4343: // Server Client ID Confirm: Client Device List Announce
			DriveRedirection[] devices = fs.getEntries();
			// The count takes 4 bytes, and each device takes a 20-byte header (type, id, 8-byte
			// DOS name, data length) plus its data. One device with 10 data bytes needs 34.
			int size = 4;
			for(DriveRedirection d : devices)
				size += 20 + d.getSize();
			b = pdu(0x4441, size);
			b.writeInt(devices.length);
			for(DriveRedirection d : devices)
			{
				b.writeInt(8); // RDPDR_DTYP_FILESYSTEM
				b.writeInt(d.getDeviceId());
				// Expects each entry to be a FileEntry whose display name is at most 8 ASCII
				// bytes, so the skip pads it to exactly 8.
				byte[] dos = ((FileEntry) d).displayName.getBytes(StandardCharsets.US_ASCII);
				b.writeBytes(dos); // PreferredDosName, NUL-padded to 8
				b.skip(8 - dos.length);
				b.writeInt(d.getSize());
				b.writeBytes(d.serialize());
			}
			reply(b);
			break;
		case 0x6472: // Server Device Announce Response
			log.logDebug("rdpdr device " + in.readInt() + " result " + Integer.toHexString(in.readInt()));
			break;
		case 0x4952: // Device I/O Request
			ioRequest(in);
			break;
		}
	}

	private void ioRequest(LittleEndianBuffer in) throws DecodeException, IOException
	{
		// cid is echoed in the reply so the server can match it to this request.
		int dev = in.readInt(), file = in.readInt(), cid = in.readInt(), major = in.readInt(), minor = in.readInt();
		LittleEndianBuffer b;
		int cls, len, status;
		switch(major)
		{
		case 0: // IRP_MJ_CREATE
			int access = in.readInt();
			// Skips AllocationSize. The path length comes right before the path.
			in.skip(8);
			int attrs = in.readInt(), share = in.readInt(), disp = in.readInt(), opts = in.readInt();
			int[] r = fs.createFile(dev, access, share, disp, attrs, opts, in.readUnicode(in.readInt()));
			// r[0] is the status and r[1] is the new file id.
			b = fs.buildInfoResponse(21, r[1], dev, cid, r[0]); // FileId where the others have Length
			b.writeByte(disp == 3 ? 1 : disp == 5 ? 3 : 0); // FILE_OPENED, FILE_OVERWRITTEN, else FILE_SUPERSEDED
			break;
		case 2: // IRP_MJ_CLOSE
			b = fs.buildInfoResponse(21, 0, dev, cid, fs.closeFile(file));
			b.skip(1);
			break;
		case 3: // IRP_MJ_READ
			// The count goes in a one-element array so readFile can pass a count back. On any
			// nonzero status the reply carries no data: 300 bytes read give a 320-byte buffer with
			// the data at offset 20.
			int[] n = { in.readInt() };
			byte[] data = new byte[n[0]];
			status = fs.readFile(file, n, in.readLong(), data);
			if(status != 0)
				n[0] = 0;
			b = fs.buildInfoResponse(20 + n[0], n[0], dev, cid, status);
			b.putBytes(data, 0, 20, n[0]);
			b.skip(n[0]);
			break;
		case 4: // IRP_MJ_WRITE
			len = in.readInt();
			long off = in.readLong();
			in.skip(20);
			// The data is read in place from the request buffer, right after the 20 padding bytes.
			status = fs.writeFile(file, len, off, in.getArray(), in.getPosition());
			// Reports the full requested length on success, 0 on failure.
			b = fs.buildInfoResponse(21, status == 0 ? len : 0, dev, cid, status);
			b.skip(1);
			break;
		case 5: // IRP_MJ_QUERY_INFORMATION
			b = fs.queryFileInfo(file, in.readInt(), dev, cid);
			break;
		case 6: // IRP_MJ_SET_INFORMATION
			cls = in.readInt();
			len = in.readInt();
			in.skip(24);
			// setFileInfo reads the class-specific buffer from in, past the 24 padding bytes.
			b = fs.buildInfoResponse(21, len, dev, cid, fs.setFileInfo(file, cls, in));
			b.skip(1);
			break;
		case 10: // IRP_MJ_QUERY_VOLUME_INFORMATION
			b = fs.queryVolumeInfo(file, in.readInt(), dev, cid);
			break;
		case 12: // IRP_MJ_DIRECTORY_CONTROL
			if(minor != 1) // IRP_MN_NOTIFY_CHANGE_DIRECTORY stays pending
				return;
			cls = in.readInt();
			// Skips InitialQuery; the path follows 23 padding bytes.
			in.skip(1);
			len = in.readInt();
			in.skip(23);
			b = fs.queryDirectoryInfo(file, cls, in.readUnicode(len), dev, cid);
			break;
		case 14: // IRP_MJ_DEVICE_CONTROL
			b = fs.deviceControl(dev, cid);
			break;
		case 17: // IRP_MJ_LOCK_CONTROL
			int op = in.readInt();
			boolean wait = (in.readInt() & 1) != 0;
			int count = in.readInt();
			in.skip(20);
			status = 0;
			// Each lock is a length then an offset. The loop stops at the first failure: of 3
			// locks, a failing second leaves the third untried and its status goes back.
			for(int i = 0; i < count && status == 0; i++)
			{
				long length = in.readLong();
				status = fs.lockFileRegion(file, op, length, in.readLong(), wait);
			}
			b = fs.buildInfoResponse(21, 0, dev, cid, status);
			b.skip(1);
			break;
		default:
			// Any other major function is answered with STATUS_NOT_SUPPORTED.
			b = fs.buildResponse(dev, cid, STATUS_NOT_SUPPORTED);
			b.skip(1);
			break;
		}
		reply(b);
	}
}
