package app.codec.rfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.io.LittleEndianBuffer;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rdp.client.channel.ChannelHub;
import rdp.client.protocol.InputHandler;
import rdp.client.protocol.UpdateHandler;
import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;

/** RDP 7 graphics (option 0x800, credentialType 3): surface commands decoded with RemoteFX into RdpCanvas's pixel call. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceCommandDecoderTest {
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

	private static void assertColour(int rgb, int argb) {
		for (int s = 0; s < 24; s += 8)
			assertEquals(Integer.toHexString(argb), rgb >> s & 0xFF, argb >> s & 0xFF, 2);
	}

	/** A flat #3366cc tile (only the LL3 DC coefficients, RLGR1 by hand: Y -30, Cb 60 with its own quant, Cr -34). */
	@Test
	public void handMadeTileDecodesToItsColour() throws Exception {
		record();
		new InputHandler(new ChannelHub(), settings);
		String y = "00001f13fffb1f80", cb = "00001f11fffb1f80", cr = "00001f13fffec7e0"; // 4032 zeros, d, 63 zeros
		String rfx = "c6cc17000000" + "0100" + "01" + "0100" + "400000004000" + "4000" + "c1ca" + "0100" // region x 64, 64x64
				+ "c7cc4b000000" + "0100" + "c2ca" + "0000" + "5144" + "02" + "40" + "0100" + "2b000000" // tileset, RLGR1, 2 quants
				+ "6666666666" + "6766666666" // quant 1: LL3 7, so Cb 30 << 6 = 60 << 5
				+ "c3ca2b000000" + "000100" + "0100" + "0000" + "0800" + "0800" + "0800" + y + cb + cr; // tile (1, 0)
		String cmd = "0600" + "0a00" + "1400" + "0000" + "0000" + "20" + "0000" + "03" + "8000" + "4000"
				+ String.format("%02x000000", rfx.length() / 2) + rfx;
		byte[] d = new byte[cmd.length() / 2];
		for (int i = 0; i < d.length; i++)
			d[i] = (byte) Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
		new UpdateHandler(settings).processFastPathUpdate(4, new LittleEndianBuffer(d));
		for (int i : new int[] { 20 * 800 + 74, 83 * 800 + 137, 50 * 800 + 100 })
			assertColour(0x3366cc, screen[i]);
		assertEquals(0, screen[20 * 800 + 73]);
		assertEquals(0, screen[84 * 800 + 74]);
	}

	/** FreeRDP's shadow server shares an Xvfb display filled with #3366cc (.ci/servers) and sends it as RemoteFX. */
	@Test
	public void shadowServerScreenArrivesAsRemoteFx() throws Exception {
		record();
		settings.port = Integer.getInteger("rdp.nla.port");
		settings.clientName = "test";
		settings.credentialType = 3;
		AtomicInteger acks = new AtomicInteger();
		AtomicBoolean closed = new AtomicBoolean();
		InputHandler connection = new InputHandler(new ChannelHub(), settings) {
			@Override
			public void onFrameEnd(int frameId) {
				acks.incrementAndGet();
				super.onFrameEnd(frameId);
			}
		};
		connection.connect(800, System.getProperty("rdp.host"), 600, 16, System.getProperty("rdp.user"), System.getProperty("rdp.password"));
		Thread reader = new Thread(() -> {
			try {
				while (connection.readStatus(new boolean[1]) == 0)
					;
			} catch (Exception e) {
				closed.set(true);
			}
		});
		reader.start();
		Thread.sleep(4000);
		boolean wasClosed = closed.get();
		connection.close();
		assertFalse(wasClosed);
		assertTrue(settings.negotiatedState.capabilityKnown);
		assertTrue("no frame acknowledged", acks.get() > 0);
		for (int i : new int[] { 0, 300 * 800 + 400, 600 * 800 - 1 })
			assertColour(0x3366cc, screen[i]);
	}
}
