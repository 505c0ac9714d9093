/*
 * Turns the server's graphics updates and pointer messages into calls on the client callbacks held
 * by the connection settings. Slow-path updates, fast-path updates and pointer PDUs each enter
 * through a public method. Fast-path codes 1 and 2 reuse the slow-path reader, and pointer
 * messages from both paths meet in one decoder keyed by fast-path codes. Drawing orders are read
 * one at a time and sent to a primary, secondary or alternate secondary reader. Primary orders
 * update long-lived order objects field by field, so omitted fields keep earlier values and every
 * order of a session must pass through this one handler in sequence. A palette update is stored
 * here and reused when 1-byte cache bitmaps are decoded.
 */
package rdp.client.protocol;

import app.codec.rfx.SurfaceCommandDecoder;
import app.core.error.DecodeException;
import app.core.error.ProtocolException;
import app.crypto.PatBltOrder;
import app.crypto.ColourTable;
import app.crypto.DstBltOrder;
import app.crypto.Mem3BltOrder;
import app.crypto.ScrBltOrder;
import app.crypto.OrderBounds;
import app.crypto.LineToOrder;
import app.crypto.MemBltOrder;
import app.crypto.GlyphIndexOrder;
import app.crypto.OpaqueRectOrder;
import app.crypto.PolylineOrder;
import app.crypto.CachedGlyph;
import app.io.LittleEndianBuffer;
import java.io.IOException;
import rdp.core.protocol.codec.ImageData;
import rdp.core.protocol.codec.PixelCodec;
import rdp.core.protocol.orders.Brush;
import rdp.log.LogFactory;
import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;
import rdp.model.LogSink;

/**
 * Decodes the server's graphics updates (MS-RDPBCGR 2.2.9.1.1.3 slow-path, 2.2.9.1.2.1 fast-path,
 * 2.2.9.1.1.4 pointers; MS-RDPEGDI 2.2.2 drawing orders) into calls on settings.clientCallbacks.
 * Primary orders keep their last field values, as MS-RDPEGDI 3.1.1.1.1 asks.
 */
public class UpdateHandler {
	private static final LogSink log = LogFactory.getLogger(UpdateHandler.class);
	/**
	 * Indexed by the 4-bit bits-per-pixel id of a rev. 2 cache bitmap: ids 3 to 6 give 8, 16, 24
	 * and 32, and lower ids give 0.
	 */
	private static final int[] BPP_ID = { 0, 0, 0, 8, 16, 24, 32 };

	private final ConnectionSettings settings;
	/**
	 * Opaque ARGB colours filled by palette() and looked up by decode() for 1-byte pixels; entries
	 * past the last update's count keep their older values.
	 */
	private final int[] palette = new int[256];
	/**
	 * Type of the last primary order; it starts at 1 and changes only when an order carries
	 * control flag 0x08.
	 */
	private int orderType = 1;
	/**
	 * The bounds and every order object below last as long as the handler, so delta-coded or
	 * omitted fields build on the previous order of the same type.
	 */
	private final OrderBounds bounds = new OrderBounds();
	private final DstBltOrder dstBlt = new DstBltOrder();
	private final PatBltOrder patBlt = new PatBltOrder();
	private final ScrBltOrder scrBlt = new ScrBltOrder();
	private final MemBltOrder memBlt = new MemBltOrder();
	private final Mem3BltOrder mem3Blt = new Mem3BltOrder();
	private final LineToOrder lineTo = new LineToOrder();
	private final PolylineOrder polyline = new PolylineOrder();
	private final OpaqueRectOrder opaqueRect = new OpaqueRectOrder();
	private final GlyphIndexOrder glyphIndex = new GlyphIndexOrder();
	// SaveBitmap: position, left, top, right, bottom, operation
	private final int[] save = new int[6];
	/**
	 * Created on the first fast-path surface command and then kept.
	 */
	private SurfaceCommandDecoder surfaces;

	public UpdateHandler(ConnectionSettings settings) {
		this.settings = settings;
	}

	/** buf at the updateType field of a slow-path Update PDU. */
	public void processSlowPathUpdate(LittleEndianBuffer b) throws ProtocolException {
		int type = b.readShort();
		// Type 0 holds drawing orders: two bytes are skipped on each side of the 16-bit order
		// count. Types other than 0, 1 and 2 are not read but still end the update.
		if (type == 0) {
			b.skip(2);
			int n = b.readShort();
			b.skip(2);
			orders(b, n);
		} else if (type == 1) {
			bitmaps(b);
		} else if (type == 2) {
			palette(b);
		}
		settings.clientCallbacks.onUpdateEnd();
	}

