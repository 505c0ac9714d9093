package com.privitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import app.io.LittleEndianBuffer;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;
import rdp.client.channel.ChannelHub;
import rdp.client.protocol.RdpConnection;
import rdp.client.protocol.UpdateHandler;
import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;

/** RDP 7 graphics (option 0x800, graphicsLevel 3): surface commands decoded with RemoteFX into RdpCanvas's pixel call. */
@RunWith(RobolectricTestRunner.class)
public class Rdp7GraphicsTest {
	private final ConnectionSettings settings = new ConnectionSettings();
	private final int[] screen = new int[800 * 600];

	private void record() {
		settings.clientCallbacks = (ClientCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientCallbacks.class }, (p, m, a) -> {
					if (m.getName().equals("putPixelsRaw")) { // as RdpCanvas: bitmap.setPixels(px, offset, stride, x, y, w, h)
						int[] px = (int[]) a[0];
						int x = (int) a[1], y = (int) a[2], w = (int) a[3], h = (int) a[4], off = (int) a[5], stride = (int) a[6];
						for (int r = 0; r < h; r++)
							System.arraycopy(px, off + r * stride, screen, (y + r) * 800 + x, w);
					}
					return null;
				});
	}

	private static void assertColour(int rgb, int argb, int tolerance) {
		for (int s = 0; s < 24; s += 8)
			assertEquals(Integer.toHexString(argb), rgb >> s & 0xFF, argb >> s & 0xFF, tolerance);
	}

	/**
	 * A flat #3366cc tile (only the LL3 DC coefficients, RLGR1 by hand: Y -30, Cb 60 with its own quant, Cr -34), then
	 * one whose Y plane ends after its DC (-31): the coefficients it leaves out are zeros, not the last tile's.
	 */
	@Test
	public void handMadeTileDecodesToItsColour() throws Exception {
		record();
		new RdpConnection(new ChannelHub(), settings);
		UpdateHandler updates = new UpdateHandler(settings);
		String cb = "00001f11fffb1f80", cr = "00001f13fffec7e0"; // 4032 zeros, d, 63 zeros
		for (String y : new String[] { "00001f13fffb1f80", "00001f13fffc" }) {
			int tile = 19 + (y.length() + cb.length() + cr.length()) / 2;
			String rfx = "c6cc17000000" + "0100" + "01" + "0100" + "400000004000" + "4000" + "c1ca" + "0100" // region x 64, 64x64
					+ String.format("c7cc%02x000000", 32 + tile) + "0100" + "c2ca" + "0000" + "5144" + "02" + "40" + "0100"
					+ String.format("%02x000000", tile) // tileset, RLGR1, 2 quants
					+ "6666666666" + "6766666666" // quant 1: LL3 7, so Cb 30 << 6 = 60 << 5
					+ String.format("c3ca%02x000000", tile) + "000100" + "0100" + "0000" + String.format("%02x00", y.length() / 2)
					+ "0800" + "0800" + y + cb + cr; // tile (1, 0)
			String cmd = "0600" + "0a00" + "1400" + "0000" + "0000" + "20" + "0000" + "03" + "8000" + "4000"
					+ String.format("%02x000000", rfx.length() / 2) + rfx;
			byte[] d = new byte[cmd.length() / 2];
			for (int i = 0; i < d.length; i++)
				d[i] = (byte) Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
			updates.processFastPathUpdate(4, new LittleEndianBuffer(d));
			for (int i : new int[] { 20 * 800 + 74, 83 * 800 + 137, 50 * 800 + 100 })
				assertColour(0x3366cc, screen[i], 2);
			assertEquals(0, screen[20 * 800 + 73]);
			assertEquals(0, screen[84 * 800 + 74]);
		}
	}

	/**
	 * The session as ServersList starts it, option 0x800, against FreeRDP's shadow server (NLA), which shares an
	 * Xvfb display filled with #3366cc (.ci/servers) and sends it as RemoteFX; frame markers are acknowledged.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w1024dp-h768dp", instrumentedPackages = "rdp.client.protocol", shadows = AckCounter.class)
	public void sessionShowsTheSharedScreenAndAcknowledgesFrames() {
		Intent intent = new Intent().setClassName("com.privitra", "com.privitra.RemoteActivity")
				.putExtra("server", System.getProperty("rdp.host")).putExtra("port", System.getProperty("rdp.nla.port"))
				.putExtra("user", System.getProperty("rdp.user")).putExtra("password", System.getProperty("rdp.password"))
				.putExtra("width", "800").putExtra("height", "600").putExtra("options", 0x800).putExtra("keyboard", 1033).putExtra("color", 16);
		ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
		try {
			Bitmap b = ((RdpView) controller.get().remoteView).bitmap;
			int[] at = { 0, 0, 400, 300, 799, 599 };
			for (long end = System.currentTimeMillis() + 20000; AckCounter.acks.get() == 0 || b.getPixel(400, 300) == 0xFF000000; SystemClock.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue("no acknowledged frame", System.currentTimeMillis() < end);
			}
			for (int i = 0; i < at.length; i += 2)
				assertColour(0x3366cc, b.getPixel(at[i], at[i + 1]), 8); // RGB_565
		} finally {
			controller.pause().stop().destroy();
		}
	}

	/** Counts the Frame Acknowledge PDUs the session sends (RdpConnection sends one when connected after set 30). */
	@Implements(RdpConnection.class)
	public static class AckCounter {
		static final AtomicInteger acks = new AtomicInteger();
		@RealObject
		RdpConnection real;

		@Implementation
		protected void onFrameEnd(int frameId) {
			if (real.isConnected() && real.getSettings().negotiatedState.frameAcknowledge)
				acks.incrementAndGet();
			reflector(Direct.class, real).onFrameEnd(frameId);
		}

		@ForType(RdpConnection.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			void onFrameEnd(int frameId);
		}
	}
}
