/*
 * Applies sixteen binary raster operations, chosen by opcode 0 to 15, either to a rectangle of a
 * Bitmap combined with a source int array or to a single pixel. Many opcodes AND
 * settings.colourMask into the source or the result. Operations that read the destination go
 * through getPixel and setPixel one pixel at a time. The array walks keep a running source index
 * that advances one per pixel and skips the rest of each source row.
 */
package com.privitra;

import rdp.model.ConnectionSettings;
import rdp.model.LogSink;
import rdp.log.LogFactory;

import android.graphics.Bitmap;

public final class RasterOps {
	static LogSink LOG = LogFactory.getLogger(RasterOps.class);
	private ConnectionSettings settings;

	public RasterOps(ConnectionSettings settings) {
		this.settings = settings;
	}

	/**
	 * Writes colourMask AND the complement of each pixel. With bmp non-null it works through
	 * getPixel and setPixel and stride is unused; with bmp null it edits pixels from index y *
	 * stride + x. Every caller here passes the bitmap.
	 */
	private final void invertRect(Bitmap bmp, int[] pixels, int stride, int x, int y, int w, int h) {
		int colourMask = settings.colourMask;
		int i = y * stride + x;
		for (int offsetY = 0; offsetY < h; offsetY++) {
			for (int offsetX = 0; offsetX < w; offsetX++) {
				if (bmp != null) {
					int currentPixel = bmp.getPixel(x + offsetX, y + offsetY);
					bmp.setPixel(x + offsetX, y + offsetY, colourMask & (currentPixel ^ 0xFFFFFFFF));
				} else {
					int currentPixel = pixels[i];
					pixels[i] = colourMask & (currentPixel ^ 0xFFFFFFFF);
				}
				i += 1;

			}

			// Skips from the end of this row's w pixels to column x of the next row.
			i += stride - w;
		}
	}

	/**
	 * Copies a rectangle into the bitmap at (x, y). A given array is read from (pixelX, pixelY) with
	 * row length pixelsWidth. With null the bitmap is its own source and is
	 * buffered first, so an overlapping target cannot overwrite source pixels before they are
	 * read.
	 */
	private static void putPixels(Bitmap bitmap, int x, int y, int width, int height, int[] pixels, int pixelsWidth,
			int pixelX, int pixelY) {

		if (pixels == null) {
			final int[] pixelsRect = new int[width * height];
			bitmap.getPixels(pixelsRect, 0, width, pixelX, pixelY, width, height);
			bitmap.setPixels(pixelsRect, 0, width, x, y, width, height);
		} else {
			bitmap.setPixels(pixels, pixelY * pixelsWidth + pixelX, pixelsWidth, x, y, width, height);
		}
	}