	/** buf at the messageType field of a slow-path Pointer PDU. */
	public void processPointer(LittleEndianBuffer b) throws ProtocolException {
		// The 16-bit message type is followed by two bytes that are skipped.
		int type = b.readShort();
		b.skip(2);
		switch (type) {
		// The 4-byte system pointer type is read and dropped, so null and default both reach
		// setSystemPointer through code 6.
		case 1: // system pointer: null or default
			b.readInt();
			pointer(b, 6);
			break;
		case 3:
			pointer(b, 8);
			break;
		case 6: case 7: case 8: case 9: // colour, cached, new, large take fast-path codes 9 to 12
			// Types with no case here are ignored.
			pointer(b, type + 3);
		}
	}

	/** One fast-path update (reassembled), buf at its data. */
	public void processFastPathUpdate(int code, LittleEndianBuffer b) throws ProtocolException, DecodeException, IOException {
		// Codes 1 and 2 go through the slow-path reader, which reads a leading 16-bit type and
		// signals onUpdateEnd.
		if (code == 1 || code == 2) {
			processSlowPathUpdate(b);
		} else if (code == 0) {
			// Here the 16-bit order count comes first, with no padding.
			orders(b, b.readShort());
			settings.clientCallbacks.onUpdateEnd();
		} else if (code == 4) { // surface commands (MS-RDPBCGR 2.2.9.1.2.1.10), after the capability exchange
			if (surfaces == null) {
				surfaces = new SurfaceCommandDecoder();
				surfaces.setSession(settings.connection);
			}
			surfaces.decodeCommands(b);
		} else if (code >= 5) {
			pointer(b, code);
		}
	}

	/**
	 * Code 7 has no case and does nothing.
	 */
	private void pointer(LittleEndianBuffer b, int code) throws ProtocolException {
		ClientCallbacks cb = settings.clientCallbacks;
		switch (code) {
		case 5: case 6:
			cb.setSystemPointer();
			break;
		case 8:
			cb.onCursorMove(b.readShort(), b.readShort());
			break;
		case 10:
			cb.setCachedPointer(b.readShort());
			break;
		case 9: case 11: case 12: {
			// Code 9 carries no bpp field and is always 24 bpp; codes 11 and 12 read it. Code 12
			// also reads 32-bit mask lengths instead of 16-bit ones.
			int bpp = code == 9 ? 24 : b.readShort();
			int idx = b.readShort(), hx = b.readShort(), hy = b.readShort(), w = b.readShort(), h = b.readShort();
			int andLen = code == 12 ? b.readInt() : b.readShort(), xorLen = code == 12 ? b.readInt() : b.readShort();
			// The XOR mask comes before the AND mask in the stream, although the AND length is
			// read first.
			byte[] xor = b.readBytes(xorLen), and = b.readBytes(andLen);
			cb.cachePointer(hx, hy, w, h, and, xor, bpp, idx);
			// The pointer just cached becomes the current one.
			cb.setCachedPointer(idx);
		}
		}
	}

	private void palette(LittleEndianBuffer b) {
		b.skip(2);
		// A 32-bit count follows two skipped bytes and is capped at 256. Each entry is three
		// bytes; for example 0x10, 0x20, 0x30 is stored as 0xFF102030.
		int n = Math.min(b.readInt(), 256);
		byte[] r = new byte[n], g = new byte[n], bl = new byte[n];
		for (int i = 0; i < n; i++) {
			r[i] = (byte) b.readByte();
			g[i] = (byte) b.readByte();
			bl[i] = (byte) b.readByte();
			palette[i] = 0xFF000000 | (r[i] & 0xFF) << 16 | (g[i] & 0xFF) << 8 | bl[i] & 0xFF;
		}
		settings.clientCallbacks.setPalette(n, r, g, bl);
	}

