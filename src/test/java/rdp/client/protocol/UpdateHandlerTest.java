/*
 * Feeds one fast-path orders update to UpdateHandler and checks, in order, the ClientCallbacks
 * calls it makes. Each call is logged as its method name plus the fields of its first argument,
 * when that argument is an OrderBounds, OpaqueRectOrder or MemBltOrder.
 */
package rdp.client.protocol;

import static org.junit.Assert.assertEquals;

import app.crypto.OrderBounds;
import app.crypto.MemBltOrder;
import app.crypto.OpaqueRectOrder;
import app.io.LittleEndianBuffer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;

public class UpdateHandlerTest {
	/** Fast-path orders: OpaqueRect with bounds, again with delta fields and the same bounds, then MemBlt. */
	@Test
	public void primaryOrderFields() throws Exception {
		List<String> calls = new ArrayList<>();
		ConnectionSettings s = new ConnectionSettings();
		s.clientCallbacks = (ClientCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ClientCallbacks.class }, (p, m, a) -> {
			// Methods without arguments, such as resetClip and onUpdateEnd, log only their name
			// and a space.
			Object o = a == null ? null : a[0];
			String v = "";
			if (o instanceof OrderBounds) {
				OrderBounds c = (OrderBounds) o;
				v = c.getLeft() + "," + c.getTop() + "," + c.getRight() + "," + c.getBottom();
			} else if (o instanceof OpaqueRectOrder) {
				OpaqueRectOrder r = (OpaqueRectOrder) o;
				v = r.getX() + "," + r.getY() + "," + r.getWidth() + "," + r.getHeight() + "," + Integer.toHexString(r.colour);
			} else if (o instanceof MemBltOrder) {
				MemBltOrder k = (MemBltOrder) o;
				v = k.getX() + "," + k.getY() + "," + k.getWidth() + "," + k.getHeight() + "," + k.getOpcode() + "," + k.getSrcX() + "," + k.getSrcY() + "," + k.getCacheId() + "," + k.getCacheIndex();
			}
			calls.add(m.getName() + " " + v);
			return null;
		});
		// The leading 3, 0 is an order count of three; the second OpaqueRect moves by deltas 5 and
		// 0xFC (-4), from 10,20 to 15,16.
		byte[] d = { 3, 0,
				0x0D, 0x0A, 0x7F, 0x0F, 10, 0, 20, 0, 109, 0, 119, 0, 10, 0, 20, 0, 100, 0, 50, 0, 0x11, 0x22, 0x33,
				0x35, 0x03, 5, (byte) 0xFC,
				0x09, 0x0D, (byte) 0xFF, 0x01, 2, 1, 1, 0, 2, 0, 3, 0, 4, 0, (byte) 0xCC, 5, 0, 6, 0, 7, 0 };
		new UpdateHandler(s).processFastPathUpdate(0, new LittleEndianBuffer(d));
		// Colour bytes 0x11, 0x22, 0x33 come back as 332211, read little-endian; the second order
		// reuses the first one's bounds, and MemBlt, which has no bounds, brings no clip calls.
		assertEquals(List.of("setClip 10,20,109,119", "fillRectOrder 10,20,100,50,332211", "resetClip ",
				"setClip 10,20,109,119", "fillRectOrder 15,16,100,50,332211", "resetClip ",
				"drawMemBlt 1,2,3,4,12,5,6,2,7", "onUpdateEnd "), calls);
	}
}
