/*
 * Draws an on-screen touch cursor and turns touches on it into calls on a PointerSender. The
 * integer state picks the bitmap and button: 2 is the plain cursor, 3 to 6 map to buttons 1 to 4,
 * and 7 follows a release until the 850 ms hold timer sets 2 again. posX and posY are in
 * touch-event coordinates; drawing and invalidation add the host view's scroll.
 */
package com.privitra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.privitra.util.CountdownTimer;

public final class TouchPointerDrawable extends Drawable {
	private Bitmap bitmapNormal;
	private Bitmap bitmapReleased;
	private Bitmap bitmapLeftButton;
	private Bitmap bitmapMiddleButton;
	private Bitmap bitmapLowButton;
	private Bitmap bitmapRightButton;
	private PointerSender pointerListener;
	View hostView;
	volatile int posX;
	volatile int posY;
	private float lastX;
	private float lastY;
	private float downX;
	private float downY;

	private boolean dragging;
	/**
	 * Read and written by ReleaseTimerCallback as well as by touch handling.
	 */
	volatile int state = 2;
	CountdownTimer holdTimer;
	/**
	 * 0 means no press has been sent yet for this gesture; it is set to the current time when the
	 * deferred press goes out.
	 */
	private long lastMoveTime;
	int width;
	int height;

	public TouchPointerDrawable(Bitmap bitmapNormal, Bitmap bitmapReleased, Bitmap bitmapLeftButton,
			Bitmap bitmapMiddleButton, Bitmap bitmapLowButton, Bitmap bitmapRightButton, PointerSender listener,
			View view) {
		this.bitmapNormal = bitmapNormal;
		this.bitmapReleased = bitmapReleased;
		this.bitmapLeftButton = bitmapLeftButton;
		this.bitmapMiddleButton = bitmapMiddleButton;
		this.bitmapLowButton = bitmapLowButton;
		this.bitmapRightButton = bitmapRightButton;
		this.width = bitmapReleased.getWidth();
		this.height = bitmapReleased.getHeight();
		this.pointerListener = listener;
		this.hostView = view;
	}

	public void setPosX(int x) {
		posX = x;
	}