	// TS_BITMAP_DATA rectangles; rows arrive bottom first
	private void bitmaps(LittleEndianBuffer b) throws ProtocolException {
		ClientCallbacks cb = settings.clientCallbacks;
		for (int n = b.readShort(); n > 0; n--) {
			int x = b.readShort(), y = b.readShort(), r = b.readShort(), bt = b.readShort();
			// Right and bottom are inclusive, so x 0 with r 63 gives width 64. The byte count
			// rounds the bpp up, so 15 bpp becomes 2 bytes.
			int w = b.readShort(), h = b.readShort(), bytes = (b.readShort() + 7) / 8, fl = b.readShort(), len = b.readShort();
			if ((fl & 1) == 0) {
				// Uncompressed rows are flipped top first, and the row width comes from len / h /
				// bytes rather than from w.
				cb.onPixelRows(topFirst(b.getArray(), b.getPosition(), len, h), len, len / h / bytes, x, y, r - x + 1, bt - y + 1, bytes);
			} else {
				// Without flag 0x400 an 8-byte compression header comes first; its second 16-bit
				// field replaces len as the body size.
				if ((fl & 0x400) == 0) {
					b.skip(2);
					len = b.readShort();
					b.skip(4);
				}
				cb.onBitmapRows(b.getArray(), len, b.getPosition(), w, h, x, y, r - x + 1, bt - y + 1, bytes);
			}
			// Moves past the body to the next rectangle, because the callbacks only receive the
			// array and an offset.
			b.skip(len);
		}
	}

	private static byte[] topFirst(byte[] d, int off, int len, int h) {
		byte[] out = new byte[len];
		// h must be nonzero, since a zero height throws ArithmeticException here. Row y of the
		// output is source row h-1-y; for example, with h 3 and stride 4, output row 0 is copied
		// from off+8.
		int stride = len / h;
		for (int y = 0; y < h; y++)
			System.arraycopy(d, off + (h - 1 - y) * stride, out, y * stride, stride);
		return out;
	}

	// a bitmap for the bitmap cache: colours, top row first; 8 bpp goes through the palette
	private ImageData decode(int w, int h, int bpp, boolean compressed, byte[] d, int off, int len) throws ProtocolException {
		// When the byte count equals the session's bytes per pixel, the session colour depth is
		// used, so 15 and 16 bpp can be told apart; otherwise the given bpp is used.
		int bytes = (bpp + 7) / 8, depth = bytes == settings.bytesPerPixel ? settings.colourDepth : bpp;
		int[] px;
		if (!compressed) {
			// For uncompressed data the width is taken from the length, as in bitmaps().
			w = len / h / bytes;
			px = PixelCodec.decodeRows(topFirst(d, off, len, h), len, bytes, depth);
		} else if (bytes == 1) {
			byte[] ix = PixelCodec.decodeIndices(w, h, len, d, off);
			px = PixelCodec.decodeRows(ix, ix.length, 1, 8);
		} else {
			px = PixelCodec.decodePixels(w, h, len, d, off, depth);
		}
		// For 1-byte bitmaps, every decoded value's low byte is an index into the stored palette.
		if (bytes == 1)
			for (int i = 0; i < px.length; i++)
				px[i] = palette[px[i] & 0xFF];
		return new ImageData(w, h, px);
	}

	private void orders(LittleEndianBuffer b, int count) throws ProtocolException {
		for (int n = 0; n < count; n++) {
			int flags = b.readByte();
			boolean known;
			// The low two control bits choose the reader. Value 3 means secondary, and value 2
			// means alternate secondary, whose type is in the upper six bits. Otherwise it is
			// primary, but only if bit 1 is set.
			if ((flags & 3) == 3)
				known = secondary(b);
			else if ((flags & 3) == 2)
				known = altSecondary(b, flags >> 2);
			else
				known = (flags & 1) != 0 && primary(b, flags);
			// An unknown order leaves the position of the next order unknown, so the rest of the
			// update is dropped.
			if (!known) {
				log.logDebug("drawing order " + flags + "/" + orderType + " not handled; rest of update dropped");
				return;
			}
		}
	}

	private static int coord(LittleEndianBuffer b, boolean delta, int old) {
		// A delta adds a signed byte to the old value; for example, 100 and 0xFB give 95.
		// Otherwise a signed 16-bit absolute value is read.
		return delta ? old + (byte) b.readByte() : (short) b.readShort();
	}

	private static int colour(LittleEndianBuffer b) {
		// Three bytes, with the lowest first.
		return b.readByte() | b.readByte() << 8 | b.readByte() << 16;
	}

