package rdp.client.channel;

import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;
import rdp.client.protocol.RdpConnection;
import rdp.log.LogFactory;
import rdp.model.LogSink;

import java.io.IOException;

/**
 * A static virtual channel (MS-RDPBCGR 2.2.6): ChannelHub announces it by name and options, joins it,
 * reassembles its inbound chunks for handle() and gives it the connection, through which
 * sendPacket sends its data in chunks of CHUNK bytes.
 */
public abstract class Channel
{
	public static final int FLAG_FIRST = 0x01, FLAG_LAST = 0x02, FLAG_SHOW_PROTOCOL = 0x10;
	private static final int OPTION_SHOW_PROTOCOL = 0x00200000, SEC_ENCRYPT = 0x08, CHUNK = 1600;

	protected LogSink log = LogFactory.getLogger(getClass());
	/** The connection this channel sends through; set when the channel is joined. */
	protected RdpConnection connection;
	int channelNo;
	LittleEndianBuffer inbound;

	/** Channel name, up to 7 ASCII characters. */
	public abstract String getName();

	/** Channel options (CHANNEL_OPTION_*), announced in the client network data. */
	public abstract int getOptions();

	/** Handles one whole channel PDU, positioned at its start. */
	public abstract void handle(LittleEndianBuffer data) throws DecodeException, IOException;

	public abstract void close();

	public int getChannelNo()
	{
		return channelNo;
	}

	/** Sends the bytes from data's start to its end, chunked, encrypted under standard RDP security. */
	protected void sendPacket(LittleEndianBuffer data) throws DecodeException, IOException
	{
		int start = data.getStart(), total = data.getEnd() - start;
		int secFlags = connection.encryption ? SEC_ENCRYPT : 0;
		for(int off = 0; off < total; off += CHUNK)
		{
			int n = Math.min(CHUNK, total - off);
			LittleEndianBuffer p = connection.init(secFlags, 8 + n);
			p.writeInt(total);
			p.writeInt((off == 0 ? FLAG_FIRST : 0) | (off + n == total ? FLAG_LAST : 0)
					| ((getOptions() & OPTION_SHOW_PROTOCOL) != 0 ? FLAG_SHOW_PROTOCOL : 0));
			p.copyFrom(data, start + off, p.getPosition(), n);
			p.skip(n);
			p.markEnd();
			connection.send(p, secFlags, channelNo);
		}
	}
}
