/*
 * Renders remote-desktop drawing orders into one Android Bitmap, which is also the backing store
 * of this Canvas, and reports the changed area to an RdpView. Most drawing methods clip their
 * target rectangle to the inclusive clipLeft/clipTop/clipRight/clipBottom bounds (set by setClip,
 * restored by resetClip) and write under a lock on the bitmap. They write with setPixels, with
 * RasterOps, or with Canvas calls through the shared Paint, then grow dirtyRect with markDirty
 * until onUpdateEnd sends one merged rectangle to the view and clears it. Bitmaps, glyphs, text
 * fragments, saved screen areas and cursors are kept in a ResourceCache, and at 8-bit depth every
 * colour is looked up in the palette, so setPalette must run before any 8-bit drawing. Window
 * orders are parsed to decide when the WindowHandler should move or resize a window.
 */
package com.privitra;

import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;
import rdp.model.LogSink;
import rdp.log.LogFactory;
import app.crypto.DstBltOrder;
import app.crypto.ColourTable;
import rdp.core.protocol.orders.Brush;
import app.crypto.PatBltOrder;
import app.crypto.OrderBounds;
import app.crypto.ScrBltOrder;
import app.crypto.Mem3BltOrder;
import app.crypto.LineToOrder;
import app.crypto.MemBltOrder;
import rdp.core.protocol.orders.ResourceCache;
import app.crypto.OpaqueRectOrder;
import app.crypto.GlyphIndexOrder;
import app.crypto.PolylineOrder;
import app.crypto.CachedGlyph;
import rdp.core.rail.WindowHandler;
import app.core.error.ProtocolException;
import rdp.core.protocol.Chunk;
import rdp.core.protocol.codec.PixelCodec;
import rdp.core.protocol.codec.ImageData;
import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;
import com.privitra.geom.ClipRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;

/**
 * Extends Canvas over the same bitmap it also writes to directly, so Canvas draws and setPixels
 * calls change one buffer; both kinds of write synchronize on bitmap.
 */
public class RdpCanvas extends Canvas implements ClientCallbacks {
	static LogSink log = LogFactory.getLogger(RdpCanvas.class);

	/**
	 * Index of the last column, width - 1; setClip and resetClip never let clipRight go past it.
	 */
	private int maxX;
	/**
	 * Index of the last row, height - 1, used the same way for clipBottom.
	 */
	private int maxY;
	/**
	 * All four clip bounds are inclusive; clipRight and clipBottom stay 0 until setSize sets them
	 * to the last column and row.
	 */
	private int clipTop = 0;
	private int clipLeft = 0;
	private int clipRight = 0;
	private int clipBottom = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * Null until setPalette runs; 8-bit paths index it with the low byte of a colour, so it needs
	 * 256 entries to cover every index.
	 */
	private int[] palette;

	private RasterOps renderer;
	private Bitmap bitmap = null;

	/**
	 * Holds bitmaps, glyphs, text fragments, saved bits and cursors; release clears it and sets it
	 * to null.
	 */
	private ResourceCache cache = new ResourceCache();
	private ConnectionSettings settings;

	private RdpView view = null;
	/**
	 * Null while nothing is pending; markDirty creates or grows it and onUpdateEnd reports it and
	 * sets it back to null.
	 */
	private ClipRect dirtyRect;

	/**
	 * Its colour is set right before each Canvas draw, inside the bitmap lock, because every
	 * Canvas path shares this one Paint.
	 */
	private Paint paint = new Paint();

	/**
	 * Set when a window order is picked as the main window; updateWindowSize resizes the window
	 * whose id is in activeWindowId, which is 0 until then.
	 */
	private boolean windowActive = false;
	private int activeWindowId = 0;

	/**
	 * The bitmap goes to super and into this.bitmap, so both drawing paths target it; setSize then
	 * opens the clip to the whole surface.
	 */
	public RdpCanvas(Bitmap bitmap, int width, int height,
			RdpView view, ConnectionSettings settings) {
		super(bitmap);
		this.settings = settings;
		this.renderer = new RasterOps(settings);
		this.view = view;
		this.bitmap = bitmap;
		setSize(width, height);
	}

	/**
	 * Moves clipRight and clipBottom to the new edges but leaves clipLeft and clipTop unchanged;
	 * for an 800x600 surface maxX is 799 and maxY is 599.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.maxX = (width - 1);
		this.maxY = (height - 1);
		this.clipRight = this.maxX;
		this.clipBottom = this.maxY;
	}

	@Override
	public final void onDisconnect() {
		this.view.showConnectingDialog();
	}

	/**
	 * Decodes one block at the session depth and writes it at (paramInt3, paramInt4) with size
	 * paramInt5 x paramInt6 and row stride paramInt2; paramInt1 and paramInt7 only go to the
	 * decoder, and no clip bounds are applied here.
	 */
	@Override
	public final void onPixelRows(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2, int paramInt3, int paramInt4, int paramInt5,
			int paramInt6, int paramInt7) {

		int[] arrayOfInt = PixelCodec.decodeRows(paramArrayOfByte, paramInt1,
				paramInt7, this.settings.colourDepth);

		// At 8 bits each decoded value is a palette index, so it is replaced by the palette's ARGB
		// entry before the write.
		if (this.settings.colourDepth == 8) {
			for (int m = 0; m < arrayOfInt.length; m++) {
				arrayOfInt[m] = this.palette[(arrayOfInt[m] & 0xFF)];
			}
		}

		synchronized (this.bitmap) {
			this.bitmap.setPixels(arrayOfInt, 0, paramInt2, paramInt3, paramInt4,
					paramInt5, paramInt6);
		}
		markDirty(paramInt3, paramInt4, paramInt5, paramInt6);
	}

	/**
	 * When paramInt9 is 1 the data is expanded by decodeIndices and sent on to onPixelRows, with
	 * the arguments shifted so paramInt3 becomes the stride and paramInt9 the decoder argument;
	 * otherwise it is decoded to ARGB here and clipped.
	 */
	@Override
	public final void onBitmapRows(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2, int paramInt3, int paramInt4, int paramInt5,
			int paramInt6, int paramInt7, int paramInt8, int paramInt9)
			throws ProtocolException {
		if (paramInt9 == 1) {
			byte[] arrayOfByte = PixelCodec.decodeIndices(paramInt3, paramInt4,
					paramInt1, paramArrayOfByte, paramInt2);
			onPixelRows(arrayOfByte, arrayOfByte.length, paramInt3, paramInt5,
					paramInt6, paramInt7, paramInt8, paramInt9);
		} else {
			int[] arrayOfInt = PixelCodec.decodePixels(paramInt3, paramInt4,
					paramInt1, paramArrayOfByte, paramInt2,
					this.settings.colourDepth);

			// Only the right and bottom clip edges are applied on this path. Example: with
			// clipRight 799, x 790 and width 64, n = min(799 - 790 + 1, 64) = 10 columns are
			// written.
			if ((paramInt5 > this.clipRight) || (paramInt6 > this.clipBottom)) {
				return;
			}
			int n = Math.min(this.clipRight - paramInt5 + 1, paramInt7);
			int i1 = Math.min(this.clipBottom - paramInt6 + 1, paramInt8);

			if ((n < 0) || (i1 < 0)) {
				return;
			}

			synchronized (this.bitmap) {
				// The stride stays paramInt3, the decoded row width, so a narrowed block still
				// reads the first n values of each source row.
				this.bitmap.setPixels(arrayOfInt, 0, paramInt3, paramInt5,
						paramInt6, n, i1);
			}
			markDirty(paramInt5, paramInt6, n, i1);
		}
	}

	/**
	 * Clips the rectangle, then runs a destination-only raster op with no source array. Example: x
	 * 10, width 20, clipLeft 15, clipRight 25: the right edge 29 becomes 25, x becomes 15, and 11
	 * columns are changed.
	 */
	@Override
	public final void drawDstBlt(DstBltOrder dstBlt) {
		int s1 = dstBlt.getX();
		int s2 = dstBlt.getY();
		if ((s1 > this.clipRight) || (s2 > this.clipBottom)) {
			return;
		}
		// Negative origins are moved to 0 before the right and bottom edges are computed from
		// them.
		if (s1 < 0) {
			s1 = 0;
		}
		if (s2 < 0) {
			s2 = 0;
		}
		int k = dstBlt.getWidth();
		int m = dstBlt.getHeight();

		int n = s1 + k - 1;
		if (n > this.clipRight) {
			n = this.clipRight;
		}
		if (s1 < this.clipLeft) {
			s1 = this.clipLeft;
		}
		int i1 = n - s1 + 1;

		int i2 = s2 + m - 1;
		if (i2 > this.clipBottom) {
			i2 = this.clipBottom;
		}
		if (s2 < this.clipTop) {
			s2 = this.clipTop;
		}
		int i3 = i2 - s2 + 1;

		synchronized (this.bitmap) {
			this.renderer.rasterOp(dstBlt.getOpcode(), this.bitmap,
					this.width, s1, s2, i1, i3, null, 0, 0, 0);
		}
		markDirty(s1, s2, i1, i3);
	}