	private static int bound(LittleEndianBuffer b, int f, int abs, int old) {
		// Bit abs reads an absolute signed 16-bit value, and bit abs<<4 adds a signed byte delta;
		// for example abs 2 uses 0x02 and 0x20. With neither bit set, the old value is kept.
		return (f & abs) != 0 ? (short) b.readShort() : (f & abs << 4) != 0 ? old + (byte) b.readByte() : old;
	}

	// left, top, width, height in field bits 1, 2, 4, 8
	private static void rect(LittleEndianBuffer b, int f, boolean d, DstBltOrder e) {
		// Every order passed here is a DstBltOrder; MemBlt and Mem3Blt shift f right by one
		// because their bit 1 is the cache id.
		if ((f & 1) != 0)
			e.setX(coord(b, d, e.getX()));
		if ((f & 2) != 0)
			e.setY(coord(b, d, e.getY()));
		if ((f & 4) != 0)
			e.setWidth(coord(b, d, e.getWidth()));
		if ((f & 8) != 0)
			e.setHeight(coord(b, d, e.getHeight()));
	}

	// BrushOrgX, BrushOrgY, BrushStyle, BrushHatch, BrushExtra in field bits 1 to 0x10
	private static void brush(LittleEndianBuffer b, int f, Brush br) {
		if ((f & 1) != 0)
			br.setXOrigin(b.readByte());
		if ((f & 2) != 0)
			br.setYOrigin(b.readByte());
		if ((f & 4) != 0)
			br.setStyle(b.readByte());
		if ((f & 8) != 0)
			br.getPattern()[7] = (byte) b.readByte();
		if ((f & 0x10) != 0)
			for (int k = 6; k >= 0; k--)
				br.getPattern()[k] = (byte) b.readByte();
	}

	// ROP3 to the 0-based ROP2 code RasterOps takes: from the pattern bits, or (& 0xF) the source bits
	private static int patternRop(int rop3) {
		// Bits 0-1 and 4-5 of the ROP3 are packed into four bits; for example 0xF0 gives 12.
		return rop3 & 3 | (rop3 & 0x30) >> 2;
	}