	public final void rasterOp(int opCode, Bitmap bitmap, int bitmapWidth, int x, int y, int width, int height,
			int[] pixels, int pixelsWidth, int pixelX, int pixelY) {

		// Negative sizes make the call a silent no-op; a zero width or height just runs no
		// iterations.
		if ((pixelsWidth < 0) | (width < 0) | (height < 0) | (bitmapWidth < 0))
			return;

		int internalColourMask = settings.bytesPerPixel;
		switch (opCode) {
		// Opcode 0 clears to 0 and opcode 15 fills with colourMask; neither reads the source
		// array.
		case 0:
			for (int offsetX = x; offsetX < x + width; offsetX++)
				for (int offsetY = y; offsetY < y + height; offsetY++)
					bitmap.setPixel(offsetX, offsetY, 0x00000000);
			break;
		// Result is colourMask AND NOT (destination OR source).
		case 1:
			int colourMask = settings.colourMask;
			int i;
			// With pixelsWidth 100, pixelX 5 and pixelY 2 the walk starts at 205, and after a
			// 10-pixel row adds 90 to reach 305, column 5 of the next row.
			i = pixelY * pixelsWidth + pixelX;
			for (int offsetY = 0; offsetY < height; offsetY++) {
				for (int offsetX = 0; offsetX < width; offsetX++) {
					bitmap.setPixel(x + offsetX, y + offsetY,
							colourMask & (~(bitmap.getPixel(x + offsetX, y + offsetY) | pixels[i])));
					i += 1;
				}
				i += pixelsWidth - width;
			}
			break;
		// Keeps destination bits that are set in colourMask and clear in the source.
		case 2:
			i = pixelY * pixelsWidth + pixelX;
			colourMask = settings.colourMask;
			for (int offsetY = 0; offsetY < height; offsetY++) {
				for (int offsetX = 0; offsetX < width; offsetX++) {
					bitmap.setPixel(x + offsetX, y + offsetY,
							bitmap.getPixel(x + offsetX, y + offsetY) & (colourMask & (pixels[i] ^ 0xFFFFFFFF)));
					i += 1;

				}

				i += pixelsWidth - width;
			}
			break;
		// Copies the source, then inverts the copied pixels, giving colourMask AND NOT source.
		case 3:
			putPixels(bitmap, x, y, width, height, pixels, pixelsWidth, pixelX, pixelY);
			invertRect(bitmap, null, bitmapWidth, x, y, width, height);
			break;
		case 12:
			putPixels(bitmap, x, y, width, height, pixels, pixelsWidth, pixelX, pixelY);
			break;
		// Destination XOR masked source; destination bits outside colourMask pass through
		// unchanged.
		case 6:
			i = pixelY * pixelsWidth + pixelX;
			colourMask = settings.colourMask;
			for (int offsetY = 0; offsetY < height; offsetY++) {
				for (int offsetX = 0; offsetX < width; offsetX++) {
					bitmap.setPixel(x + offsetX, y + offsetY,
							bitmap.getPixel(x + offsetX, y + offsetY) ^ (colourMask & pixels[i]));
					i++;
				}

				i += pixelsWidth - width;
			}
			break;
		// Result is colourMask AND NOT (destination AND source).
		case 7:
			i = pixelY * pixelsWidth + pixelX;
			colourMask = settings.colourMask;
			for (int offsetY = 0; offsetY < height; offsetY++) {
				for (int offsetX = 0; offsetX < width; offsetX++) {
					bitmap.setPixel(x + offsetX, y + offsetY,
							(~(bitmap.getPixel(x + offsetX, y + offsetY) & pixels[i])) & colourMask);
					i++;
				}

				i += pixelsWidth - width;
			}
			break;
		case 8:
			andPixels(bitmap, x, y, width, height, pixels, pixelsWidth, pixelX, pixelY);
			break;
		// Inverting first means the AND combines NOT destination with the masked source.
		case 4:
			invertRect(bitmap, null, bitmapWidth, x, y, width, height);
			andPixels(bitmap, x, y, width, height, pixels, pixelsWidth, pixelX, pixelY);
			break;
		// Destination XOR the masked complement of the source.
		case 9:
			i = pixelY * pixelsWidth + pixelX;
			colourMask = settings.colourMask;
			for (int offsetY = 0; offsetY < height; offsetY++) {
				for (int offsetX = 0; offsetX < width; offsetX++) {
					bitmap.setPixel(x + offsetX, y + offsetY,
							bitmap.getPixel(x + offsetX, y + offsetY) ^ ((~pixels[i]) & colourMask));
					i++;
				}

				i += pixelsWidth - width;
			}
			break;
		case 5:
			invertRect(bitmap, null, bitmapWidth, x, y, width, height);
			break;
		// Destination OR the masked complement of the source.
		case 11:
			i = pixelY * pixelsWidth + pixelX;
			colourMask = settings.colourMask;
			for (int offsetY = 0; offsetY < height; offsetY++) {
				for (int offsetX = 0; offsetX < width; offsetX++) {
					bitmap.setPixel(x + offsetX, y + offsetY,
							bitmap.getPixel(x + offsetX, y + offsetY) | ((~pixels[i]) & colourMask));
					i++;
				}

				i += pixelsWidth - width;
			}
			break;
		// Masked NOT destination OR masked source.
		case 13:
			invertRect(bitmap, null, bitmapWidth, x, y, width, height);
			orPixels(bitmap, x, y, width, height, pixels, pixelsWidth, pixelX, pixelY);
			break;
		case 14:
			orPixels(bitmap, x, y, width, height, pixels, pixelsWidth, pixelX, pixelY);
			break;
		// Opcode 10 leaves the destination untouched.
		case 10:
			break;
		case 15:
			colourMask = settings.colourMask;
			for (int offsetX = x; offsetX < x + width; offsetX++)
				for (int offsetY = y; offsetY < y + height; offsetY++)
					bitmap.setPixel(offsetX, offsetY, colourMask);
			break;
		// Unknown opcodes only log a debug message.
		default:
			LOG.logDebug("do_array unsupported opcode: " + opCode);
		}
	}