	/**
	 * Draws a one-bit-per-pixel mask of paramInt4 x paramInt5 at (paramInt2, paramInt3). Set bits
	 * get paramInt7's colour; clear bits get paramInt6's colour when paramInt1 is non-zero and are
	 * left alone when it is 0. Pixels go straight to the bitmap with no raster op, and no dirty
	 * area is marked here, since drawGlyphIndex marks the whole text area.
	 */
	private final void drawBitmapMask(int paramInt1, int paramInt2,
			int paramInt3, int paramInt4, int paramInt5,
			byte[] paramArrayOfByte, int paramInt6, int paramInt7) {
		int m = this.settings.bytesPerPixel;
		int i1;
		int i2;
		// Example for the swap below: 0xAA112233 becomes 0x00332211, and the top byte is dropped.
		if ((m == 3) || (m == 4)) {
			// swap the red and blue bytes
			i1 = (paramInt7 & 0xFF) << 16 | paramInt7 & 0xFF00 | (paramInt7 & 0xFF0000) >> 16;

			i2 = (paramInt6 & 0xFF) << 16 | paramInt6 & 0xFF00 | (paramInt6 & 0xFF0000) >> 16;
		} else if (m == 1) {
			i1 = this.palette[(paramInt7 & 0xFF)];
			i2 = this.palette[(paramInt6 & 0xFF)];
		} else {
			i1 = PixelCodec.toColour(paramInt7, this.settings.colourDepth);
			i2 = PixelCodec.toColour(paramInt6, this.settings.colourDepth);
		}

		if ((paramInt2 > this.clipRight) || (paramInt3 > this.clipBottom)) {
			return;
		}

		int i3 = paramInt2 + paramInt4 - 1;
		if (i3 > this.clipRight) {
			i3 = this.clipRight;
		}
		// i4 is measured from the glyph's own x, not from n, so the loops still start at the glyph
		// origin and skip columns left of n one by one.
		int n = paramInt2 < this.clipLeft ? this.clipLeft : paramInt2;
		int i4 = i3 - paramInt2 + 1;

		int i5 = paramInt3 + paramInt5 - 1;
		if (i5 > this.clipBottom) {
			i5 = this.clipBottom;
		}
		int i15 = paramInt3 < this.clipTop ? this.clipTop : paramInt3;
		int i6 = i5 - paramInt3 + 1;

		if ((i4 <= 0) || (i6 <= 0)) {
			return;
		}

		// A mask needs ceil(width / 8) bytes per row times the height, computed in long so large
		// sizes cannot overflow; a 10 x 12 glyph needs 2 * 12 = 24 bytes.
		if ((paramArrayOfByte == null)
				|| ((long) ((paramInt4 + 7) / 8) * paramInt5 > paramArrayOfByte.length)) {
			return;
		}

		// non-zero when the glyph is cut by the clip rectangle
		int i7 = (i15 == paramInt3) && (i4 == paramInt4) && (i6 == paramInt5)
				&& (n == paramInt2) ? 0 : 1;

		synchronized (this.bitmap) {
			// Fast path for a glyph wholly inside the clip; setPixelClipped still checks each
			// pixel.
			if (i7 == 0) {
				int i8 = 0;
				for (int i9 = 0; i9 < paramInt5; i9++) {
					int i10 = 128;
					for (int i11 = 0; i11 < paramInt4; i11++) {
						if (i10 == 0) {
							i10 = 128;
							i8++;
						}
						if (paramInt1 == 0) {
							if ((paramArrayOfByte[i8] & i10) != 0) {
								setPixelClipped(paramInt2 + i11, paramInt3 + i9, i1);
							}
						} else if ((paramArrayOfByte[i8] & i10) != 0) {
							setPixelClipped(paramInt2 + i11, paramInt3 + i9, i1);
						} else {
							setPixelClipped(paramInt2 + i11, paramInt3 + i9, i2);
						}
						i10 >>= 1;
					}

					// Each row starts on a fresh byte. For width 10 a row reads all 8 bits of byte
					// 0 and 2 bits of byte 1, then this step moves to byte 2, and at the end of
					// the array the index goes back to 0.
					if (++i8 == paramArrayOfByte.length) {
						i8 = 0;
					}
				}
			} else {
				int i12 = 0;
				for (int i13 = 0; i13 < i6; i13++) {
					int i14 = 128;
					for (int i11 = 0; i11 < i4; i11++) {
						if (i14 == 0) {
							i14 = 128;
							i12++;
						}
						if (paramInt1 == 0) {
							if (((paramInt2 + i11 >= n) && (paramInt3 + i13 >= i15))
									&& ((paramArrayOfByte[i12] & i14) != 0)) {
								setPixelClipped(paramInt2 + i11, paramInt3 + i13, i1);
							}
						} else if ((paramInt2 + i11 >= n)
								&& (paramInt3 + i13 >= i15)) {
							if ((paramArrayOfByte[i12] & i14) != 0) {
								setPixelClipped(paramInt2 + i11, paramInt3 + i13, i1);
							} else {
								setPixelClipped(paramInt2 + i11, paramInt3 + i13, i2);
							}
						}
						i14 >>= 1;
					}

					if (++i12 == paramArrayOfByte.length) {
						i12 = 0;
					}
				}
			}
		}
	}

	/**
	 * Drops any pixel outside the inclusive clip and writes the rest directly; drawBitmapMask
	 * calls it while holding the bitmap lock.
	 */
	private final void setPixelClipped(int x, int y, int colour) {
		if ((x < this.clipLeft) || (x > this.clipRight)
				|| (y < this.clipTop) || (y > this.clipBottom)) {
			return;
		}

		this.bitmap.setPixel(x, y, colour);
	}

	/**
	 * Gives the RGB for a wire colour, from the palette at 8 bits and from PixelCodec otherwise;
	 * Canvas callers OR in 0xFF000000 to make it opaque.
	 */
	private int penColour(int c) {
		return this.settings.colourDepth == 8 ? this.palette[c & 0xFF] : PixelCodec.toColour(c, this.settings.colourDepth);
	}