	// MS-RDPEGDI 2.2.2.2.1.1: the orders the Order capability set announces
	private boolean primary(LittleEndianBuffer b, int flags) throws ProtocolException {
		ClientCallbacks cb = settings.clientCallbacks;
		if ((flags & 0x08) != 0)
			orderType = b.readByte();
		// Field flags take 2 bytes for types 1, 9 and 13, 3 bytes for types 14 and 27, and 1 byte
		// otherwise. Flag 0x40 drops one byte and flag 0x80 drops two, with a floor of zero; for
		// example, type 27 with both flags gives 3, then 2, then 0 bytes. The bytes are
		// little-endian.
		int t = orderType, bytes = t == 1 || t == 9 || t == 13 ? 2 : t == 14 || t == 27 ? 3 : 1, f = 0;
		if ((flags & 0x40) != 0)
			bytes--;
		if ((flags & 0x80) != 0)
			bytes = Math.max(0, bytes - 2);
		for (int k = 0; k < bytes; k++)
			f |= b.readByte() << 8 * k;
		// With flag 0x20 the previous bounds are reused without reading. The clip set here is
		// reset after drawing.
		if ((flags & 0x04) != 0) {
			if ((flags & 0x20) == 0) {
				int bf = b.readByte();
				bounds.setLeft(bound(b, bf, 1, bounds.getLeft()));
				bounds.setTop(bound(b, bf, 2, bounds.getTop()));
				bounds.setRight(bound(b, bf, 4, bounds.getRight()));
				bounds.setBottom(bound(b, bf, 8, bounds.getBottom()));
			}
			cb.setClip(bounds);
		}
		// Flag 0x10 makes coordinates signed byte deltas.
		boolean d = (flags & 0x10) != 0;
		switch (t) {
		case 0: // DstBlt
			rect(b, f, d, dstBlt);
			if ((f & 0x10) != 0)
				dstBlt.setOpcode(patternRop(b.readByte()));
			cb.drawDstBlt(dstBlt);
			break;
		case 1: // PatBlt
			rect(b, f, d, patBlt);
			if ((f & 0x10) != 0)
				patBlt.setOpcode(patternRop(b.readByte()));
			if ((f & 0x20) != 0)
				patBlt.setBackColour(colour(b));
			if ((f & 0x40) != 0)
				patBlt.setForeColour(colour(b));
			brush(b, f >> 7, patBlt.getBrush());
			cb.drawPatternBlt(patBlt);
			break;
		case 2: // ScrBlt
			rect(b, f, d, scrBlt);
			if ((f & 0x10) != 0)
				scrBlt.setOpcode(b.readByte() & 0xF);
			if ((f & 0x20) != 0)
				scrBlt.setSrcX(coord(b, d, scrBlt.getSrcX()));
			if ((f & 0x40) != 0)
				scrBlt.setSrcY(coord(b, d, scrBlt.getSrcY()));
			cb.drawScrBlt(scrBlt);
			break;
		case 9: // LineTo: BackMode, BackColor, PenStyle and PenWidth are not drawn
			if ((f & 1) != 0)
				b.skip(2);
			if ((f & 2) != 0)
				lineTo.setStartX(coord(b, d, lineTo.getStartX()));
			if ((f & 4) != 0)
				lineTo.setStartY(coord(b, d, lineTo.getStartY()));
			if ((f & 8) != 0)
				lineTo.setEndX(coord(b, d, lineTo.getEndX()));
			if ((f & 0x10) != 0)
				lineTo.setEndY(coord(b, d, lineTo.getEndY()));
			if ((f & 0x20) != 0)
				b.skip(3);
			if ((f & 0x40) != 0)
				lineTo.setRop2(b.readByte());
			b.skip(((f & 0x80) != 0 ? 1 : 0) + ((f & 0x100) != 0 ? 1 : 0));
			if ((f & 0x200) != 0)
				lineTo.setPenColour(colour(b));
			cb.drawLineOrder(lineTo);
			break;
		case 10: { // OpaqueRect: each colour byte replaces its part
			rect(b, f, d, opaqueRect);
			for (int k = 0; k < 3; k++)
				if ((f & 0x10 << k) != 0)
					opaqueRect.colour = opaqueRect.colour & ~(0xFF << 8 * k) | b.readByte() << 8 * k;
			cb.fillRectOrder(opaqueRect);
			break;
		}
		case 11: // SaveBitmap
			if ((f & 1) != 0)
				save[0] = b.readInt();
			for (int k = 1; k < 5; k++)
				if ((f & 1 << k) != 0)
					save[k] = coord(b, d, save[k]);
			if ((f & 0x20) != 0)
				save[5] = b.readByte();
			// Operation 0 saves and any other value restores; the sizes are inclusive, so left 10
			// and right 19 give 10.
			if (save[5] == 0)
				cb.saveBits(save[0], save[1], save[2], save[3] - save[1] + 1, save[4] - save[2] + 1);
			else
				cb.restoreBits(save[0], save[3] - save[1] + 1, save[4] - save[2] + 1, save[1], save[2]);
			break;
		case 13: // MemBlt
			if ((f & 1) != 0)
				memBlt.setCacheId(b.readShort() & 0xFF);
			rect(b, f >> 1, d, memBlt);
			if ((f & 0x20) != 0)
				memBlt.setOpcode(b.readByte() & 0xF);
			if ((f & 0x40) != 0)
				memBlt.setSrcX(coord(b, d, memBlt.getSrcX()));
			if ((f & 0x80) != 0)
				memBlt.setSrcY(coord(b, d, memBlt.getSrcY()));
			if ((f & 0x100) != 0)
				memBlt.setCacheIndex(b.readShort());
			cb.drawMemBlt(memBlt);
			break;
		case 14: // Mem3Blt: the raw ROP3, as RdpCanvas.drawTriBlt switches on it
			if ((f & 1) != 0) {
				int id = b.readShort();
				mem3Blt.setCacheId(id & 0xFF);
				// The high byte of the same field is the colour index.
				mem3Blt.setColourIndex(id >> 8);
			}
			rect(b, f >> 1, d, mem3Blt);
			if ((f & 0x20) != 0)
				mem3Blt.setOpcode(b.readByte());
			if ((f & 0x40) != 0)
				mem3Blt.setSrcX(coord(b, d, mem3Blt.getSrcX()));
			if ((f & 0x80) != 0)
				mem3Blt.setSrcY(coord(b, d, mem3Blt.getSrcY()));
			if ((f & 0x100) != 0)
				mem3Blt.setBackColour(colour(b));
			if ((f & 0x200) != 0)
				mem3Blt.setForeColour(colour(b));
			// Brush bits run from 0x400 to 0x4000, and the cache index is at 0x8000.
			brush(b, f >> 10, mem3Blt.getBrush());
			if ((f & 0x8000) != 0)
				mem3Blt.setCacheIndex(b.readShort());
			cb.drawTriBlt(mem3Blt);
			break;
		case 22: // Polyline
			if ((f & 1) != 0)
				polyline.setX(coord(b, d, polyline.getX()));
			if ((f & 2) != 0)
				polyline.setY(coord(b, d, polyline.getY()));
			if ((f & 4) != 0)
				polyline.setRop2(b.readByte());
			if ((f & 8) != 0)
				b.skip(2);
			if ((f & 0x10) != 0)
				polyline.setColour(colour(b));
			if ((f & 0x20) != 0)
				polyline.setNumPoints(b.readByte());
			// The point data is preceded by a one-byte length.
			if ((f & 0x40) != 0)
				polyline.setData(b.readBytes(b.readByte()));
			cb.drawPolyline(polyline);
			break;
		case 27: { // GlyphIndex: Bk* is the clip, Op* the box; the brush is not drawn
			GlyphIndexOrder g = glyphIndex;
			if ((f & 1) != 0)
				g.setFontId(b.readByte());
			if ((f & 2) != 0)
				g.setFlags(b.readByte());
			if ((f & 4) != 0)
				g.setOpRedundant(b.readByte());
			if ((f & 8) != 0)
				g.setMixMode(b.readByte());
			if ((f & 0x10) != 0)
				g.setBackColour(colour(b));
			if ((f & 0x20) != 0)
				g.setForeColour(colour(b));
			if ((f & 0x40) != 0)
				g.setClipLeft((short) b.readShort());
			if ((f & 0x80) != 0)
				g.setClipTop((short) b.readShort());
			if ((f & 0x100) != 0)
				g.setClipRight((short) b.readShort());
			if ((f & 0x200) != 0)
				g.setClipBottom((short) b.readShort());
			if ((f & 0x400) != 0)
				g.setBoxLeft((short) b.readShort());
			if ((f & 0x800) != 0)
				g.setBoxTop((short) b.readShort());
			if ((f & 0x1000) != 0)
				g.setBoxRight((short) b.readShort());
			if ((f & 0x2000) != 0)
				g.setBoxBottom((short) b.readShort());
			// Each of bits 0x4000 to 0x20000 skips one brush byte, and bit 0x40000 skips 7 extra
			// brush bytes.
			b.skip(Integer.bitCount(f & 0x3C000) + ((f & 0x40000) != 0 ? 7 : 0));
			if ((f & 0x80000) != 0)
				g.setX((short) b.readShort());
			if ((f & 0x100000) != 0)
				g.setY((short) b.readShort());
			if ((f & 0x200000) != 0) {
				int len = b.readByte();
				g.setText(b.readBytes(len));
				g.setLength(len);
			}
			cb.drawGlyphIndex(g);
			break;
		}
		default:
			return false;
		}
		if ((flags & 0x04) != 0)
			cb.resetClip();
		return true;
	}

