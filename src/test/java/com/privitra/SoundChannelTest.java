package com.privitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.codec.Codec;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import rdp.client.channel.ChannelHub;
import rdp.client.protocol.InputHandler;
import rdp.model.AudioFormat;
import rdp.model.ByteSink;
import rdp.model.ConnectionSettings;
import rdpstub.RdpsndStub;
import rdpstub.StubRdpServer;

/** rdpsnd against the stub server's sound side; AudioPlayer's AudioTrack is Robolectric's shadow. */
@RunWith(RobolectricTestRunner.class)
public class SoundChannelTest
{
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0,
			data.length);
	private StubRdpServer server;
	private InputHandler connection;

	@After
	public void close() throws Exception
	{
		ShadowAudioTrack.removeAudioDataListener(listener);
		connection.close();
		server.close();
	}

	private void connect(RdpsndStub rdpsnd, boolean gsm) throws Exception
	{
		ShadowAudioTrack.addAudioDataListener(listener);
		server = new StubRdpServer();
		server.addChannel("rdpsnd", rdpsnd);
		server.start();
		ConnectionSettings settings = new ConnectionSettings();
		settings.port = server.getPort();
		InputFilter filter = new InputFilter(new ProtocolFactory(), -1);
		filter.enabled = gsm;
		ChannelHub hub = new ChannelHub();
		hub.addChannel(filter);
		connection = new InputHandler(hub, settings);
		connection.connect(800, System.getProperty("rdp.host", "127.0.0.1"), 600, 16, "", "");
		Thread reader = new Thread(() -> {
			try
			{
				while(connection.readStatus(new boolean[1]) == 0)
					;
			}
			catch(Exception e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		assertTrue(rdpsnd.trained.await(5, TimeUnit.SECONDS));
	}

	/** PCM below 22050 Hz and GSM (not enabled) are refused and not offered; PCM data is played and confirmed. */
	@Test
	public void pcmWaveIsPlayedAndConfirmed() throws Exception
	{
		RdpsndStub rdpsnd = new RdpsndStub(new int[] { 1, 2, 11025, 4, 16 }, new int[] { 49, 1, 22050, 65, 0 },
				new int[] { 1, 2, 44100, 4, 16 });
		connect(rdpsnd, false);
		assertEquals(1, rdpsnd.offered.size());
		assertArrayEquals(new int[] { 1, 2, 44100 }, rdpsnd.offered.get(0));
		byte[] pcm = new byte[4000];
		for(int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7);
		int block = rdpsnd.wave(0, 0x4321, pcm);
		assertArrayEquals(new int[] { 0x4321, block }, rdpsnd.confirms.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(pcm, played.toByteArray());
	}

	/** GSM 6.10 (enabled) is offered; its blocks reach the player as the PCM app.codec's GSM decoder gives for them. */
	@Test
	public void gsmWaveIsPlayedDecoded() throws Exception
	{
		RdpsndStub rdpsnd = new RdpsndStub(new int[] { 49, 1, 22050, 65, 0 });
		connect(rdpsnd, true);
		byte[] gsm = new byte[130];
		for(int i = 0; i < gsm.length; i++)
			gsm[i] = (byte) (i * 37 + 11);
		int block = rdpsnd.wave2(0, 7, gsm);
		assertArrayEquals(new int[] { 7, block }, rdpsnd.confirms.poll(5, TimeUnit.SECONDS));
		AudioFormat f = new AudioFormat();
		f.formatTag = 49;
		f.channels = 1;
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		Codec.create(f, new ByteSink()
		{
			public void write(byte[] data, int off, int len)
			{
				expected.write(data, off, len);
			}
		}).decode(gsm, 0, gsm.length);
		assertEquals(1280, expected.size());
		assertArrayEquals(expected.toByteArray(), played.toByteArray());
	}
}
