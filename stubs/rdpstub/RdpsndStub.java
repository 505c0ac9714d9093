package rdpstub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test stand-in for the server side of the "rdpsnd" channel (MS-RDPEA): Server Audio Formats and Version (version
 * 6) when the session starts, a Training PDU once the client has offered its formats, then on request WaveInfo +
 * Wave PDUs; the client's offered formats and Wave Confirms are recorded.
 */
public class RdpsndStub extends StubRdpServer.ChannelHandler
{
	static final int SNDC_WAVE = 2, SNDC_WAVECONFIRM = 5, SNDC_TRAINING = 6, SNDC_FORMATS = 7;
	/** The server's formats: {wFormatTag, nChannels, nSamplesPerSec, nBlockAlign, wBitsPerSample}. */
	private final int[][] formats;
	/** The formats the client offered, as {wFormatTag, nChannels, nSamplesPerSec}. */
	public final List<int[]> offered = new ArrayList<>();
	/** Counted down at the client's Training Confirm: waves may be sent. */
	public final CountDownLatch trained = new CountDownLatch(1);
	/** Wave Confirms: {wTimeStamp, cConfirmedBlockNo}. */
	public final BlockingQueue<int[]> confirms = new LinkedBlockingQueue<>();
	private int block;

	public RdpsndStub(int[]... formats)
	{
		this.formats = formats;
	}

	@Override
	protected void start() throws IOException
	{
		StubRdpServer.Pdu p = new StubRdpServer.Pdu().u32(0).u32(0).u32(0).u16(0).u16(formats.length).u8(0).u16(6).u8(0);
		for(int[] f : formats) // AUDIO_FORMAT; GSM 6.10 carries wSamplesPerBlock 320
			p.u16(f[0]).u16(f[1]).u32(f[2]).u32(f[2] * f[3] / (f[0] == 49 ? 320 : 1)).u16(f[3]).u16(f[4])
					.u16(f[0] == 49 ? 2 : 0).bytes(f[0] == 49 ? new byte[] { 64, 1 } : new byte[0]);
		send(pdu(SNDC_FORMATS, p));
	}

	@Override
	protected void receive(byte[] pdu) throws IOException
	{
		ByteBuffer b = StubRdpServer.le(pdu);
		if(pdu[0] == SNDC_FORMATS)
		{
			for(int i = 0, p = 24, n = b.getShort(18); i < n; i++, p += 18 + b.getShort(p + 16))
				offered.add(new int[] { b.getShort(p), b.getShort(p + 2), b.getInt(p + 4) });
			send(pdu(SNDC_TRAINING, new StubRdpServer.Pdu().u16(0x1234).u16(1024)));
		}
		else if(pdu[0] == SNDC_TRAINING)
			trained.countDown();
		else if(pdu[0] == SNDC_WAVECONFIRM)
			confirms.add(new int[] { b.getShort(4) & 0xffff, pdu[6] & 0xff });
	}

	/** Audio data (4 bytes or more) in the client's format number formatNo: WaveInfo, then Wave. Returns cBlockNo. */
	public int wave(int formatNo, int timeStamp, byte[] data) throws IOException
	{
		send(new StubRdpServer.Pdu().u8(SNDC_WAVE).u8(0).u16(data.length + 8).u16(timeStamp).u16(formatNo).u8(++block)
				.zeros(3).bytes(java.util.Arrays.copyOf(data, 4)).toByteArray());
		data = data.clone();
		java.util.Arrays.fill(data, 0, 4, (byte) 0);
		send(data);
		return block;
	}

	private static byte[] pdu(int type, StubRdpServer.Pdu body)
	{
		return new StubRdpServer.Pdu().u8(type).u8(0).u16(body.size()).bytes(body.toByteArray()).toByteArray();
	}
}
