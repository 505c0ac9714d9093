/*
 * Holds a frame's position, size and ARGB pixel array, building its ARGB_8888 Bitmap once on first
 * request and then reusing it.
 */
package com.privitra;

import android.graphics.Bitmap;

public final class BitmapFrame {
	public int left;
	public int top;
	public int width;
	public int height;
	public int[] pixels;
	
	private Bitmap bitmap;

	public final Bitmap getBitmap() {
		if (bitmap == null && pixels != null){
			bitmap = Bitmap.createBitmap(pixels, width, height, 
					Bitmap.Config.ARGB_8888);
		}
		
		return bitmap;
	}
}