	public void setPosY(int y) {
		posY = y;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private boolean hitTest(float x, float y) {
		if (dragging)
			return true;

		// Only the inner part of the image counts as the body: for a 100 by 100 image, x must lie
		// in posX+26 to posX+74.4 and y in posY+42.5 to posY+93. While dragging, every point
		// passes.
		if (x < posX + width * 0.26)
			return false;
		if (y < posY + height * 0.425)
			return false;

		if (x > posX + width * 0.744)
			return false;
		if (y > posY + height * 0.93)
			return false;
		return true;
	}

	// ================== Drawable

	@Override
	public void draw(Canvas canvas) {

		if (state == 3) {
			canvas.drawBitmap(bitmapLeftButton, posX + hostView.getScrollX(), posY + hostView.getScrollY(), null);
		} else if (state == 4) {
			canvas.drawBitmap(bitmapMiddleButton, posX + hostView.getScrollX(), posY + hostView.getScrollY(), null);
		} else if (state == 5) {
			canvas.drawBitmap(bitmapLowButton, posX + hostView.getScrollX(), posY + hostView.getScrollY(), null);
		} else if (state == 6) {
			canvas.drawBitmap(bitmapRightButton, posX + hostView.getScrollX(), posY + hostView.getScrollY(), null);
		} else if (state == 7) {
			canvas.drawBitmap(bitmapReleased, posX + hostView.getScrollX(), posY + hostView.getScrollY(), null);
		} else {
			canvas.drawBitmap(bitmapNormal, posX + hostView.getScrollX(), posY + hostView.getScrollY(), null);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Do nothing
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// Do nothing
	}

	// ================= Events

	public boolean onTouchEvent(MotionEvent event) {

		if (pointerListener == null)
			return false;

		// mouseButton is fixed from the state on entry, so a state change later in this call
		// affects only the next event.
		int mouseButton = 0;
		switch (state) {
		case 3:
			mouseButton = 1;
			break;
		case 4:
			mouseButton = 2;
			break;
		case 5:
			mouseButton = 3;
			break;
		case 6:
			mouseButton = 4;
			break;
		}

		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		int oldPosX = posX;
		int oldPosY = posY;

		// Without an active drag, anything but a down touch is ignored.
		if (!dragging && action != MotionEvent.ACTION_DOWN) {
			return false;
		}

		boolean isActionDown = (action == MotionEvent.ACTION_DOWN);

		if (state == 2) {
			if (!hitTest(x, y))
				return false;
		} else {
			int previousState = state;
			boolean isLeftClick = false;
			boolean isMiddleClick = false;
			boolean isLowClick = false;
			boolean isRightClick = false;

			// Zones are tested in order, so a point in both the middle and right zones counts as
			// middle.
			if (x >= posX && y >= posY && x <= posX + width * 0.396 && y <= posY + height * 0.5)
				isLeftClick = true;
			else if (x >= posX + width * 0.62 && y >= posY && x <= posX + width && y <= posY + height * 0.5)
				isMiddleClick = true;
			else if (x >= posX + width * 0.396 && y >= posY && x <= posX + width * 0.62 && y <= posY + height * 0.45)
				isLowClick = true;
			else if (x >= posX + width * 0.72 && y >= posY + height * 0.4 && x <= posX + width && y <= posY + height)
				isRightClick = true;
			else {
				// Outside every zone, a down touch off the body is rejected, a down touch on the
				// body keeps the previous state, and a move or up reaching here drops back to
				// state 2.
				if (!hitTest(x, y))
					return false;
				else
					state = 2;
			}

			if (isActionDown) {
				if (isLeftClick)
					state = 3;
				else if (isMiddleClick)
					state = 4;
				else if (isLowClick)
					state = 5;
				else if (isRightClick)
					state = 6;
				else
					state = previousState;
			}
		}

		if (isActionDown) {
			dragging = true;

			int scrollX = hostView.getScrollX();
			int scrollY = hostView.getScrollY();

			hostView.invalidate(posX + scrollX, posY + scrollY, posX + width + scrollX, posY + height + scrollY);

			downX = lastX = x;
			downY = lastY = y;

			// In state 2 the press is sent at once; in a button state it waits until the finger
			// moves or lifts.
			if (state == 2) {
				pointerListener.sendPointer(0, 0, x, y);
			}

			lastMoveTime = 0;
			return true;

		}

		if (action != MotionEvent.ACTION_UP) {
			if (action == MotionEvent.ACTION_MOVE) {
				if ((state != 2) && (lastMoveTime == 0)) {
					// Moves under 10 px on both axes are swallowed without updating lastX, so the
					// cursor catches up later. A down at (50,50) then a move to (55,58) is
					// ignored; a move to (62,58) sends the press at (50,50) and shifts posX by 12.
					if ((Math.abs(x - downX) < 10.0F) && (Math.abs(y - downY) < 10.0F)) {
						lastMoveTime = 0L;
						return true;
					}

					lastMoveTime = System.currentTimeMillis();
					pointerListener.sendPointer(mouseButton, 0, downX, downY);
				}
				// Deltas are truncated to int each event while lastX takes the exact position, so
				// fractional parts are dropped.
				posX += (int) (x - lastX);
				posY += (int) (y - lastY);

				pointerListener.sendPointer(mouseButton, 2, x, y);
			} else {
				// Any other action ends the drag without sending a release.
				dragging = false;
				return false;
			}

		} else {
			dragging = false;

			// Each up restarts an 850 ms countdown whose callback returns state 7 to 2.
			if (holdTimer == null) {
				holdTimer = new CountdownTimer(850, new ReleaseTimerCallback(this));
				holdTimer.start();
			}

			else {
				holdTimer.reset(850);
			}

			posX += (int) (x - lastX);
			posY += (int) (y - lastY);

			// A tap in a button state never sent its press, so press and release both go out at
			// the down point.
			if ((state != 2) && (lastMoveTime == 0)) {
				pointerListener.sendPointer(mouseButton, 0, downX, downY);
				pointerListener.sendPointer(mouseButton, 1, downX, downY);
			} else {
				pointerListener.sendPointer(mouseButton, 1, x, y);
			}
			state = 7;
		}

		int scrollX = hostView.getScrollX();
		int scrollY = hostView.getScrollY();

		// Both old and new rectangles are invalidated so the vacated area is repainted.
		hostView.invalidate(oldPosX + scrollX, oldPosY + scrollY, oldPosX + scrollX + width,
				oldPosY + scrollY + height);
		hostView.invalidate(posX + scrollX, posY + scrollY, posX + width + scrollX, posY + height + scrollY);

		lastX = x;
		lastY = y;
		return true;
	}

	public Rect getHitRect() {
		int scrollX = hostView.getScrollX();
		int scrollY = hostView.getScrollY();

		return new Rect(posX + scrollX, posY + scrollY, posX + scrollX + width, posY + scrollY + height);
	}

	/**
	 * Afterwards onTouchEvent returns false, and draw must not run because the bitmaps are
	 * recycled.
	 */
	public void recycle() {
		pointerListener = null;
		if ((holdTimer != null) && (holdTimer.isAlive()))
			holdTimer.interrupt();
		bitmapNormal.recycle();
		bitmapReleased.recycle();
		bitmapLeftButton.recycle();
		bitmapMiddleButton.recycle();
		bitmapLowButton.recycle();
		bitmapRightButton.recycle();
	}

}
