package remote.client.channel;

import app.codec.Codec;
import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;
import rdp.client.channel.Channel;
import rdp.model.AudioFormat;
import rdp.model.AudioOutputFactory;
import rdp.model.AudioOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sound channel "rdpsnd" (MS-RDPEA): offers the server's formats that accept() keeps, answers training, opens
 * a player through the factory for the format a wave uses (coded formats decoded by app.codec into 16-bit PCM),
 * plays WaveInfo/Wave data, confirms each block and sets the volume. index, when 0 or more, offers only
 * the server's format at that place.
 */
public abstract class SoundChannel extends Channel
{
	private static final int SNDC_CLOSE = 1, SNDC_WAVE = 2, SNDC_SETVOLUME = 3, SNDC_WAVECONFIRM = 5, SNDC_TRAINING = 6,
			SNDC_FORMATS = 7;

	private final AudioOutputFactory factory;
	private final int index;
	/** The formats offered; a wave's wFormatNo indexes this list. */
	private final List<AudioFormat> formats = new ArrayList<AudioFormat>();
	private AudioOutput player;
	private Codec codec;
	private int playing = -1, volume = -1;
	/** The first four data bytes of a WaveInfo PDU whose Wave PDU comes next, and its fields. */
	private byte[] waveStart;
	private int waveTime, waveFormat, waveBlock, waveSize;

	public SoundChannel(AudioOutputFactory factory, int index)
	{
		this.factory = factory;
		this.index = index;
	}

	/** Whether a format the server offers may be used. */
	public abstract boolean accept(AudioFormat format);

	@Override
	public String getName()
	{
		return "rdpsnd";
	}

	@Override
	public int getOptions()
	{
		return 0xC0000000; // CHANNEL_OPTION_INITIALIZED | CHANNEL_OPTION_ENCRYPT_RDP
	}

	@Override
	public void handle(LittleEndianBuffer b) throws DecodeException, IOException
	{
		if(waveStart != null)
		{
			// Wave PDU: its four padding bytes stand for the data the WaveInfo PDU carried
			byte[] data = b.toByteArray();
			System.arraycopy(waveStart, 0, data, 0, 4);
			waveStart = null;
			play(waveTime, waveFormat, waveBlock, data, 0, Math.min(waveSize, data.length));
			return;
		}
		int type = b.readByte();
		b.skip(1);
		int size = b.readShort();
		switch(type)
		{
		case SNDC_FORMATS:
			b.skip(14);
			int n = b.readShort();
			b.skip(4);
			formats.clear();
			int len = 24;
			for(int i = 0; i < n; i++)
			{
				AudioFormat f = AudioFormat.read(b);
				if(accept(f) && (index < 0 || index == i))
				{
					formats.add(f);
					len += 18 + f.extraDataSize;
				}
			}
			LittleEndianBuffer r = header(SNDC_FORMATS, len);
			r.writeInt(3); // TSSNDCAPS_ALIVE | TSSNDCAPS_VOLUME
			r.writeInt(-1); // full volume
			r.skip(6); // pitch, UDP port
			r.writeShort(formats.size());
			r.skip(1);
			r.writeShort(6); // version
			r.skip(1);
			for(AudioFormat f : formats)
				f.write(r);
			send(r);
			break;
		case SNDC_TRAINING:
			LittleEndianBuffer t = header(SNDC_TRAINING, 8);
			t.writeShort(b.readShort()); // wTimeStamp
			t.writeShort(b.readShort()); // wPackSize
			send(t);
			break;
		case SNDC_WAVE:
			waveTime = b.readShort();
			waveFormat = b.readShort();
			waveBlock = b.readByte();
			b.skip(3);
			waveStart = b.readBytes(4);
			waveSize = size - 8;
			break;
		case SNDC_SETVOLUME:
			volume = b.readInt();
			if(player != null)
				player.setVolume(volume & 0xffff, volume >>> 16);
			break;
		case SNDC_CLOSE:
			close();
			break;
		default:
			log.logDebug("rdpsnd PDU " + type);
		}
	}

	/** Plays one block in the offered format number, opening a player when the format changes; then confirms it. */
	private void play(int time, int format, int block, byte[] data, int off, int len) throws DecodeException, IOException
	{
		if(format != playing || player == null)
		{
			close();
			AudioFormat f = formats.get(format);
			AudioFormat pcm = f;
			if(f.formatTag != 1)
			{
				pcm = new AudioFormat();
				pcm.formatTag = 1;
				pcm.channels = f.channels;
				pcm.samplesPerSec = f.samplesPerSec;
				pcm.bitsPerSample = 16;
				pcm.blockAlign = 2 * f.channels;
				pcm.avgBytesPerSec = pcm.blockAlign * f.samplesPerSec;
			}
			player = factory.createOutput(pcm);
			if(player != null)
			{
				codec = Codec.create(f, player);
				playing = format;
				if(volume != -1)
					player.setVolume(volume & 0xffff, volume >>> 16);
				player.play();
			}
		}
		if(player != null)
		{
			if(codec != null)
				codec.decode(data, off, len);
			else
				player.write(data, off, len);
		}
		LittleEndianBuffer c = header(SNDC_WAVECONFIRM, 8);
		c.writeShort(time);
		c.writeByte(block);
		c.skip(1);
		send(c);
	}

	private static LittleEndianBuffer header(int type, int size)
	{
		LittleEndianBuffer b = new LittleEndianBuffer(size);
		b.writeByte(type);
		b.skip(1);
		b.writeShort(size - 4);
		return b;
	}

	private void send(LittleEndianBuffer b) throws DecodeException, IOException
	{
		b.markEnd();
		sendPacket(b);
	}

	/** Releases the player; the next wave opens a new one. */
	@Override
	public void close()
	{
		if(player != null)
			player.release();
		player = null;
		codec = null;
		playing = -1;
	}
}