	/**
	 * Same opcode table for one pixel. It does nothing when bitmap is null, and reads the current
	 * pixel before the switch even for opcodes that ignore it.
	 */
	public final void pixelOp(int opCode, Bitmap bitmap, int x, int y, int pixel) {

		int colourMask = settings.colourMask;
		if (bitmap != null) {
			int currentPixel = bitmap.getPixel(x, y);
			switch (opCode) {
			case 0:
				bitmap.setPixel(x, y, 0);
				break;
			case 1:
				bitmap.setPixel(x, y, colourMask & (~(currentPixel | pixel)));
				break;
			case 2:
				bitmap.setPixel(x, y, colourMask & (~pixel) & currentPixel);
				break;
			case 3:
				bitmap.setPixel(x, y, colourMask & (~pixel));
				break;
			case 4:
				bitmap.setPixel(x, y, (colourMask) & (~currentPixel & pixel));
				break;
			case 5:
				bitmap.setPixel(x, y, colourMask & (~currentPixel));
				break;
			case 6:
				// & binds tighter than ^, so this is (colourMask & pixel) ^ currentPixel; cases 9,
				// 11 and 14 group the same way.
				bitmap.setPixel(x, y, colourMask & pixel ^ currentPixel);
				break;
			case 7:
				bitmap.setPixel(x, y, colourMask & ~(currentPixel & pixel));
				break;
			case 8:
				bitmap.setPixel(x, y, colourMask & pixel & currentPixel);
				break;
			case 9:
				bitmap.setPixel(x, y, colourMask & (~pixel) ^ currentPixel);
				break;
			case 10:
				break;
			case 11:
				bitmap.setPixel(x, y, colourMask & (~(pixel)) | currentPixel);
				break;
			case 12:
				// Writes pixel without colourMask.
				bitmap.setPixel(x, y, pixel);
				break;
			case 13:
				bitmap.setPixel(x, y, colourMask & (~currentPixel | pixel));
				break;
			case 14:
				bitmap.setPixel(x, y, colourMask & pixel | currentPixel);
				break;
			case 15:
				bitmap.setPixel(x, y, colourMask);
				break;
			default:
				LOG.logDebug("unsupported pixek opcode: " + opCode);
			}
		}
	}

	/**
	 * AND the two images together
	 */
	private final void andPixels(Bitmap image, int xTo, int yTo, int cx, int cy, int[] pixels, int cScanWidth,
			int xFrom, int yFrom) {
		int colourMask = settings.colourMask;
		int i = yFrom * cScanWidth + xFrom;
		for (int y = 0; y < cy; ++y) {
			for (int x = 0; x < cx; ++x) {
				int currentPixel = image.getPixel(xTo + x, yTo + y);
				image.setPixel(xTo + x, yTo + y, currentPixel & (colourMask & pixels[i]));
				i += 1;
			}

			// Moves from the end of this row's cx pixels to column xFrom of the next source row.
			i = i + (cScanWidth - cx);
		}
	}

	/**
	 * OR the two images together
	 */
	private final void orPixels(Bitmap image, int xTo, int yTo, int cx, int cy, int[] pixels, int cScanWith, int xFrom,
			int yFrom) {
		int colourMask = settings.colourMask;
		int i = yFrom * cScanWith + xFrom;

		for (int y = 0; y < cy; ++y) {
			for (int x = 0; x < cx; ++x) {
				int currentPixel = image.getPixel(xTo + x, yTo + y);
				image.setPixel(xTo + x, yTo + y, currentPixel | (colourMask & pixels[i]));
				i += 1;
			}

			i = i + (cScanWith - cx);
		}
	}

}
