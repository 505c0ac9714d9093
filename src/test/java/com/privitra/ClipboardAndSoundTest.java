/*
 * Runs RemoteActivity against a StubRdpServer carrying one virtual channel, the stub's cliprdr or
 * rdpsnd side, and checks clipboard text in both directions and sound playback. Each test builds
 * its stub handler and passes it to start. start registers the handler, starts the server, then
 * builds and sets up the activity with the server's port and an options bitmask. Sound reaches the
 * test through a ShadowAudioTrack listener that appends each written buffer to played. close
 * removes that listener and tears the activity down before closing the server.
 */
package com.privitra;

import static com.privitra.RemoteActivityTest.waitFor;
import static com.privitra.SessionChannelsTest.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import app.codec.Codec;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import rdp.model.AudioFormat;
import rdp.model.ByteSink;
import rdpstub.CliprdrStub;
import rdpstub.RdpsndStub;
import rdpstub.StubRdpServer;

/** Clipboard (option 0x2) and sound (option 0x8) through the session screen, against the stub server's channel sides. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardAndSoundTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own stub server.
	 */
	private final StubRdpServer server;
	/**
	 * Collects the bytes the shadow AudioTrack is handed, in write order, so a test can compare
	 * them byte for byte with what it sent or decoded.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Kept in a field so that close removes the same listener instance start added; the track and
	 * format arguments are ignored.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0,
			data.length);
	/**
	 * Stays null if a test fails before start; close checks for that and still closes the server.
	 */
	private ActivityController<RemoteActivity> controller;

	public ClipboardAndSoundTest() throws Exception
	{
		server = new StubRdpServer();
	}

	@After
	public void close() throws Exception
	{
		// Removed first, because the shadow's listener list is reached through static methods and
		// would otherwise keep writing into this test's buffer in later tests.
		ShadowAudioTrack.removeAudioDataListener(listener);
		if(controller != null)
			controller.pause().stop().destroy();
		server.close();
	}

	/**
	 * Adds the handler before the server starts and starts the server before the activity is set
	 * up, so the channel exists when the client connects; options chooses the channel, 0x2 for the
	 * clipboard and 0x8 for sound, as the class comment gives.
	 */
	private RemoteActivity start(String channel, StubRdpServer.ChannelHandler handler, int options)
	{
		ShadowAudioTrack.addAudioDataListener(listener);
		server.addChannel(channel, handler);
		server.start();
		// Passes the extras as ServersList does, with the port as a string; the rdp.host property
		// can replace the loopback address.
		controller = Robolectric.buildActivity(RemoteActivity.class, new Intent()
				.setClassName("com.privitra", "com.privitra.RemoteActivity")
				.putExtra("server", System.getProperty("rdp.host", "127.0.0.1")).putExtra("port", "" + server.getPort())
				.putExtra("options", options)).setup();
		return controller.get();
	}

	@Test
	public void textCopiedOnDeviceIsPastedOnServer() throws Exception
	{
		CliprdrStub cliprdr = new CliprdrStub();
		ClipboardManager clipboard = (ClipboardManager) start("cliprdr", cliprdr, 0x2)
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The client announces its formats once its clipboard channel is up; waiting for that
		// latch to reach zero means the device copy below happens on a live channel.
		waitFor("client's format list", () -> cliprdr.formatsAnnounced.getCount() == 0);
		clipboard.setText("copied on the device");
		// The stub requests the text from the client, and the answer it receives is taken from
		// pasted.
		cliprdr.paste();
		assertEquals("copied on the device", next(cliprdr.pasted));
	}

	/** The server's text is longer than a channel chunk (1600 bytes), so it reaches the channel in several. */
	@Test
	public void textCopiedOnServerReachesAndroidClipboard() throws Exception
	{
		CliprdrStub cliprdr = new CliprdrStub();
		ClipboardManager clipboard = (ClipboardManager) start("cliprdr", cliprdr, 0x2)
				.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor("client's format list", () -> cliprdr.formatsAnnounced.getCount() == 0);
		// 21 characters repeated 200 times gives 4200 characters, above the 1600-byte chunk even
		// before encoding, so the client has to join several chunks.
		String text = "copied on the server ".repeat(200);
		cliprdr.copy(text);
		// String.valueOf turns a null clipboard into the text "null", which never equals the
		// expected text, so the wait simply continues.
		waitFor("clipboard text", () -> text.equals(String.valueOf(clipboard.getText())));
	}

	/** PCM below 22050 Hz and GSM (option 0x400 not set) are refused and not offered; PCM data is played and confirmed. */
	@Test
	public void pcmWaveIsPlayedAndConfirmed() throws Exception
	{
		// Offers three formats; per the method comment, only the third, 44100 Hz PCM, gets past
		// the client's filter.
		RdpsndStub rdpsnd = new RdpsndStub(new int[] { 1, 2, 11025, 4, 16 }, new int[] { 49, 1, 22050, 65, 0 },
				new int[] { 1, 2, 44100, 4, 16 });
		start("rdpsnd", rdpsnd, 0x8);
		waitFor("training", () -> rdpsnd.trained.getCount() == 0);
		assertEquals(1, rdpsnd.offered.size());
		assertArrayEquals(new int[] { 1, 2, 44100 }, rdpsnd.offered.get(0));
		// 4000 bytes of a varying pattern, so a dropped or reordered byte breaks the comparison.
		byte[] pcm = new byte[4000];
		for(int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7);
		// The confirmation must carry the second argument, 0x4321, together with the block number
		// that wave returns.
		int block = rdpsnd.wave(0, 0x4321, pcm);
		assertArrayEquals(new int[] { 0x4321, block }, next(rdpsnd.confirms));
		// PCM is played unchanged, so the played bytes equal the input.
		assertArrayEquals(pcm, played.toByteArray());
	}

	/** GSM 6.10 (offered with option 0x400): its blocks reach the player as the PCM app.codec's decoder gives. */
	@Test
	public void gsmWaveIsPlayedDecoded() throws Exception
	{
		RdpsndStub rdpsnd = new RdpsndStub(new int[] { 49, 1, 22050, 65, 0 });
		// 0x408 is sound (0x8) plus the GSM option 0x400, so the single GSM entry is accepted this
		// time.
		start("rdpsnd", rdpsnd, 0x408);
		waitFor("training", () -> rdpsnd.trained.getCount() == 0);
		byte[] gsm = new byte[130];
		for(int i = 0; i < gsm.length; i++)
			gsm[i] = (byte) (i * 37 + 11);
		int block = rdpsnd.wave(0, 7, gsm);
		assertArrayEquals(new int[] { 7, block }, next(rdpsnd.confirms));
		// Decodes the same bytes with the same app.codec decoder to build the expected PCM, so the
		// test checks the path to the player and not the codec's sample values; these 130 input
		// bytes give 1280 bytes.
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