	/**
	 * Draws from (paramInt1, paramInt2) to (paramInt3, paramInt4) in colour paramInt5 with raster
	 * opcode paramInt6. Sloped lines use an integer Bresenham loop that clips each pixel in
	 * putPixel; horizontal and vertical lines are clipped first and drawn as runs.
	 */
	private final void drawBresenhamLine(int paramInt1, int paramInt2,
			int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
		int i1;
		if (this.settings.colourDepth != 8) {
			i1 = PixelCodec.toColour(paramInt5, this.settings.colourDepth);
		} else {
			i1 = this.palette[(paramInt5 & 0xFF)];
		}

		if ((paramInt1 != paramInt3) && (paramInt2 != paramInt4)) {
			int k = Math.abs(paramInt3 - paramInt1);
			int m = Math.abs(paramInt4 - paramInt2);

			int i2;
			int i3;
			if (paramInt3 >= paramInt1) {
				i2 = 1;
				i3 = 1;
			} else {
				i2 = -1;
				i3 = -1;
			}

			int i4;
			int i5;
			if (paramInt4 >= paramInt2) {
				i4 = 1;
				i5 = 1;
			} else {
				i4 = -1;
				i5 = -1;
			}

			// k ends up as the major axis length, m as the minor one
			int i6;
			int i7;
			// In the x-major case x moves every step by i3 and y only when the error passes k, by
			// i4; i2 and i5 are zeroed so neither axis moves twice. Example (0,0) to (4,2): k 4, m
			// 2, error starts at 2, and the pixels drawn are (0,0), (1,1), (2,1), (3,2), (4,2).
			if (k >= m) {
				i2 = 0;
				i5 = 0;
				i6 = k / 2;
				i7 = k;
			} else {
				i3 = 0;
				i4 = 0;
				i6 = m / 2;
				i7 = m;
				int tmp = m;
				m = k;
				k = tmp;
			}

			synchronized (this.bitmap) {
				int i13 = paramInt1;
				int i14 = paramInt2;
				for (int i8 = 0; i8 <= i7; i8++) {
					putPixel(paramInt6, i13, i14, i1);

					i6 += m;
					if (i6 >= k) {
						i6 -= k;
						i13 += i2;
						i14 += i4;
					}
					i14 += i5;
					i13 += i3;
				}

			}

			int i9 = paramInt1 < paramInt3 ? paramInt1 : paramInt3;
			int i10 = paramInt1 > paramInt3 ? paramInt1 : paramInt3;

			int i11 = paramInt2 < paramInt4 ? paramInt2 : paramInt4;
			int i12 = paramInt2 > paramInt4 ? paramInt2 : paramInt4;

			// Marks the bounding box of the two endpoints, even when clipping dropped some pixels.
			markDirty(i9, i11, i10 - i9 + 1, i12 - i11 + 1);
		} else if (paramInt2 == paramInt4) {
			// A horizontal line whose row is outside the vertical clip draws nothing.
			if ((paramInt2 < this.clipTop) || (paramInt2 > this.clipBottom)) {
				return;
			}
			if (paramInt3 > paramInt1) {
				if (paramInt1 < this.clipLeft) {
					paramInt1 = this.clipLeft;
				}
				if (paramInt3 > this.clipRight) {
					paramInt3 = this.clipRight;
				}
				synchronized (this.bitmap) {
					// The run covers paramInt1 up to but not including paramInt3, yet the dirty
					// width counts both ends.
					for (int j = 0; j < paramInt3 - paramInt1; j++) {
						putPixel(paramInt6, paramInt1 + j, paramInt2, i1);
					}
				}

				markDirty(paramInt1, paramInt2, paramInt3 - paramInt1 + 1, 1);
			} else {
				if (paramInt3 < this.clipLeft) {
					paramInt3 = this.clipLeft;
				}
				if (paramInt1 > this.clipRight) {
					paramInt1 = this.clipRight;
				}
				synchronized (this.bitmap) {
					// Right-to-left runs go through renderer.pixelOp directly, relying on the
					// clamping just above for x and the row check earlier for y.
					for (int i = 0; i < paramInt1 - paramInt3; i++) {
						this.renderer.pixelOp(paramInt6, this.bitmap, paramInt3
								+ i, paramInt2, i1);
					}
				}

				markDirty(paramInt3, paramInt2, paramInt1 - paramInt3 + 1, 1);
			}
		} else if ((paramInt1 >= this.clipLeft) && (paramInt1 <= this.clipRight)) {
			if (paramInt4 > paramInt2) {
				if (paramInt2 < this.clipTop) {
					paramInt2 = this.clipTop;
				}
				if (paramInt4 > this.clipBottom) {
					paramInt4 = this.clipBottom;
				}

				synchronized (this.bitmap) {
					for (int j = 0; j < paramInt4 - paramInt2; j++) {
						putPixel(paramInt6, paramInt1, paramInt2 + j, i1);
					}
				}
				markDirty(paramInt1, paramInt2, 1, paramInt4 - paramInt2 + 1);
			} else {
				if (paramInt4 < this.clipTop) {
					paramInt4 = this.clipTop;
				}
				if (paramInt2 > this.clipBottom) {
					paramInt2 = this.clipBottom;
				}

				synchronized (this.bitmap) {
					for (int i = 0; i < paramInt2 - paramInt4; i++) {
						putPixel(paramInt6, paramInt1, paramInt4 + i, i1);
					}
				}
				markDirty(paramInt1, paramInt4, 1, paramInt2 - paramInt4 + 1);
			}
		}
	}

	/**
	 * The order's rop2 is made zero-based and used as the raster opcode. Opcode 12 draws through
	 * Canvas.drawLine with the opaque pen colour; every other value goes through drawBresenhamLine
	 * so the raster op applies per pixel.
	 */
	@Override
	public final void drawLineOrder(LineToOrder lineTo) {
		int startX = lineTo.getStartX();
		int startY = lineTo.getStartY();
		int endX = lineTo.getEndX();
		int endY = lineTo.getEndY();

		int colour = lineTo.getPen().getColour();
		int rop2 = lineTo.getRop2();

		rop2--;

		if (rop2 == 12) {
			synchronized (bitmap) {
				paint.setColor(penColour(colour) | 0xFF000000);
				drawLine(startX, startY, endX, endY, paint);
			}
		} else {
			drawBresenhamLine(startX, startY, endX, endY, colour, rop2);
		}
	}