	// MS-RDPEGDI 2.2.2.2.1.2: the length field tells where the next order starts
	private boolean secondary(LittleEndianBuffer b) throws ProtocolException {
		ClientCallbacks cb = settings.clientCallbacks;
		// The position is taken before the length field, one byte past the control flags. The next
		// order starts 12 plus the signed length beyond it; for example, a length of 20 at
		// position 100 gives 132.
		int next = b.getPosition() + 12 + (short) b.readShort(), extra = b.readShort(), type = b.readByte();
		switch (type) {
		case 0: case 2: { // Cache Bitmap rev. 1
			int id = b.readByte();
			b.skip(1);
			int w = b.readByte(), h = b.readByte(), bpp = b.readByte(), len = b.readShort(), idx = b.readShort();
			// Type 2 is compressed, and without extra flag 0x400 an 8-byte header precedes the
			// data, with its second field giving the body size.
			if (type == 2 && (extra & 0x400) == 0) {
				b.skip(2);
				len = b.readShort();
				b.skip(4);
			}
			cb.cacheBitmap(id, idx, decode(w, h, bpp, type == 2, b.getArray(), b.getPosition(), len));
			break;
		}
		case 4: case 5: { // Cache Bitmap rev. 2
			// The extra flags hold the cache id in bits 0-2, a bpp id in bits 3-6 and flags from
			// bit 7. Flag 2 skips an 8-byte key, and flag 1 makes the height equal the width.
			int fl = extra >> 7;
			if ((fl & 2) != 0)
				b.skip(8);
			int w = twoByte(b), h = (fl & 1) != 0 ? w : twoByte(b), first = b.readByte(), len = first & 0x3F;
			// The top two bits of the first byte say how many more length bytes follow; for
			// example 0x41 then 0x20 gives 0x120, which is 288.
			for (int k = first >> 6; k > 0; k--)
				len = len << 8 | b.readByte();
			int idx = twoByte(b);
			if (type == 5 && (fl & 8) == 0) {
				b.skip(2);
				len = b.readShort();
				b.skip(4);
			}
			cb.cacheBitmap(extra & 7, idx, decode(w, h, BPP_ID[extra >> 3 & 0xF], type == 5, b.getArray(), b.getPosition(), len));
			break;
		}
		case 8: { // Cache Bitmap rev. 3, uncompressed data only
			int idx = b.readShort();
			b.skip(8);
			int bpp = b.readByte(), fl = b.readByte();
			b.skip(1);
			int codec = b.readByte(), w = b.readShort(), h = b.readShort(), len = b.readInt();
			if ((fl & 1) != 0)
				b.skip(24);
			// Other codecs are not cached; setPosition(next) skips their data.
			if (codec == 0)
				cb.cacheBitmap(extra & 3, idx, decode(w, h, bpp, false, b.getArray(), b.getPosition(), len));
			break;
		}
		case 1: { // Cache Color Table
			int idx = b.readByte();
			int[] c = new int[b.readShort()];
			for (int k = 0; k < c.length; k++)
				c[k] = b.readInt() & 0xFFFFFF;
			cb.cacheColourTable(idx, new ColourTable(c));
			break;
		}
		case 3: { // Cache Glyph rev. 1
			int font = b.readByte();
			for (int n = b.readByte(); n > 0; n--) {
				int idx = b.readShort(), x = b.readShort(), y = b.readShort(), w = b.readShort(), h = b.readShort();
				// The glyph bitmap size is rounded up to a multiple of 4; for example, w 9 and h 3
				// give 6 bytes, read as 8.
				cb.cacheGlyph(new CachedGlyph(font, idx, x, y, w, h, b.readBytes(((w + 7) / 8 * h + 3) & ~3)));
			}
			break;
		}
		}
		// Skips whatever the case left unread, including unknown types, so secondary orders never
		// end the update.
		b.setPosition(next);
		return true;
	}

