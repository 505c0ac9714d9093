package rdp.client.channel;

import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;
import rdp.client.protocol.RdpConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The static virtual channels of a session: announced in the GCC network data, joined, fed with reassembled data. */
public class ChannelHub
{
	private final List<Channel> channels = new ArrayList<Channel>();

	public void addChannel(Channel channel)
	{
		channels.add(channel);
	}

	public List<Channel> getChannels()
	{
		return channels;
	}

	/** Binds the channels, in the order announced, to the connection and the MCS channel ids the server gave. */
	public void attach(RdpConnection connection, int[] channelNos)
	{
		for(int i = 0; i < channels.size(); i++)
		{
			Channel c = channels.get(i);
			c.connection = connection;
			c.channelNo = i < channelNos.length ? channelNos[i] : 0;
			c.inbound = null;
		}
	}

	/** Takes one channel PDU chunk (buffer at its CHANNEL_PDU_HEADER, end at the chunk's end). */
	public void receive(int channelNo, LittleEndianBuffer b) throws DecodeException, IOException
	{
		for(Channel c : channels)
		{
			if(c.channelNo != channelNo)
				continue;
			int total = b.readInt(), flags = b.readInt(), n = b.getEnd() - b.getPosition();
			if((flags & Channel.FLAG_FIRST) != 0)
				c.inbound = new LittleEndianBuffer(total);
			if(c.inbound == null)
				return;
			c.inbound.putBytes(b.getArray(), b.getPosition(), c.inbound.getPosition(), n);
			c.inbound.skip(n);
			if((flags & Channel.FLAG_LAST) != 0)
			{
				LittleEndianBuffer data = c.inbound;
				c.inbound = null;
				data.markEnd();
				data.setPosition(0);
				c.handle(data);
			}
			return;
		}
	}

	public void close()
	{
		for(Channel c : channels)
			c.close();
	}
}
