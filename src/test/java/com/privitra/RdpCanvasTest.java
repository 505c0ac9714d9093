package com.privitra;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import app.crypto.PatBltOrder;
import app.crypto.LineToOrder;
import app.crypto.MemBltOrder;
import app.crypto.GlyphIndexOrder;
import app.crypto.CachedGlyph;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import rdp.core.protocol.codec.ImageData;
import rdp.model.ConnectionSettings;

/** Orders drawn by RdpCanvas on a 24-bit session's bitmap (RGB_565, as RdpView makes it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RdpCanvasTest {
	final Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565);
	final RdpCanvas canvas;

	public RdpCanvasTest() {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setColourDepth(24);
		canvas = new RdpCanvas(bitmap, 40, 20, null, settings);
	}

	/** PatBlt with NOTPATCOPY (~P) paints the inverted brush, MemBlt with NOTSRCCOPY the inverted source; LineTo with R2_NOTMASKPEN gives ~(D & P). */
	@Test
	public void rasterOpsInvertTheSourceAndNandThePen() throws Exception {
		PatBltOrder patBlt = new PatBltOrder();
		patBlt.setX(10);
		patBlt.setY(5);
		patBlt.setWidth(20);
		patBlt.setHeight(10);
		patBlt.setOpcode(3); // black brush
		canvas.drawPatternBlt(patBlt);
		assertEquals(0xFFFFFFFF, bitmap.getPixel(10, 5));
		assertEquals(0xFF000000, bitmap.getPixel(0, 0));
		LineToOrder lineTo = new LineToOrder();
		lineTo.setStartX(12);
		lineTo.setStartY(8);
		lineTo.setEndX(20);
		lineTo.setEndY(8);
		lineTo.setRop2(8); // black pen over white
		canvas.drawLineOrder(lineTo);
		assertEquals(0xFFFFFFFF, bitmap.getPixel(15, 8));
		canvas.cacheBitmap(0, 1, new ImageData(4, 1, new int[] { 0, 0, 0xFF0000FF, 0xFFFFFFFF })); // cached bitmap
		MemBltOrder memBlt = new MemBltOrder(); // NOTSRCCOPY of its right half
		memBlt.setCacheIndex(1);
		memBlt.setX(2);
		memBlt.setWidth(2);
		memBlt.setHeight(1);
		memBlt.setSrcX(2);
		memBlt.setOpcode(3);
		canvas.drawMemBlt(memBlt);
		assertEquals(0xFFFFFF00, bitmap.getPixel(2, 0));
		assertEquals(0xFF000000, bitmap.getPixel(3, 0));
	}

	/** A glyph run that caches two fragments (0xFF) and then replays the first (0xFE) draws it after the second. */
	@Test
	public void secondFragmentIsReadFromItsOwnPlace() throws Exception {
		canvas.cacheGlyph(new CachedGlyph(0, 1, 0, 0, 1, 1, new byte[] { (byte) 0x80 }));
		canvas.cacheGlyph(new CachedGlyph(0, 2, 0, 0, 1, 1, new byte[] { (byte) 0x80 }));
		byte[] text = { 1, 4, (byte) 0xFF, 0, 2, 2, 3, (byte) 0xFF, 1, 2, (byte) 0xFE, 0, 5 }; // glyph, x advance
		GlyphIndexOrder glyphIndex = new GlyphIndexOrder();
		glyphIndex.setForeColour(0xFFFFFF);
		glyphIndex.setX(10);
		glyphIndex.setY(10);
		glyphIndex.setText(text);
		glyphIndex.setLength(text.length);
		canvas.drawGlyphIndex(glyphIndex);
		StringBuilder drawn = new StringBuilder();
		for (int x = 0; x < 40; x++)
			if (bitmap.getPixel(x, 10) != 0xFF000000)
				drawn.append(x).append(' ');
		assertEquals("14 17 21 ", drawn.toString());
	}
}