	private static int twoByte(LittleEndianBuffer b) {
		int v = b.readByte();
		// A set top bit adds a second byte; for example 0x81 then 0x10 gives 0x110.
		return (v & 0x80) != 0 ? (v & 0x7F) << 8 | b.readByte() : v;
	}

	// MS-RDPEGDI 2.2.2.2.1.3: only orders whose length is known are skipped; false ends the update
	private boolean altSecondary(LittleEndianBuffer b, int type) {
		switch (type) {
		case 0: // switch surface
			b.skip(2);
			return true;
		case 1: { // create offscreen bitmap
			int f = b.readShort();
			b.skip(4);
			// Flag 0x8000 adds a 16-bit count followed by two bytes per entry.
			if ((f & 0x8000) != 0)
				b.skip(2 * b.readShort());
			return true;
		}
		case 0x0A: // frame marker
			b.skip(4);
			return true;
		case 0x0B: { // RAIL window order (MS-RDPERP 2.2.1.3); window info goes to the canvas
			// The start is moved back one byte to include the control flags, which the order size
			// counts. The position then jumps to start plus size, however much the callback read.
			int start = b.getPosition() - 1, size = b.readShort(), fields = b.readInt();
			if ((fields & 0x01000000) != 0)
				settings.clientCallbacks.onWindowOrder(fields, b);
			b.setPosition(start + size);
			return true;
		}
		default:
			return false;
		}
	}
}