	/**
	 * Draws part of a cached bitmap. The destination is clipped and the source origin moves by the
	 * same amount; for example, x 10 clipped to clipLeft 15 with srcX 0 reads from source column
	 * 5. Any Throwable, such as a failed cache lookup, is printed and the order is dropped.
	 */
	@Override
	public final void drawMemBlt(MemBltOrder memBlt) {
		int s1 = memBlt.getX();
		int s2 = memBlt.getY();

		if ((s1 > this.clipRight) || (s2 > this.clipBottom)) {
			return;
		}
		int k = memBlt.getWidth();
		int m = memBlt.getHeight();

		int n = memBlt.getSrcX();
		int i1 = memBlt.getSrcY();

		int i2 = s1 + k - 1;
		if (i2 > this.clipRight) {
			i2 = this.clipRight;
		}
		if (s1 < this.clipLeft) {
			s1 = this.clipLeft;
		}
		int i3 = i2 - s1 + 1;

		int i4 = s2 + m - 1;
		if (i4 > this.clipBottom) {
			i4 = this.clipBottom;
		}
		if (s2 < this.clipTop) {
			s2 = this.clipTop;
		}
		int i5 = i4 - s2 + 1;

		int i6 = n + (s1 - memBlt.getX());
		int i7 = i1 + (s2 - memBlt.getY());
		try {
			ImageData localImageData = this.cache.getBitmap(
					memBlt.getCacheId(), memBlt.getCacheIndex());
			int i8 = memBlt.getOpcode();

			int i9 = localImageData.getWidth();
			int i10 = localImageData.getHeight();
			// The size is also limited to the cached image's width and height, though the source
			// offset is not part of this check.
			if (i3 > i9) {
				i3 = i9;
			}
			if (i5 > i10) {
				i5 = i10;
			}
			synchronized (this.bitmap) {
				// Opcode 12 copies the pixels as they are, starting at index i6 + i7 * i9 with the
				// cached width as stride; other opcodes blend through RasterOps.
				if (i8 == 12) {
					bitmap.setPixels(localImageData.getPixels(), i6 + i7 * i9, i9, s1,
							s2, i3, i5);
				} else {
					this.renderer.rasterOp(memBlt.getOpcode(), this.bitmap,
							this.width, s1, s2, i3, i5,
							localImageData.getPixels(), i9, i6, i7);
				}
			}
			markDirty(s1, s2, i3, i5);
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
	}

	/**
	 * Passes the brush, colours and opcode to fillPattern, which does the full clipping.
	 */
	@Override
	public final void drawPatternBlt(PatBltOrder patBlt) {
		Brush localBrush = patBlt.getBrush();

		int s1 = patBlt.getX();
		int s2 = patBlt.getY();

		if ((s1 > this.clipRight) || (s2 > this.clipBottom)) {
			return;
		}
		int k = patBlt.getWidth();
		int m = patBlt.getHeight();

		int n = patBlt.getForeColour();
		int i1 = patBlt.getBackColour();
		fillPattern(patBlt.getOpcode(), s1, s2, k, m, n, i1, localBrush);
	}

	// Reads a signed one- or two-byte coordinate delta and advances the offset.
	private static final int readDelta(byte[] paramArrayOfByte,
			int[] paramArrayOfInt) {
		int k = paramArrayOfByte[(paramArrayOfInt[0]++)] & 0xFF;
		int m = k & 0x80;
		// Bit 0x40 is the sign of the six-bit value: 0x05 gives 5 and 0x7F gives -1. With 0x80
		// set, a second byte follows, so 0x81 0x00 gives 256. paramArrayOfInt[0] is the caller's
		// read offset, kept in a one-element array so it can advance here.
		if ((k & 0x40) != 0) {
			k |= -64;
		} else {
			k &= 63;
		}
		if (m != 0) {
			k <<= 8;
			k |= paramArrayOfByte[(paramArrayOfInt[0]++)] & 0xFF;
		}
		return k;
	}

	/**
	 * Each point adds optional x and y deltas to the previous point and draws a segment from the
	 * old point to the new one. Points stop at getNumPoints or when the delta offset reaches the
	 * data length.
	 */
	@Override
	public final void drawPolyline(PolylineOrder polyline) {
		int k = polyline.getX();
		int m = polyline.getY();

		int n = polyline.getColour();
		int i1 = polyline.getDataLength();
		byte[] arrayOfByte = polyline.getData();

		// With 5 points the flags take (5 - 1) / 4 + 1 = 2 bytes, so the delta bytes start at
		// offset 2.
		int i2 = polyline.getNumPoints();

		// the flag bytes come first, two bits per point
		int[] arrayOfInt = { (i2 - 1) / 4 + 1 };
		int i3 = 0;

		int i4 = polyline.getRop2();
		i4--;

		float[] arrayOfFloat = null;
		// For opcode 12 the segments are collected as x0, y0, x1, y1 floats and drawn with one
		// Canvas.drawLines call after the loop.
		if (i4 == 12) {
			arrayOfFloat = new float[i2 * 4];
		}

		int i5 = 0;

		int i7 = 0;
		int i9;
		int i10;
		for (i7 = 0; (i7 < i2) && (arrayOfInt[0] < i1); i7++) {
			// A new flag byte is loaded every fourth point; after each point i3 shifts left by 2,
			// so the next point's bits come to 0x40 (x delta) and 0x80 (y delta).
			if (i7 % 4 == 0) {
				i3 = arrayOfByte[(i5++)];
			}
			// A point with neither bit set is read as having both deltas.
			if ((i3 & 0xC0) == 0) {
				i3 |= 192;
			}
			i9 = k;
			i10 = m;
			if ((i3 & 0x40) != 0) {
				k += readDelta(arrayOfByte, arrayOfInt);
			}
			if ((i3 & 0x80) != 0) {
				m += readDelta(arrayOfByte, arrayOfInt);
			}
			if (arrayOfFloat != null) {
				int i11 = i7 * 4;
				arrayOfFloat[(i11++)] = i9;
				arrayOfFloat[(i11++)] = i10;
				arrayOfFloat[(i11++)] = k;
				arrayOfFloat[(i11++)] = m;
			} else {
				drawBresenhamLine(i9, i10, k, m, n, i4);
			}
			i3 <<= 2;
		}

		if (arrayOfFloat != null) {
			synchronized (bitmap) {
				paint.setColor(0xFF000000 | penColour(n));
				// Only the i7 segments actually read are drawn, which can be fewer than allocated
				// if the data ran out.
				drawLines(arrayOfFloat, 0, i7 * 4, paint);
			}
		}
	}

	@Override
	public final void fillRectOrder(OpaqueRectOrder opaqueRect) {
		fillRect(opaqueRect.getX(), opaqueRect.getY(),
				opaqueRect.getWidth(), opaqueRect.getHeight(),
				opaqueRect.colour);
	}

	/**
	 * Copies a screen area within the bitmap itself: the source array is null and the stride is
	 * the surface width. The source origin moves by the same amount the clip moved the
	 * destination.
	 */
	@Override
	public final void drawScrBlt(ScrBltOrder scrBlt) {
		int m = scrBlt.getX();
		int n = scrBlt.getY();
		if ((m > this.clipRight) || (n > this.clipBottom)) {
			return;
		}
		if (m < 0) {
			m = 0;
		}
		if (n < 0) {
			n = 0;
		}
		int i1 = scrBlt.getWidth();
		int i2 = scrBlt.getHeight();

		int i3 = scrBlt.getSrcX();
		int i4 = scrBlt.getSrcY();

		int i5 = m + i1 - 1;
		if (i5 > this.clipRight) {
			i5 = this.clipRight;
		}
		if (m < this.clipLeft) {
			m = this.clipLeft;
		}
		int i6 = i5 - m + 1;

		int i7 = n + i2 - 1;
		if (i7 > this.clipBottom) {
			i7 = this.clipBottom;
		}
		if (n < this.clipTop) {
			n = this.clipTop;
		}
		int i8 = i7 - n + 1;

		int i9 = i3 + (m - scrBlt.getX());
		int i10 = i4 + (n - scrBlt.getY());

		synchronized (this.bitmap) {
			this.renderer.rasterOp(scrBlt.getOpcode(), this.bitmap,
					this.width, m, n, i6, i8, null, this.width, i9, i10);
		}
		markDirty(m, n, i6, i8);
	}

	/**
	 * Combines a cached bitmap with the order's brush by running fillPattern and rasterOp steps in
	 * an order set by the opcode. Unlisted opcodes are logged and handled with the same single
	 * rasterOp 12 call used first for 192. A ProtocolException from the cache lookup is printed
	 * and the order is dropped.
	 */
	@Override
	public final void drawTriBlt(Mem3BltOrder mem3Blt) {
		int m = mem3Blt.getX();
		int n = mem3Blt.getY();
		if ((m > this.clipRight) || (n > this.clipBottom)) {
			return;
		}
		if (m < 0) {
			m = 0;
		}
		if (n < 0) {
			n = 0;
		}

		int i1 = mem3Blt.getWidth();
		int i2 = mem3Blt.getHeight();

		int i3 = mem3Blt.getSrcX();
		int i4 = mem3Blt.getSrcY();

		int i5 = mem3Blt.getForeColour();
		int i6 = mem3Blt.getBackColour();

		Brush localBrush = mem3Blt.getBrush();

		int i7 = m + i1 - 1;
		if (i7 > this.clipRight) {
			i7 = this.clipRight;
		}
		if (m < this.clipLeft) {
			m = this.clipLeft;
		}
		int i8 = i7 - m + 1;

		int i9 = n + i2 - 1;
		if (i9 > this.clipBottom) {
			i9 = this.clipBottom;
		}
		if (n < this.clipTop) {
			n = this.clipTop;
		}

		try {
			int i10 = i9 - n + 1;

			ImageData localImageData = this.cache.getBitmap(
					mem3Blt.getCacheId(), mem3Blt.getCacheIndex());

			int i11 = mem3Blt.getOpcode();
			// fillPattern takes the same bitmap lock again, which a Java monitor allows for the
			// same thread.
			synchronized (this.bitmap) {
				switch (i11) {
				case 184:
					fillPattern(6, m, n, i8, i10, i5, i6, localBrush);
					this.renderer.rasterOp(8, this.bitmap, this.width,
							m, n, i8, i10, localImageData.getPixels(),
							localImageData.getWidth(), i3, i4);
					fillPattern(6, m, n, i8, i10, i5, i6, localBrush);
					break;
				case 105:
					this.renderer.rasterOp(6, this.bitmap,
							this.width, m, n, i8, i10,
							localImageData.getPixels(), localImageData.getWidth(),
							i3, i4);
					fillPattern(9, m, n, i8, i10, i5, i6, localBrush);
					break;
				case 192:
					this.renderer.rasterOp(12, this.bitmap, this.width,
							m, n, i8, i10, localImageData.getPixels(),
							localImageData.getWidth(), i3, i4);
					fillPattern(8, m, n, i8, i10, i5, i6, localBrush);
					break;
				default:
					log.logDebug("Unimplemented Triblt opcode:"
							+ mem3Blt.getOpcode());
					this.renderer.rasterOp(12, this.bitmap, this.width,
							m, n, i8, i10, localImageData.getPixels(),
							localImageData.getWidth(), i3, i4);
					break;
				}
			}
		} catch (ProtocolException localProtocolException) {
			localProtocolException.printStackTrace();
		}
	}

	@Override
	public final void onConnected() {
		this.view.disconnect();
	}

	/**
	 * Fills a rectangle in one wire colour. Canvas.drawRect treats right and bottom as exclusive,
	 * so x 10 with width 5 becomes drawRect(10, y, 15, ...) and covers columns 10 to 14.
	 */
	private final void fillRect(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, int paramInt5) {
		if ((paramInt1 > this.clipRight) || (paramInt2 > this.clipBottom)) {
			return;
		}
		int n;
		if (this.settings.colourDepth == 8)
			n = this.palette[(paramInt5 & 0xFF)];
		else {
			n = PixelCodec.toColour(paramInt5, this.settings.colourDepth);
		}
		int i1 = paramInt1 + paramInt3 - 1;
		if (i1 > this.clipRight) {
			i1 = this.clipRight;
		}
		if (paramInt1 < this.clipLeft) {
			paramInt1 = this.clipLeft;
		}
		int i2 = i1 - paramInt1 + 1;

		int i3 = paramInt2 + paramInt4 - 1;
		if (i3 > this.clipBottom) {
			i3 = this.clipBottom;
		}
		if (paramInt2 < this.clipTop) {
			paramInt2 = this.clipTop;
		}
		int i4 = i3 - paramInt2 + 1;

		synchronized (bitmap) {
			paint.setColor(n | 0xFF000000);
			drawRect(paramInt1, paramInt2, paramInt1 + i2, paramInt2 + i4, paint);
		}
		markDirty(paramInt1, paramInt2, i2, i4);
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	/**
	 * Reads a w x h block at (x, y) into a new row-major array with stride w; saveBits uses it to
	 * capture screen areas.
	 */
	private final int[] getPixels(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		int[] arrayOfInt = new int[paramInt3 * paramInt4];
		synchronized (this.bitmap) {
			this.bitmap.getPixels(arrayOfInt, 0, paramInt3, paramInt1, paramInt2,
					paramInt3, paramInt4);
		}
		return arrayOfInt;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public final void onCursorMove(int x, int y) {
		this.view.invalidateCursorAt(x, y);
	}

	/**
	 * Fills the clipped rectangle with a brush and applies raster opcode paramInt1, using the fill
	 * as the source. Style 0 is solid in paramInt6's colour; style 3 is an 8x8 pattern; style 2
	 * does nothing; other styles are logged and skipped.
	 */
	private final void fillPattern(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, int paramInt5, int paramInt6, int paramInt7,
			Brush paramBrush) {
		if ((paramInt2 > this.clipRight) || (paramInt3 > this.clipBottom)) {
			return;
		}
		int n;
		int i1;
		if (this.settings.colourDepth == 8) {
			n = this.palette[(paramInt7 & 0xFF)];
			i1 = this.palette[(paramInt6 & 0xFF)];
		} else {
			n = PixelCodec.toColour(paramInt7, this.settings.colourDepth);
			i1 = PixelCodec.toColour(paramInt6, this.settings.colourDepth);
		}
		// Negative origins move to 0 before the edges are derived, as in the blit methods.
		if (paramInt2 < 0) {
			paramInt2 = 0;
		}
		if (paramInt3 < 0) {
			paramInt3 = 0;
		}
		int i2 = paramInt2 + paramInt4 - 1;
		if (i2 > this.clipRight) {
			i2 = this.clipRight;
		}
		if (paramInt2 < this.clipLeft) {
			paramInt2 = this.clipLeft;
		}
		int i3 = i2 - paramInt2 + 1;

		int i4 = paramInt3 + paramInt5 - 1;
		if (i4 > this.clipBottom) {
			i4 = this.clipBottom;
		}
		if (paramInt3 < this.clipTop) {
			paramInt3 = this.clipTop;
		}
		int i5 = i4 - paramInt3 + 1;

		synchronized (this.bitmap) {
			switch (paramBrush.getStyle()) {
			case 0:
				int[] arrayOfInt2 = new int[i3 * i5];
				for (int i6 = 0; i6 < arrayOfInt2.length; i6++) {
					arrayOfInt2[i6] = i1;
				}

				this.renderer.rasterOp(paramInt1, this.bitmap, this.width,
						paramInt2, paramInt3, i3, i5, arrayOfInt2,
						i3, 0, 0);
				markDirty(paramInt2, paramInt3, i3, i5);
				break;
			case 3:
				// 8x8 pattern brush, shifted by the brush origin
				int n1 = paramBrush.getXOrigin();
				int n2 = paramBrush.getYOrigin();
				byte[] arrayOfByte2 = paramBrush.getPattern();
				int i9 = 0;
				int[] arrayOfInt3 = new int[i3 * i5];
				for (int i7 = 0; i7 < i5; i7++) {
					for (int i8 = 0; i8 < i3; i8++) {
						// Row i7 uses pattern byte (i7 + yOrigin) % 8 and column i8 tests bit (i8
						// + xOrigin) % 8, lowest bit first; with both origins 0, pixel (0,0) tests
						// bit 0 of byte 0. Set bits take paramInt7's colour and clear bits
						// paramInt6's.
						if ((arrayOfByte2[((i7 + n2) % 8)] & 1 << (i8 + n1) % 8) == 0) {
							arrayOfInt3[(i9++)] = i1;
						} else {
							arrayOfInt3[(i9++)] = n;
						}
					}
				}
				this.renderer.rasterOp(paramInt1, this.bitmap, this.width,
						paramInt2, paramInt3, i3, i5, arrayOfInt3,
						i3, 0, 0);
				markDirty(paramInt2, paramInt3, i3, i5);
				break;
			case 2:
				break;
			default:
				log.logDebug("Unsupported brush style " + paramBrush.getStyle());
			}
		}
	}

	/**
	 * Builds paramInt entries from parallel red, green and blue arrays, each of which must hold at
	 * least that many bytes; Color.rgb adds full alpha to every entry.
	 */
	@Override
	public final void setPalette(int paramInt, byte[] paramArrayOfByte1,
			byte[] paramArrayOfByte2, byte[] paramArrayOfByte3) {
		this.palette = new int[paramInt];
		for (int k = 0; k < paramInt; k++) {
			this.palette[k] = Color.rgb(paramArrayOfByte1[k] & 0xFF,
					paramArrayOfByte2[k] & 0xFF, paramArrayOfByte3[k] & 0xFF);
		}
	}

	// Grows the pending dirty rectangle to take in the given area.
	private void markDirty(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		// The first area of an update creates dirtyRect, and later areas are merged into it until
		// onUpdateEnd clears it.
		if (this.dirtyRect != null) {
			ClipRect localClipRect = this.dirtyRect;
			int j = paramInt1 + paramInt3;
			int k = paramInt2 + paramInt4;
			int m = paramInt1;
			int n = paramInt2;
			int i1 = localClipRect.width;
			int i2 = localClipRect.height;
			// An OR of two ints is negative exactly when at least one of them is, so this one test
			// covers both stored dimensions.
			if (((i1 | i2) < 0)) {
				localClipRect.x = m;
				localClipRect.y = n;
				localClipRect.width = j;
				localClipRect.height = k;
			} else if (((j | k) >= 0)) {
				int i3 = localClipRect.x;
				int i4 = localClipRect.y;
				int i5 = i1 + i3;
				int i6 = i2 + i4;
				int i7 = j + m;
				int i8 = k + n;
				if ((i3 > m)) {
					i3 = m;
				}
				if ((i4 > n)) {
					i4 = n;
				}
				if ((i5 < i7)) {
					i5 = i7;
				}
				if ((i6 < i8)) {
					i6 = i8;
				}
				long l1 = i5 - i3;
				long l2 = i6 - i4;
				if ((l1 > 2147483647L)) {
					l1 = 2147483647L;
				}
				if ((l2 > 2147483647L)) {
					l2 = 2147483647L;
				}
				localClipRect.x = i3;
				localClipRect.y = i4;
				localClipRect.width = (int) l1;
				localClipRect.height = (int) l2;
			}
		} else {
			this.dirtyRect = new ClipRect(paramInt1, paramInt2, paramInt1 + paramInt3, paramInt2 + paramInt4);
		}
	}

	/**
	 * Clamps the merged area to the surface and sends its corners, each grown by one, to the view.
	 * Example: x 10, y 20, width 30, height 40 sends (10, 20, 41, 61). An area starting at or past
	 * the surface edge sends nothing, but dirtyRect is cleared either way.
	 */
	@Override
	public final void onUpdateEnd() {
		if (this.dirtyRect != null) {
			int k = this.dirtyRect.x;
			int m = this.dirtyRect.y;
			int n = this.dirtyRect.width;
			int i1 = this.dirtyRect.height;

			if ((k < this.width) && (m < this.height)) {
				int i2 = k + n;
				int i3 = m + i1;

				if (k < 0) {
					k = 0;
				}
				if (m < 0) {
					m = 0;
				}
				if (i2 > this.width) {
					i2 = this.width;
				}
				if (i3 > this.height) {
					i3 = this.height;
				}

				this.view.sendRectUpdate(k, m, i2 + 1, i3 + 1);
			}
			this.dirtyRect = null;
		}
	}

	@Override
	public final void resetClip() {
		// Opens the clip back to the full surface, using maxX and maxY from the last setSize.
		this.clipLeft = 0;
		this.clipRight = this.maxX;

		this.clipTop = 0;
		this.clipBottom = this.maxY;
	}

	/**
	 * The cast expects the cache to hold BitmapFrame values; setSystemPointer passes null here,
	 * and that null goes straight to the view.
	 */
	private final void applyCursor(Object paramObject) {
		view.setCursor((BitmapFrame) paramObject);
	}

	/**
	 * Drops any pixel outside the inclusive clip and blends the rest through RasterOps with the
	 * given opcode.
	 */
	private final void putPixel(int opcode, int x, int y,
			int colour) {
		if ((x < this.clipLeft) || (x > this.clipRight)
				|| (y < this.clipTop) || (y > this.clipBottom)) {
			return;
		}

		this.renderer.pixelOp(opcode, this.bitmap, x, y, colour);
	}

	@Override
	public final void onSessionEnd() {
		this.view.onDisconnected();
	}

	/**
	 * Reads one unsigned byte and turns an out-of-range index into a ProtocolException, which ends
	 * drawGlyphIndex.
	 */
	private static int readTextByte(byte[] paramArrayOfByte, int paramInt)
			throws ProtocolException {
		if ((paramInt < 0) || (paramInt >= paramArrayOfByte.length)) {
			throw new ProtocolException("glyph fragment index out of range");
		}
		return paramArrayOfByte[paramInt] & 0xFF;
	}

	/**
	 * Draws text from cached glyphs. It first fills the box when the box is wider than 1, or else
	 * the clip area when the mix mode is 1. It then walks the text, drawing each glyph through
	 * drawBitmapMask and advancing the pen, and at the end marks the box or the clip area as
	 * dirty.
	 */
	@Override
	public final void drawGlyphIndex(GlyphIndexOrder glyphIndex)
			throws ProtocolException {
		int k = glyphIndex.getClipRight() - glyphIndex.getClipLeft();
		int m = glyphIndex.getClipBottom() - glyphIndex.getClipTop();
		int n = glyphIndex.getBoxRight() - glyphIndex.getBoxLeft();
		int i1 = glyphIndex.getBoxBottom() - glyphIndex.getBoxTop();

		byte[] arrayOfByte1 = glyphIndex.getText();
		int i2 = glyphIndex.getLength();

		int i3 = glyphIndex.getX();
		int s = glyphIndex.getY();

		int i4 = glyphIndex.getBoxLeft();
		if (n > 1) {
			fillRect(i4,
					glyphIndex.getBoxTop(), n, i1,
					glyphIndex.getBackColour());
		} else if (glyphIndex.getMixMode() == 1) {
			fillRect(glyphIndex.getClipLeft(),
					glyphIndex.getClipTop(), k, m,
					glyphIndex.getBackColour());
		}

		// j is the position in the current fragment, i5 where the fragment starts,
		// i6 how much text is left; 0xFF caches a fragment, 0xFE replays one
		int j = 0;
		int i6 = i2;
		int i5 = 0;
		while (j < i6) {
			switch (readTextByte(arrayOfByte1, i5 + j)) {
			// The byte after 0xFF is the fragment id and the one after that its length; the
			// fragment is the text from i5 up to that length. Once it is stored, i5 and i6 skip j
			// + 3 bytes. A length longer than the remaining text ends parsing, because j = 0 and
			// i6 = 0 stop the loop.
			case 255: {
				int i8 = readTextByte(arrayOfByte1, i5 + j + 2);
				if ((i8 > i2 - i5) || (i8 > arrayOfByte1.length - i5)) {
					j = 0;
					i6 = 0;
					break;
				}
				byte[] arrayOfByte3 = new byte[i8];
				System.arraycopy(arrayOfByte1, i5, arrayOfByte3, 0, i8);

				Chunk localChunk = new Chunk(i8, arrayOfByte3);

				this.cache.putChunk(readTextByte(arrayOfByte1, i5 + j + 1),
						localChunk);
				i5 += j + 3;
				i6 -= j + 3;
				j = 0;
				break;
			}
			case 254: {
				Chunk localChunk_2 = this.cache.getChunk(readTextByte(arrayOfByte1, i5 + j + 1));

				byte[] arrayOfByte2 = null;
				if (localChunk_2 != null) {
					arrayOfByte2 = localChunk_2.getData();
				}
				int i11 = glyphIndex.getFlags();

				// When the fragment's second byte is 0 and advances come from the text (flag 0x20
				// clear), the byte after the fragment id is an extra advance. Three bytes are
				// consumed when they exist, otherwise two.
				if ((localChunk_2 != null) && (readTextByte(arrayOfByte2, 1) == 0)
						&& ((i11 & 0x20) == 0)) {
					if ((i11 & 0x4) != 0) {
						s += readTextByte(arrayOfByte1, i5 + j + 2);
					}
					else {
						i3 += readTextByte(arrayOfByte1, i5 + j + 2);
					}
				}
				if (j + 2 < i6) {
					j += 3;
				} else {
					j += 2;
				}
				i5 += j;
				i6 -= j;
				if (localChunk_2 != null) {
					int i12 = localChunk_2.getLength();
					for (int i7 = 0; i7 < i12; i7++) {
						CachedGlyph localSoundEvent = this.cache.getGlyph(
								glyphIndex.getFontId(), readTextByte(arrayOfByte2, i7));

						// The fragment is replayed the same way as plain text: glyph index, then
						// an advance byte unless flag 0x20 is set.
						if ((i11 & 0x20) == 0) {
							i7++;
							int i13 = readTextByte(arrayOfByte2, i7);
							if ((i13 & 0x80) != 0) {
								if ((i11 & 0x4) != 0) {
									s += (readTextByte(arrayOfByte2, i7 + 1) | (readTextByte(arrayOfByte2, i7 + 2) << 8));
									i7 += 2;
								} else {
									i3 += (readTextByte(arrayOfByte2, i7 + 1) | (readTextByte(arrayOfByte2, i7 + 2) << 8));
									i7 += 2;
								}
							} else if ((i11 & 0x4) != 0) {
								s += i13;
							} else {
								i3 += i13;
							}
						}
						// Glyph offsets are cast to short, so a 16-bit offset of 0xFFFE places the
						// glyph 2 pixels before the pen.
						if (localSoundEvent != null) {
							drawBitmapMask(glyphIndex.getMixMode(),
									i3 + (short) localSoundEvent.getOffsetX(),
									s + (short) localSoundEvent.getOffsetY(),
									localSoundEvent.getWidth(), localSoundEvent.getHeight(),
									localSoundEvent.getData(), glyphIndex.getBackColour(),
									glyphIndex.getForeColour());
							if ((i11 & 0x20) != 0) {
								i3 += localSoundEvent.getWidth();
							}
						}
					}
				}
				j = 0;
				break;
			}
			default: {
				CachedGlyph localSoundEvent_2 = this.cache.getGlyph(
						glyphIndex.getFontId(), readTextByte(arrayOfByte1, i5 + j));

				// With flag 0x20 clear, each glyph is followed by its advance, applied to y when
				// flag 0x4 is set and to x otherwise. A first byte with 0x80 set means the next
				// two bytes hold a little-endian 16-bit advance, so 0x80 0x10 0x01 advances by
				// 0x0110 = 272.
				if ((glyphIndex.getFlags() & 0x20) == 0) {
					j++;
					int i9 = readTextByte(arrayOfByte1, i5 + j);
					if ((i9 & 0x80) != 0) {
						if ((glyphIndex.getFlags() & 0x4) != 0) {
							s += (readTextByte(arrayOfByte1, i5 + j + 1) | (readTextByte(arrayOfByte1, i5 + j + 2) << 8));
							j += 2;
						} else {
							i3 += (readTextByte(arrayOfByte1, i5 + j + 1) | (readTextByte(arrayOfByte1, i5 + j + 2) << 8));
							j += 2;
						}
					} else if ((glyphIndex.getFlags() & 0x4) != 0) {
						s += i9;
					} else {
						i3 += i9;
					}
				}
				if (localSoundEvent_2 != null) {
					drawBitmapMask(glyphIndex.getMixMode(),
							i3 + (short) localSoundEvent_2.getOffsetX(),
							s + (short) localSoundEvent_2.getOffsetY(),
							localSoundEvent_2.getWidth(), localSoundEvent_2.getHeight(),
							localSoundEvent_2.getData(), glyphIndex.getBackColour(),
							glyphIndex.getForeColour());
					// With flag 0x20 set there is no advance byte, and the pen moves by the
					// glyph's width instead.
					if ((glyphIndex.getFlags() & 0x20) != 0) {
						i3 += localSoundEvent_2.getWidth();
					}
				}
				j++;
				break;
			}
			}
		}

		// Text with a box wider than 1 marks the box, otherwise the clip area starting at the
		// canvas clip origin.
		if (n > 1) {
			if (i1 > 0)
				markDirty(glyphIndex.getBoxLeft(),
						glyphIndex.getBoxTop(), n, i1);
		}
		else if ((k > 0) && (m > 0))
			markDirty(this.clipLeft, this.clipTop, k, m);
	}

	/**
	 * Copies the w x h area at (x, y) into the cache under position so restoreBits can put it back
	 * later.
	 */
	@Override
	public final void saveBits(int position, int x, int y,
			int w, int h) {
		int[] arrayOfInt = getPixels(x, y, w, h);

		this.cache.putSavedBits(position, w,
				h, arrayOfInt, x, y);
	}

	/**
	 * Writes the saved block back unclipped, with stride w, then marks it dirty; the cache lookup
	 * can throw ProtocolException.
	 */
	@Override
	public final void restoreBits(int position, int w, int h,
			int x, int y) throws ProtocolException {
		int[] arrayOfInt = this.cache.getSavedBits(position,
				w, h, x, y);

		synchronized (this.bitmap) {
			this.bitmap.setPixels(arrayOfInt, 0, w, x,
					y, w, h);
		}

		markDirty(x, y, w, h);
	}

	/**
	 * Builds an ARGB cursor from an AND mask (paramArrayOfByte1) and colour data
	 * (paramArrayOfByte2) at paramInt5 bits per pixel. The result is stored under paramInt6 with
	 * paramInt1 and paramInt2 as its left and top. The colour data must hold ceil(w * h * bpp / 8)
	 * bytes, so a 32 x 32 cursor at 24 bpp needs 3072.
	 */
	@Override
	public final void cachePointer(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2,
			int paramInt5, int paramInt6) throws ProtocolException {
		int i1 = 0;
		int i3 = 1;

		if ((paramInt3 < 0) || (paramInt4 < 0) || (paramInt5 <= 0)) {
			throw new ProtocolException("invalid cursor dimensions.");
		}
		long l1 = (long) paramInt3 * paramInt4;
		if ((l1 > Integer.MAX_VALUE)
				|| ((l1 * paramInt5 + 7) / 8 > paramArrayOfByte2.length)) {
			throw new ProtocolException("cursor Xor Mask too short.");
		}

		int[] arrayOfInt = new int[paramInt3 * paramInt4];

		// an all-zero AND mask leaves the XOR colours untouched
		for (byte b : paramArrayOfByte1) {
			if (b != 0) {
				i3 = 0;
				break;
			}
		}
		// The AND mask is checked only when it is read; it needs ceil(w * h / 8) bytes, one bit
		// per pixel, with rows packed without padding.
		if ((i3 == 0) && ((l1 + 7) / 8 > paramArrayOfByte1.length)) {
			throw new ProtocolException("cursor And Mask too short.");
		}
		for (int i4 = 0; i4 < paramInt4; i4++) {
			// rows are stored bottom-up except at 1 bpp
			int i2 = paramInt5 != 1 ? paramInt4 - i4 - 1 : i4;
			// For height 32 above 1 bpp, output row 0 reads source row 31. The bit offset i5 is
			// (row * w + col) * bpp, the byte index is i5 / 8, and multi-byte pixels are built
			// little-endian from that byte.
			for (int j = 0; j < paramInt3; j++) {
				int i5 = (i2 * paramInt3 + j) * paramInt5;
				int i8 = i5 / 8;
				int i9 = paramArrayOfByte2[i8] & 0xFF;
				int i6;
				switch (paramInt5) {
				case 1:
					// At 1 bpp a set bit becomes -1, opaque white, and a clear bit becomes 0.
					i6 = (128 >> i5 % 8 & i9) == 0 ? 0 : -1;
					break;
				case 8:
					i6 = this.palette[i9];
					break;
				case 15:
					i6 = PixelCodec.toColour((paramArrayOfByte2[(i8 + 1)] & 0xFF) << 8 | i9, 15);
					break;
				case 16:
					i6 = PixelCodec.toColour((paramArrayOfByte2[(i8 + 1)] & 0xFF) << 8 | i9, 16);
					break;
				case 24:
					i6 = (paramArrayOfByte2[(i8 + 2)] & 0xFF) << 16
							| (paramArrayOfByte2[(i8 + 1)] & 0xFF) << 8 | i9;
					break;
				case 32:
					i6 = (paramArrayOfByte2[(i8 + 3)] & 0xFF) << 24
							| (paramArrayOfByte2[(i8 + 2)] & 0xFF) << 16
							| (paramArrayOfByte2[(i8 + 1)] & 0xFF) << 8 | i9;
					break;
				default:
					throw new ProtocolException(
							"invalid bpp value for Xor Mask.");
				}

				arrayOfInt[i1] = i6;
				// AND bit set with a non-zero colour: the colour is inverted and made opaque. AND
				// bit clear: the colour is made opaque. AND bit set with colour 0: the pixel stays
				// 0. With an all-zero AND mask none of this runs, and the decoded values are kept
				// as they are.
				if (i3 == 0) {
					int i10 = i2 * paramInt3 + j;
					int i7 = (128 >> i10 % 8 & paramArrayOfByte1[(i10 / 8)]) == 0 ? 1 : 0;
					if ((i7 == 0) && (arrayOfInt[i1] != 0)) {
						arrayOfInt[i1] ^= -1;
						arrayOfInt[i1] |= -16777216;
					} else if ((i7 == 1) || (arrayOfInt[i1] != 0)) {
						arrayOfInt[i1] |= -16777216;
					}
				}
				i1++;
			}
		}

		BitmapFrame localBitmapFrame = new BitmapFrame();

		localBitmapFrame.pixels = arrayOfInt;
		localBitmapFrame.left = paramInt1;
		localBitmapFrame.top = paramInt2;
		localBitmapFrame.width = paramInt3;
		localBitmapFrame.height = paramInt4;
		this.cache.putCursor(paramInt6, localBitmapFrame);
	}

	/**
	 * Looks up a cursor stored by cachePointer and hands it to the view; a failed lookup throws
	 * ProtocolException.
	 */
	@Override
	public final void setCachedPointer(int paramInt) throws ProtocolException {
		Object localObject = this.cache.getCursor(paramInt);
		applyCursor(localObject);
	}

	@Override
	public final void cacheBitmap(int paramInt1, int paramInt2,
			ImageData paramImageData) throws ProtocolException {
		this.cache.putBitmap(paramInt1,
				paramInt2, paramImageData);
	}

	@Override
	public final void cacheColourTable(int paramInt1, ColourTable colourTable)
			throws ProtocolException {
		this.cache.putColourTable(paramInt1, colourTable);
	}

	@Override
	public final void cacheGlyph(CachedGlyph cachedGlyph) {
		this.cache.putGlyph(cachedGlyph);
	}

	@Override
	public final void setSystemPointer() {
		applyCursor(null);
	}

	/**
	 * Android refuses pixel access on a recycled bitmap, so release has to come after the last
	 * drawing call; the cache is also emptied and dropped.
	 */
	public final void release() {
		if (this.bitmap != null) {
			this.bitmap.recycle();
		}
		if (this.cache != null) {
			this.cache.clear();
			this.cache = null;
		}
	}

	/**
	 * Clamps the order bounds to the surface, keeping them inclusive: bounds (-10, 5, 900, 700) on
	 * 800x600 give left 0, top 5, right 799, bottom 599. Left and top are not limited above, and
	 * right and bottom are not limited below.
	 */
	@Override
	public final void setClip(OrderBounds bounds) {
		int left = bounds.getLeft();
		int top = bounds.getTop();
		int right = bounds.getRight();
		int bottom = bounds.getBottom();

		this.clipTop = (top < 0 ? 0 : top);
		this.clipLeft = (left < 0 ? 0 : left);

		this.clipRight = (right > this.maxX ? this.maxX : right);

		this.clipBottom = (bottom > this.maxY ? this.maxY : bottom);
	}

	/**
	 * Writes caller-supplied ARGB values as they are, with paramInt5 as the start offset and
	 * paramInt6 as the stride, with no clip check, then marks the area dirty.
	 */
	@Override
	public final void putPixelsRaw(int[] paramArrayOfInt, int paramInt1,
			int paramInt2, int paramInt3, int paramInt4, int paramInt5,
			int paramInt6) {
		this.bitmap.setPixels(paramArrayOfInt, paramInt5, paramInt6, paramInt1,
				paramInt2, paramInt3, paramInt4);
		markDirty(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	/**
	 * Reads the window id first, then returns at once if any of the three top header bits tested
	 * below is set. bool is true when bit 0x10000000 is clear. Each optional field is read in a
	 * fixed order when its header bit is set, because the buffer is sequential.
	 */
	@Override
	public final void onWindowOrder(int paramInt, LittleEndianBuffer paramLittleEndianBuffer) {
		int m = paramLittleEndianBuffer.readInt();
		if ((0x40000000 & paramInt) != 0)
			return;
		if ((0x80000000 & paramInt) != 0)
			return;
		if ((0x20000000 & paramInt) != 0) {
			return;
		}
		boolean bool = (0x10000000 & paramInt) == 0;
		System.out.println("***** winId=" + m + " existed=" + bool);
		int j;
		int i1;
		int k;
		int n = 0;

		if ((paramInt & 0x2) != 0) {
			n = paramLittleEndianBuffer.readInt();
			System.out.println("***** ownerWinId=" + n);
		}

		// l4 holds the window style, l2 the extended style
		long l2 = 0L;
		long l4 = 0L;

		if ((paramInt & 0x8) != 0) {
			l4 = paramLittleEndianBuffer.readInt();
			l2 = paramLittleEndianBuffer.readInt();
		}

		j = 0;
		if ((paramInt & 0x10) != 0) {
			j = paramLittleEndianBuffer.readByte();
		}
		if ((paramInt & 0x4) != 0) {
			String str = paramLittleEndianBuffer.readUnicode(paramLittleEndianBuffer.readShort());

			System.out.println("***** winId=" + m + " title=" + str);
		}

		if ((paramInt & 0x4000) != 0) {
			i1 = paramLittleEndianBuffer.readInt();
			k = paramLittleEndianBuffer.readInt();
			System.out.println("***** winId=" + m + " coffX" + i1 + " coffY="
					+ k);
		}
		if ((paramInt & 0x10000) != 0) {
			i1 = paramLittleEndianBuffer.readInt();
			k = paramLittleEndianBuffer.readInt();
			System.out.println("***** winId=" + m + " cw" + i1 + " ch=" + k);
		}

		if ((paramInt & 0x20000) != 0) {
			paramLittleEndianBuffer.readByte(); // RPContent is 1 byte (MS-RDPERP 2.2.1.3.1)
		}

		if ((paramInt & 0x40000) != 0) {
			paramLittleEndianBuffer.readInt();
		}

		int i2 = 0;
		int i3 = 0;
		if ((paramInt & 0x800) != 0) {
			i2 = paramLittleEndianBuffer.readInt();
			i3 = paramLittleEndianBuffer.readInt();
			System.out.println("***** winId=" + m + " offX" + i2 + " offY="
					+ i3);
		}

		if ((paramInt & 0x8000) != 0) {
			i1 = paramLittleEndianBuffer.readInt();
			k = paramLittleEndianBuffer.readInt();
			System.out.println("***** winId=" + m + " dX" + i1 + " dY=" + k);
		}

		int i4 = 0;
		int i5 = 0;
		if ((paramInt & 0x400) != 0) {
			i4 = paramLittleEndianBuffer.readInt();
			i5 = paramLittleEndianBuffer.readInt();
			System.out.println("***** winId=" + m + " w" + i4 + " h=" + i5);
		}

		// Both counted lists hold four shorts per entry; they are read and thrown away to keep the
		// read position in step.
		if ((paramInt & 0x100) != 0) {
			i1 = paramLittleEndianBuffer.readShort();
			if (i1 > 0) {
				for (int i6 = 0; i6 < i1; i6++) {
					paramLittleEndianBuffer.readShort();
					paramLittleEndianBuffer.readShort();
					paramLittleEndianBuffer.readShort();
					paramLittleEndianBuffer.readShort();
				}
			}
		}

		if ((paramInt & 0x1000) != 0) {
			paramLittleEndianBuffer.readInt();

			paramLittleEndianBuffer.readInt();
		}

		if ((paramInt & 0x200) != 0) {
			i1 = paramLittleEndianBuffer.readShort();
			if (i1 > 0) {
				for (int i6 = 0; i6 < i1; i6++) {
					paramLittleEndianBuffer.readShort();
					paramLittleEndianBuffer.readShort();
					paramLittleEndianBuffer.readShort();
					paramLittleEndianBuffer.readShort();
				}
			}
		}

		// Bounds are handled only for windows larger than 45 in both dimensions, with a non-zero
		// byte from the 0x10 field, and with one of the three style bits set or that byte equal to
		// 3.
		boolean bool2 = (i4 > 0) && (i5 > 0) && (j > 0);
		boolean bool3 = i5 > 45;
		boolean bool4 = i4 > 45;

		boolean bool5 = (bool2) && (bool3) && (bool4);

		boolean bool6 = ((l4 & 0x40000) != 0L)
				|| ((l4 & 0x10000) != 0L)
				|| ((l4 & 0x1000000) != 0L)
				|| (j == 3);

		if ((!bool5) || (!bool6)) {
			return;
		}
		if (!bool) {
			boolean bool1;
			if (n > 0) {
				bool1 = false;
			} else if (j == 0) {
				bool1 = false;
			} else if ((l4 & 0x400000L) != 0L) {
				bool1 = true;
			} else {
				bool1 = (l2 & 0x80L) == 0L;

				if ((bool1) && ((l4 & ~0x7fffffffL) != 0L)
						&& ((l4 & ~0x7f77ffffL) == 0L)) {
					bool1 = false;
				}
			}

			// A window picked here becomes the active one and is stretched over the whole surface.
			if (bool1) {
				this.windowActive = true;
				this.activeWindowId = m;
				try
				{
					this.listener.setWindowBounds(m, 0, 0, this.width, this.height);
				}
				catch (Exception localException1)
				{
					localException1.printStackTrace();
				}
				return;
			}
		}
		if ((i4 <= 0) || (i5 <= 0)) {
			return;
		}
		// i1 records whether any bound was changed; the handler is called only then. Example on
		// 800x600: size 1024x700 at offset (900, 50) becomes 800x600 at (0, 50), because x 900
		// passes the width and is centred as (800 - 800) / 2.
		i1 = 0;
		if (i4 > this.width) {
			i4 = this.width;
			i1 = 1;
		}
		if (i5 > this.height) {
			i5 = this.height;
			i1 = 1;
		}
		if (i2 > this.width) {
			i2 = (this.width - i4) / 2;
			if (i2 < 0)
				i2 = 0;
			i1 = 1;
		}
		if (i3 > this.height) {
			i3 = (this.height - i5) / 2;
			if (i3 < 0) {
				i3 = 0;
			}
			i1 = 1;
		}
		if (i1 == 0)
			return;
		try
		{
			this.listener.setWindowBounds(m, i2, i3, i4, i5);
		}
		catch (Exception localException2)
		{
			localException2.printStackTrace();
		}
	}

	/**
	 * Resizes the active window, or id 0 if none was picked yet, to the given size at the origin,
	 * and does nothing while no listener is set.
	 */
	public final void updateWindowSize(int width, int height)
			throws DecodeException, IOException {
		if (this.listener != null) {
			this.listener.setWindowBounds(this.activeWindowId, 0, 0, width,
					height);
		}
	}

	/**
	 * Gets window bound changes from onWindowOrder and updateWindowSize; set with setListener.
	 */
	private WindowHandler listener;

	public final void setListener(WindowHandler listener) {
		this.listener = listener;
	}
}
