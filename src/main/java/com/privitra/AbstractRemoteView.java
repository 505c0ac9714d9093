/*
 * Renders a remote screen bitmap through a zoom matrix and draws a local cursor bitmap over it. It
 * turns touch, trackball, mouse, hover and key events into calls on protocol hooks such as
 * onKeyDownRemote, onPress, the three-int sendPointer and the drag and swipe hooks. In this class
 * those hooks do nothing or return 0, and subclasses supply the real behaviour and the abstract
 * callbacks. The pointer hot spot is kept in view pixels as offsetX/offsetY plus the cursor's
 * left/top, and toScreenX/toScreenY map it to remote coordinates before any hook receives it.
 * Content size is read on the first usable global layout, and work posted from other threads goes
 * through RemoteMessageHandler messages.
 */
package com.privitra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.privitra.common.util.ResourceIds;
import com.privitra.common.util.TouchClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public abstract class AbstractRemoteView extends View
		implements
			View.OnClickListener,
			ViewTreeObserver.OnGlobalLayoutListener,
			GestureListener,
			KeyInputListener,
			com.privitra.PointerSender {

	/**
	 * Key map cache shared by every instance. It is reloaded only when a key event comes from a
	 * device id other than cachedKeyboardId, or when nothing is cached yet.
	 */
	private static KeyCharacterMap cachedKeyMap;
	private static int cachedKeyboardId;
	/**
	 * Set from the keyboard type of the cached map. When true, modifier keys are forwarded like
	 * ordinary keys, and the modifier wrapping around mapped characters and the DPAD cursor-move
	 * mode are skipped.
	 */
	private static boolean isPcKeyboard;
	/**
	 * Replaced by a new DebugLog in each constructor call, so all instances log through the one
	 * created last.
	 */
	static protected DebugLog debugLog;

	/**
	 * Platform methods looked up by reflection in the static block. Each stays null when the SDK
	 * level is too low or the lookup fails, and every place that invokes one checks for null
	 * first.
	 */
	private static Method setLayerTypeMethod;
	private static Method getAxisValueMethod;
	private static Class inputDeviceClass;
	private static Method getDeviceMethod;
	private static Method getSourcesMethod;
	private static Method keyEventGetSourceMethod;
	private static Method motionEventGetSourceMethod;
	private static Method getButtonStateMethod;
	private static Method setSystemUiVisibilityMethod;
	private static Method getRealSizeMethod;

	private static final String TAG = "REMOTE";

	/**
	 * Button-state value that onTouchEvent compares against getButtonState, routing that button's
	 * press and release to the drag-start and drag-end hooks.
	 */
	private static final int MOUSE_RIGHT_BUTTON = 2;
	/**
	 * Pixels. In touchpad mode with useTouch set, a first move closer than this to the down point
	 * on both axes is swallowed, and the move decision waits for the next event.
	 */
	private static final int MIN_MOVE_DISTANCE = 10;
	/**
	 * Masked action values compared in onGenericMotionEvent: a hover move drags the cursor, and
	 * the other value is handed to handleScrollAxis.
	 */
	private static final int HOVER_MOVE = 7;
	private static final int HOVER_SCROLL = 8;
	/**
	 * On the first touchpad touch (lastTouchX still -1), the cursor hot spot is placed this many
	 * pixels up and to the left of the finger.
	 */
	private static final int CURSOR_MOVE_MARGIN = 50;
	/**
	 * Width in pixels of the border band where cursor motion toward the edge pans the picture. A
	 * touchpad touch starting within this distance of the left edge keeps the cursor still during
	 * later zoom gestures.
	 */
	private static final int MARGIN_EDGE = 24;
	/**
	 * Milliseconds. A DPAD-center or trackball press released sooner than this is a click; a
	 * longer one is a long press. For example, 250 ms gives a click and 600 ms a long press.
	 */
	private static final int LONG_KEY_DOWN_INTERVAL = 400;

	/**
	 * Top-left corner of the cursor bitmap in view pixels. The pointer hot spot is this plus
	 * cursor.left and cursor.top.
	 */
	private int offsetY;
	private int offsetX;
	private long lastScrollTime;
	private boolean touchStartedAtEdge;
	private int lastTouchY;
	private ZoomOverlay zoomPanel;
	private boolean flipped;
	private long keyDownTime;
	private TouchPointerDrawable dpadOverlay;
	private boolean numLockOn;
	/**
	 * Stored on ACTION_DOWN so that ACTION_UP, which may report a different button state, can
	 * still tell that the right-button drag must end.
	 */
	private int buttonState;
	private boolean shiftHeld;
	/**
	 * View size at the previous global layout. While both are zero, the one-time content setup in
	 * onGlobalLayout has not run yet.
	 */
	private int oldWidth;
	private int oldHeight;

	protected SessionListener callback;
	/**
	 * Remote desktop size in remote pixels. It clamps cursor motion in moveCursorBy and decides
	 * overflow in isOverflowing.
	 */
	protected int contentWidth;
	protected int contentHeight;
	/**
	 * True while the scaled content is larger than the view. It enables panning in zoomMatrix
	 * unless flipped is set.
	 */
	protected boolean scrolling;
	protected int lastEventX;
	protected int lastEventY;
	protected boolean altDown;
	protected boolean ctrlDown;
	protected boolean unicodeMode;
	/**
	 * Set when no content width was configured, so later width changes resize the content to the
	 * view and call onSurfaceSized.
	 */
	protected boolean fitToScreen;

	private int touchDownX;
	private int touchDownY;
	private long touchDownTime;
	/**
	 * Zero means no move has happened since the last down. handleTouchAction stores 1 as a plain
	 * flag, while touchpad mode stores a real timestamp.
	 */
	private long lastMoveTime;

	protected Bitmap bitmap = null;
	private boolean connected = false;
	private KeyCharacterMap.KeyData keyState = new KeyCharacterMap.KeyData();
	protected KeyMap keyTable = new KeyMap();
	/**
	 * Receives the messages posted by sendRectUpdate, postCursorMove, setupBitmap, sendTextMessage
	 * and sendKeyMessage, so those calls only queue work for this view.
	 */
	private RemoteMessageHandler viewHandler = new RemoteMessageHandler(this, (byte) 0);
	/**
	 * Touchpad state. True when the first move came within touchDelay of the down, which gives
	 * plain cursor motion with no button. False after a hold, which makes the move a
	 * press-drag-release sequence.
	 */
	private boolean moved = false;
	/**
	 * Counters for lone Alt and Shift releases on non-PC keyboards. They wrap from 3 back to 0,
	 * and onKeyUp sets them to 3 or 0 after ordinary keys.
	 */
	private int altCount = 0;
	private int shiftCount = 0;
	/**
	 * onTouchEnd acts only while this is true and more than 801 ms have passed since
	 * lastScrollTime, and then clears it.
	 */
	private volatile boolean pendingScroll = false;
	/**
	 * Value 1 makes DPAD keys and trackball motion move the cursor. It is read from
	 * trackball_mode_pref with a default of 2.
	 */
	private int trackballMode = 2;
	/**
	 * onDraw paints nothing until this is true. setConnected sets it to connected and bitmap
	 * non-null together.
	 */
	volatile boolean ready = false;
	/**
	 * -1 until the first touchpad event. That value triggers the initial cursor placement on
	 * touchpad down.
	 */
	private int lastTouchX = -1;
	private int marginSize = 0;
	/**
	 * Compared with 1.0 when a touchpad hold ends. At its initial -1.0, a long hold with no
	 * movement sends a drag start and a drag end.
	 */
	private double zoomRatio = -1.0;
	private boolean touchpadMode = false;
	private int touchDelay = 180;
	private int longPressDelay = 500;

	protected RemoteActivity remoteActivity;
	protected GestureMatrix zoomMatrix;
	protected Point screenSize;
	private boolean useTouch;
	private boolean clickSound;
	private boolean noCursor;
	/**
	 * A 30x30 frame with its hot spot at (10,10), set up in the constructor. setCursor(null) falls
	 * back to it.
	 */
	protected BitmapFrame defaultCursor;
	protected BitmapFrame cursor;

	static {
		// Each lookup runs only above its SDK level and swallows failures, leaving the matching
		// field null.
		try {
			if (Build.VERSION.SDK_INT > 10) {
				setLayerTypeMethod = android.view.View.class.getMethod("setLayerType",
						new Class[] { Integer.TYPE, android.graphics.Paint.class });
			}
		} catch (Exception localException) {
		}
		try {
			if (Build.VERSION.SDK_INT > 11) {
				getAxisValueMethod = android.view.MotionEvent.class.getMethod(
						"getAxisValue", new Class[] { Integer.TYPE });
			}
		} catch (Exception localException) {
		}
		if (Build.VERSION.SDK_INT > 8) {
			try {
				inputDeviceClass = Class.forName("android.view.InputDevice");
				getDeviceMethod = inputDeviceClass.getMethod("getDevice",new Class[] { Integer.TYPE });
				getSourcesMethod = inputDeviceClass.getMethod("getSources");
				keyEventGetSourceMethod = Class.forName("android.view.KeyEvent").getMethod("getSource");
				motionEventGetSourceMethod = Class.forName("android.view.MotionEvent").getMethod("getSource");
			} catch (Exception localException) {
			}
		}
		try {
			if (Build.VERSION.SDK_INT > 13) { 
				getButtonStateMethod = MotionEvent.class.getMethod("getButtonState");
			}
		} catch (Exception localException) {
		}
		if (Build.VERSION.SDK_INT > 18) {
			try {
				setSystemUiVisibilityMethod = android.view.View.class.getMethod("setSystemUiVisibility",
						new Class[] { Integer.TYPE });
			} catch (NoSuchMethodException e1) {
			}
			try {
				getRealSizeMethod = android.view.Display.class.getMethod("getRealSize",new Class[]{ Point.class });
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	public AbstractRemoteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The context is cast to RemoteActivity, so constructing this view from any other context
		// throws ClassCastException.
		remoteActivity = (RemoteActivity) context;
		zoomMatrix = new GestureMatrix(this);
		SharedPreferences localSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Calls setLayerType(1, null) on this view only when the reflected method exists and
		// disable_acceleration_pref is on.
		if (setLayerTypeMethod != null
				&& localSharedPreferences.getBoolean(
						"disable_acceleration_pref", false)
				&& Build.VERSION.SDK_INT > 10) {
			try {
				setLayerTypeMethod.invoke(this, new Object[] {
						Integer.valueOf(1), null });
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
		boolean isNoStatusBar = localSharedPreferences.getBoolean("statusbar_pref",false);
		Display display = remoteActivity.getWindowManager().getDefaultDisplay();
		Point pos = new Point();

		// screenSize stays null when getRealSize is unavailable or fails; onGlobalLayout then
		// fills it from the view size.
		if (getRealSizeMethod != null) {
			try {
				getRealSizeMethod.invoke(display, pos);
				this.screenSize = pos;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With statusbar_pref off, the system UI flags are applied here and again on each window
		// focus gain in onWindowFocusChanged.
		if ((!isNoStatusBar) && (setSystemUiVisibilityMethod != null)) {
			try {
				setSystemUiVisibilityMethod.invoke(this, new Object[] { Integer.valueOf(4098) });
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
		// Focus is needed so that hardware key events reach onKeyDown and onKeyUp.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setPadding(0, 0, 0, 0);
		setLongClickable(false);
		debugLog = new DebugLog();

		this.touchpadMode = localSharedPreferences
				.getBoolean("touchpad_pref", false);
		// parseIntSetting returns 0 and shows a toast for a non-numeric string, so a bad
		// preference gives 0 for that margin, delay or mode.
		this.marginSize = parseIntSetting(localSharedPreferences.getString(
				"margin_size_pref", "50"));
		// useTouch is the inverse of use_mouse, so it defaults to true.
		this.useTouch = (!localSharedPreferences.getBoolean("use_mouse", false));
		this.clickSound = localSharedPreferences.getBoolean("click_snd", false);
		// Hold feedback in the gesture matrix is on exactly when the click sound preference is on.
		this.zoomMatrix.setHoldEnabled(this.clickSound);
		this.touchDelay = parseIntSetting(localSharedPreferences.getString(
				"touch_delay_pref", "180"));
		this.longPressDelay = parseIntSetting(localSharedPreferences.getString(
				"long_press_delay", "500"));

		this.noCursor = localSharedPreferences.getBoolean("nocursor", false);
		this.trackballMode = parseIntSetting(localSharedPreferences.getString(
				"trackball_mode_pref", "2"));
		this.defaultCursor = new BitmapFrame();
		this.defaultCursor.width = 30;
		this.defaultCursor.height = 30;
		this.defaultCursor.left = 10;
		this.defaultCursor.top = 10;
		this.cursor = this.defaultCursor;
		// Registers onGlobalLayout, which reads the content size once the view has a real width.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well, so a missing setting shows
	 * "Invalid number:null" and yields 0.
	 */
	private int parseIntSetting(String paramString) {
		int i = 0;
		try {
			i = Integer.parseInt(paramString);
			return i;
		} catch (NumberFormatException localNumberFormatException) {
			remoteActivity.showToast("Invalid number:" + paramString);
		}
		return i;
	}

	/**
	 * The first call decodes six drawables and builds the overlay. The next call recycles it and
	 * clears it, and invalidating the old hit rect erases it from the screen.
	 */
	public final void toggleTouchPointer() {
		if (dpadOverlay == null) {
			Resources localResources = getResources();
			Bitmap moveBitmap = BitmapFactory.decodeResource(localResources,
					ResourceIds.getId(remoteActivity, "drawable",
							"pmove"));
			Bitmap stopBitmap = BitmapFactory.decodeResource(localResources,
					ResourceIds.getId(remoteActivity, "drawable",
							"pstop"));
			Bitmap leftBitmap = BitmapFactory.decodeResource(localResources,
					ResourceIds.getId(remoteActivity, "drawable",
							"pleft"));
			Bitmap rightBitmap = BitmapFactory
					.decodeResource(localResources, ResourceIds.getId(
							remoteActivity, "drawable", "pright"));
			Bitmap scrollBitmap = BitmapFactory
					.decodeResource(localResources, ResourceIds.getId(
							remoteActivity, "drawable", "pscroll"));
			Bitmap keyboardBitmap = BitmapFactory.decodeResource(localResources,
					ResourceIds.getId(remoteActivity, "drawable",
							"pkbd"));
			dpadOverlay = new TouchPointerDrawable(moveBitmap, stopBitmap,
					leftBitmap, rightBitmap, scrollBitmap, keyboardBitmap,
					this, this);
			// The overlay is centred using the current view size. For example, a 1080-wide view
			// and a 300-wide overlay give posX 390.
			dpadOverlay.setPosX((getWidth() - dpadOverlay.getWidth()) / 2);
			dpadOverlay.setPosY((getHeight() - dpadOverlay.getHeight()) / 2);
			invalidate(dpadOverlay.getHitRect());
		} else {
			Rect localRect = dpadOverlay.getHitRect();
			dpadOverlay.recycle();
			dpadOverlay = null;
			invalidate(localRect);
		}
	}

	public final boolean isMouseMode() {
		return useTouch;
	}

	public void setZoomView(View paramView) {
		SharedPreferences localSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		boolean show_zoom_pref = localSharedPreferences.getBoolean(
				"show_zoom_pref", true);
		boolean show_key_pref = localSharedPreferences.getBoolean(
				"show_key_pref", true);
		boolean show_kbd_pref = localSharedPreferences.getBoolean(
				"show_kbd_pref", true);
		Log.d("REMOTE", "show_zoom_pref:" + show_zoom_pref + " show_key_pref:"
				+ show_key_pref + " show_kbd_pref:" + show_kbd_pref);
		// The panel exists only if at least one of the three preferences is on (all default to
		// true). Otherwise zoomPanel stays null, and every later show() is skipped by null checks.
		if ((show_zoom_pref) || (show_key_pref) || (show_kbd_pref)) {
			zoomPanel = new ZoomOverlay(paramView);
			zoomPanel.setZoomControlsVisible(show_zoom_pref);
			zoomPanel.setShortkeysVisible(show_key_pref);
			zoomPanel.setKeyboardButtonVisible(show_kbd_pref);
			zoomPanel.setButtonListener(this);
		}
	}

	public void setProtocolCallback(SessionListener protocolCallback) {
		this.callback = protocolCallback;
	}

	public final void sendRectUpdate(int left, int top, int right, int bottom) {
		// The rectangle is mapped in place through the zoom matrix before it is posted, so the
		// handler receives view coordinates.
		RectF rect = new RectF(left, top, right, bottom);
		zoomMatrix.mapRect(rect);
		Message message = viewHandler.obtainMessage(0);
		message.obj = rect;
		viewHandler.sendMessage(message);
	}

	public final void postCursorMove(int x, int y) {
		Message message = viewHandler.obtainMessage(5);
		message.arg1 = x;
		message.arg2 = y;
		viewHandler.sendMessage(message);
	}

	public void setupBitmap(Bitmap newBitmap) {
		Message message = viewHandler.obtainMessage(4);
		message.obj = newBitmap;
		viewHandler.sendMessage(message);
	}

	public final void sendTextMessage(String text, boolean flag) {
		Message message = viewHandler.obtainMessage(1);
		message.obj = text;
		// The boolean travels as arg1, either 9999 or 0, because a Message carries only ints and
		// an object.
		message.arg1 = flag ? 9999 : 0;
		viewHandler.sendMessage(message);
	}

	public final void sendKeyMessage(int code, boolean flag) {
		Message message = viewHandler.obtainMessage(6);
		message.arg2 = code;
		message.arg1 = flag ? 9999 : 0;
		viewHandler.sendMessage(message);
	}

	public void onDisconnected() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before setConnected has seen both a connection and a bitmap.
		if ((!this.ready) || (this.bitmap == null)) {
			return;
		}
		// Drawing holds the bitmap's monitor, so code that locks the same bitmap cannot change it
		// mid-draw.
		synchronized (this.bitmap) {
			canvas.save();
			canvas.setMatrix(this.zoomMatrix);
			canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, null);
			canvas.restore();
		}
		// The cursor is drawn after restore, in plain view pixels, so zooming never scales it.
		if ((this.cursor != null) && (this.cursor.getBitmap() != null)
				&& (!this.noCursor)) {
			canvas.drawBitmap(this.cursor.getBitmap(), this.offsetX,
					this.offsetY, null);
		}
		if (dpadOverlay != null) {
			dpadOverlay.draw(canvas);
		}
	}

	public void zoomToFit() {
		// Each factor is the view size over the current scaled content size. For example, 1920
		// content at scale 2 in a 1280 view gives 3840 scaled and a factor of 1280/3840 ≈ 0.33.
		// Axes are scaled separately, so the aspect ratio can change.
		float scaledWidth = this.contentWidth * this.zoomMatrix.getScaleX();
		float scaledHeight = this.contentHeight * this.zoomMatrix.getScaleY();
		float scaleX = getWidth() / scaledWidth;
		float scaleY = getHeight() / scaledHeight;
		this.zoomMatrix.scaleAt(scaleX, scaleY);
		// Translation is reset to zero so the fitted content starts at the view's top-left corner.
		this.zoomMatrix.translateBy(-this.zoomMatrix.getTranslateX(), -this.zoomMatrix.getTranslateY());
		setScrolling(false);
	}

	public final void sendKeyPress(int scanCode) {
		// Sends down then up for one remote key with nothing in between.
		onKeyDownRemote(scanCode);
		onKeyUpRemote(scanCode);
	}

	private void sendKeyEvent(int scanCode, boolean down) {
		if (down) {
			onKeyDownRemote(scanCode);
		} else {
			onKeyUpRemote(scanCode);
		}
	}

	/**
	 * Converts a view x to a remote x through the zoom matrix, and returns 0 when no matrix
	 * exists.
	 */
	private final int toScreenX(int x) {
		return this.zoomMatrix == null ? 0 : this.zoomMatrix.toCellX(x);
	}

	private final int toScreenY(int y) {
		return this.zoomMatrix == null ? 0 : this.zoomMatrix.toCellY(y);
	}

	@Override
	public final void onLongPress(float x, float y) {
		if (!this.connected) {
			return;
		}
		x = toScreenX((int) x);
		y = toScreenY((int) y);
		onDragStartRemote((int) x, (int) y);
		onDragEndRemote((int) x, (int) y);
	}

	// input sources of the device that sent an event
	private static int getInputSources(int paramInt) {
		int i = 0;
		if ((getSourcesMethod == null) || (getDeviceMethod == null)) {
			return i;
		}
		try {
			Object localObject = getDeviceMethod.invoke(null,
					new Object[] { Integer.valueOf(paramInt) });
			if (localObject == null) {
				return i;
			}
			i = ((Integer) getSourcesMethod.invoke(localObject, new Object[0]))
					.intValue();
			return i;
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
			return 0;
		}
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		boolean bool = true;
		Log.d(TAG, "kkkkkkk Down:" + paramKeyEvent.toString());

		if (!this.connected) {
			return false;
		}

		// Returning false hands the key to the system instead of the remote side.
		if (paramInt == 82) { // KEYCODE_MENU
			return false;
		}

		int i = paramKeyEvent.getDeviceId();
		// Key code 112 from a device whose sources include every bit of 0x1002 is handed back to
		// the system.
		if (paramInt == 112 && (getInputSources(i) & 0x1002) == 0x1002) {
				return false; // touchscreen source
		}
		// For devices that are neither mouse nor keyboard, this returns false on down, and the
		// matching key-up shows the exit confirmation.
		if (paramInt == 4) { // KEYCODE_BACK
			int j = getInputSources(i);
			Log.i(TAG, "kdb src:" + j);
			if ((j & 0x2002) == 0x2002) { // mouse source
				onDragStartRemote(getCursorScreenX(), getCursorScreenY());
				return bool;
			} else if ((j & 0x101) == 0x101) { // keyboard source
				onKeyDownRemote(mapKeyToRemote(111)); // KEYCODE_ESCAPE
				return bool;
			} else {
				return false;
			}
		}
		
		// Refreshes isPcKeyboard for this device before both handleNavigationKey and the modifier
		// checks below read it.
		loadKeyCharacterMap(i);
		if (handleNavigationKey(paramInt, paramKeyEvent)) {
			return true;
		}
		// CALL and SEARCH are consumed on down and act on key-up. On SDK 11 and later, right shift
		// falls out of the switch into the general path.
		switch (paramInt) {
		case 5: // KEYCODE_CALL
			return bool;
		case 84: // KEYCODE_SEARCH
			return bool;
		case 60: // KEYCODE_SHIFT_RIGHT
			if (Build.VERSION.SDK_INT < 11) {
				onKeyDownRemote(mapKeyToRemote(61)); // KEYCODE_TAB
				return bool;
			}
		}
		// On non-PC keyboards a lone modifier sends nothing on down; its release only updates
		// altCount and shiftCount in onKeyUp.
		if ((KeyEvent.isModifierKey(paramInt)) && (!isPcKeyboard)) {
			return bool;
		}

		// A result of 0 means no direct mapping, which sends the key down the character-table
		// path. A negative result falls to the final return false.
		int k = mapKeyToRemote(paramInt);
		if (k == 0) {
			int l = paramKeyEvent.getUnicodeChar();
			// In Unicode mode the character is sent on down only; onKeyUp returns true for the
			// same case without sending it again.
			if ((l > 0) && (this.unicodeMode)) {
				sendUnicodeChar(l);
				return bool;
			}
			// Keys with no Unicode value fall back to their lowercase display label as the table
			// lookup key.
			if (l == 0) {
				l = Character.toLowerCase(paramKeyEvent.getDisplayLabel());
			}
			KeyMapping localKeyEntry = this.keyTable.getEntry(l);
			if (localKeyEntry != null && localKeyEntry.keyCode != 0) {
				// Only one modifier is pressed before the character. The entry's own flags win
				// over the event's Alt and Shift state, and flagAlt taps code 41 instead of
				// holding it.
				if (!isPcKeyboard) {
					if (localKeyEntry.flagShift) {
						onKeyDownRemote(mapKeyToRemote(59)); // KEYCODE_SHIFT_LEFT
					} else if (localKeyEntry.flagCtrl) {
						onKeyDownRemote(184);
					} else if (localKeyEntry.flagAlt) {
						onKeyDownRemote(41);
						onKeyUpRemote(41);
					} else if (paramKeyEvent.isAltPressed()) {
						onKeyDownRemote(mapKeyToRemote(57)); // KEYCODE_ALT_LEFT
					} else if (paramKeyEvent.isShiftPressed()) {
						if ((paramKeyEvent.getMetaState() & 128) != 0) { // right shift held
							// Right shift therefore stands in for Ctrl, while left shift sends
							// Shift.
							onKeyDownRemote(mapKeyToRemote(113)); // KEYCODE_CTRL_LEFT
						} else {
							onKeyDownRemote(mapKeyToRemote(59)); // KEYCODE_SHIFT_LEFT
						}
					}
				}
				onKeyDownRemote(mapCharToRemote(localKeyEntry.keyCode));
			} else {
				return false;
			}
		} else {
			// shiftHeld becomes true for either shift key and false for any other directly mapped
			// key.
			this.shiftHeld = (paramInt == 59) || (paramInt == 60);
			if (k > 0) {
				onKeyDownRemote(k);
				return bool;
			}
			return false;
		}
		return bool;
	}

	public final int getKeyCode(char Key){
		 // The character must have an entry in keyTable. A null entry makes this throw
		 // NullPointerException.
		 return keyTable.getEntry(Key).keyCode;
	}
	
	public final int getTrackballMode() {
		return this.trackballMode;
	}

	
	/**
	 * Runs for both key down and key up. It returns true for the four DPAD directions and center,
	 * which ends handling in the caller, and false for every other code.
	 */
	private boolean handleNavigationKey(int paramInt, KeyEvent paramKeyEvent) {
		// Move mode needs a non-PC keyboard and either Shift held or trackballMode 1.
		boolean bIsMoveEvent = !isPcKeyboard && (paramKeyEvent.isShiftPressed() || this.trackballMode == 1);
		boolean bIsDown = paramKeyEvent.getAction() == 0;

		switch (paramInt) {
		default:
			return false;

		case 19: // KEYCODE_DPAD_UP
			if (bIsMoveEvent) {
				// Both the down and the up event move the cursor, so one tap of a direction moves
				// it 3 + 3 = 6 pixels.
				moveCursorBy(0, -3);
			} else {
				sendKeyEvent(mapKeyToRemote(paramInt), bIsDown);
			}
			break;

		case 20: // KEYCODE_DPAD_DOWN
			if (bIsMoveEvent) {
				moveCursorBy(0, 3);
			} else {
				sendKeyEvent(mapKeyToRemote(paramInt), bIsDown);
			}
			break;

		case 21: // KEYCODE_DPAD_LEFT
			if (bIsMoveEvent) {
				moveCursorBy(-3, 0);
			} else {
				sendKeyEvent(mapKeyToRemote(paramInt), bIsDown);
			}
			break;

		case 22: // KEYCODE_DPAD_RIGHT
			if (bIsMoveEvent) {
				moveCursorBy(3, 0);
			} else {
				sendKeyEvent(mapKeyToRemote(paramInt), bIsDown);
			}
			break;

		case 23: // KEYCODE_DPAD_CENTER
			if (bIsMoveEvent) {
				// Auto-repeat events are ignored, so holding center does not restart the timer.
				if (paramKeyEvent.getRepeatCount() != 0) {
					break;
				}

				if (bIsDown) {
					this.keyDownTime = System.currentTimeMillis();
					break;
				}

				// The release time is measured against the down stamp. Under 400 ms, press and
				// release are sent at the cursor's remote position.
				if (System.currentTimeMillis() - this.keyDownTime < LONG_KEY_DOWN_INTERVAL) {
					onPress(getCursorScreenX(), getCursorScreenY());
					onRelease(getCursorScreenX(), getCursorScreenY());
					break;
				}

				// Passes view coordinates; onLongPress converts them itself.
				onLongPress(this.offsetX + this.cursor.left,
						this.offsetY + this.cursor.top);

			} else {
				sendKeyEvent(mapKeyToRemote(paramInt), bIsDown);
			}
			break;
		}

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent paramMotionEvent) {
		int i;
		// Bit 0x1 of the meta state or trackballMode 1 enables cursor mode. Otherwise returning
		// false leaves the event to the system.
		if (((paramMotionEvent.getMetaState() & 0x1) != 0)
				|| (this.trackballMode == 1)) {
			i = 1;
		} else {
			i = 0;
		}

		if (i == 0) {
			return false;
		}

		// Batched historical samples are replayed before the current one. Each value is multiplied
		// by the precision and then truncated, so precision 6 with x 0.5 moves 3 pixels, while a
		// scaled value under 1 moves nothing.
		int n = paramMotionEvent.getHistorySize();
		float f1 = paramMotionEvent.getXPrecision();
		float f2 = paramMotionEvent.getYPrecision();
		for (int i1 = 0; i1 < n; ++i1) {
			handleTrackball(paramMotionEvent,
					f1 * paramMotionEvent.getHistoricalX(i1),
					f2 * paramMotionEvent.getHistoricalY(i1));
		}
		handleTrackball(paramMotionEvent, f1 * paramMotionEvent.getX(), f2
				* paramMotionEvent.getY());
		return true;
	}

	/**
	 * DOWN stamps keyDownTime, MOVE moves the cursor by the scaled delta, and UP clicks or
	 * long-presses at the hot spot depending on the 400 ms threshold.
	 */
	private final void handleTrackball(MotionEvent paramMotionEvent, float fX,
			float fy) {
		int ix = (int) fX;
		int iy = (int) fy;
		switch (paramMotionEvent.getAction() & 0xFF) {
		case MotionEvent.ACTION_DOWN:
			this.keyDownTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			int tempX = toScreenX(this.offsetX + this.cursor.left);
			int tempY = toScreenY(this.offsetY + this.cursor.top);
			if (System.currentTimeMillis() - this.keyDownTime < LONG_KEY_DOWN_INTERVAL) {
				onPress(tempX, tempY);
				onRelease(tempX, tempY);
			} else {
				// Unlike the click branch, this passes view coordinates, because onLongPress
				// converts them itself.
				onLongPress(this.offsetX + this.cursor.left, this.offsetY
						+ this.cursor.top);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moveCursorBy(ix, iy);
			break;
		}
	}

	/**
	 * Falls back to the map for id -1 when loading the device's map returns null. Keyboard types 3
	 * and 4 set isPcKeyboard.
	 */
	private static final KeyCharacterMap loadKeyCharacterMap(int paramInt) {
		if (cachedKeyboardId != paramInt || cachedKeyMap == null) {
			cachedKeyMap = KeyCharacterMap.load(paramInt);
			cachedKeyboardId = paramInt;
			if (cachedKeyMap == null) {
				cachedKeyMap = KeyCharacterMap.load(-1);
			}
			int i = cachedKeyMap.getKeyboardType();
			Log.i(TAG, "Keyboard type:" + i);
			if((i == 4) || (i == 3))
				isPcKeyboard = true;
			else
				isPcKeyboard = false;
			if (isPcKeyboard) {
				Log.i(TAG, "PC Keyboard");
			}
		}
		return cachedKeyMap;
	}

	@Override
	public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent) {
		boolean i = true;
		Log.d(TAG, "kkkkkkk up:" + paramKeyEvent.toString());
		
		if (!this.connected) {
			return false;
		}

		if (paramInt == 82) { // KEYCODE_MENU
			return false;
		}
		int j = paramKeyEvent.getDeviceId();

		if (paramInt == 112 && 
				(getInputSources(j) & 0x1002) == 0x1002) {
				return false; // touchscreen source
		}
		// All three branches return true: a mouse ends the drag, a keyboard releases the mapped
		// escape, and any other device gets an exit dialog whose confirm button uses
		// FinishOnClickListener.
		if (paramInt == 4) { // KEYCODE_BACK
			int k = getInputSources(j);
			if ((k & 0x2002) == 0x2002) { // mouse source
				onDragEndRemote(getCursorScreenX(), getCursorScreenY());
			} else if ((k & 0x101) == 0x101) { // keyboard source
				onKeyUpRemote(mapKeyToRemote(111)); // KEYCODE_ESCAPE
			} else if (paramInt == 4) {
				new AlertDialog.Builder(remoteActivity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(ResourceIds.getId(remoteActivity, "string", "exit"))
					.setMessage(ResourceIds.getId(remoteActivity, "string", "exit"))
					.setPositiveButton(ResourceIds.getId(remoteActivity, "string", "confirm"), new FinishOnClickListener(this))
					.setNegativeButton(ResourceIds.getId(remoteActivity, "string", "cancel"), null).show();
			} else {
				return false;
			}
			return i;
		}

		loadKeyCharacterMap(j);
		if (handleNavigationKey(paramInt, paramKeyEvent)) {
			return i;
		}
		// Key-up carries the action for CALL (a long press at the cursor in view coordinates) and
		// SEARCH (opens the soft keyboard). Right shift below SDK 11 releases the mapped tab.
		switch (paramInt) {
		default:
			break;
		case 5: // KEYCODE_CALL
			onLongPress(offsetX + cursor.left, offsetY + cursor.top);
			return i;
		case 84: // KEYCODE_SEARCH
			remoteActivity.toggleSoftKeyboard(true);
			return i;
		case 60: // KEYCODE_SHIFT_RIGHT
			if (Build.VERSION.SDK_INT < 11) {
				onKeyUpRemote(mapKeyToRemote(61)); // KEYCODE_TAB
				return i;
			}
		}
		if ((!KeyEvent.isModifierKey(paramInt)) || (isPcKeyboard)) {
			int k = mapKeyToRemote(paramInt);
			if (k == 0) {
				int m = paramKeyEvent.getUnicodeChar();
				// The character was already sent on key down, so this only consumes the event.
				if ((m > 0) && (this.unicodeMode)) {
					return i;
				}
				if (m == 0) {
					m = Character
							.toLowerCase(paramKeyEvent.getDisplayLabel());
				}
				// An ordinary key with Alt held sets altCount to 3, so the next lone Alt release
				// increments it to 4, which exceeds 2 and wraps it to 0.
				if (paramKeyEvent.isAltPressed()){
					this.altCount = 3;
				}else{
					this.altCount = 0;
				}
				
				if (paramKeyEvent.isShiftPressed()){
					this.shiftCount = 3;
				}else{
					this.shiftCount = 0;
				}
				
				KeyMapping localKeyEntry = this.keyTable.getEntry(m);				
				if (localKeyEntry != null && localKeyEntry.keyCode != 0) {
					onKeyUpRemote(mapCharToRemote(localKeyEntry.keyCode));
					// Releases the single modifier that onKeyDown pressed, chosen by the same
					// priority. flagAlt needs no release because code 41 was already tapped on
					// down.
					if (!isPcKeyboard) {
						if (localKeyEntry.flagShift) {
							onKeyUpRemote(mapKeyToRemote(59)); // KEYCODE_SHIFT_LEFT
						} else if (localKeyEntry.flagCtrl) {
							onKeyUpRemote(184);
						} else if (!localKeyEntry.flagAlt) {
							if (paramKeyEvent.isAltPressed()) {
								onKeyUpRemote(mapKeyToRemote(57)); // KEYCODE_ALT_LEFT
							} else if (paramKeyEvent.isShiftPressed()) {
								if ((paramKeyEvent.getMetaState() & 128) != 0) { // right shift held
									onKeyUpRemote(mapKeyToRemote(113)); // KEYCODE_CTRL_LEFT
								} else {
									onKeyUpRemote(mapKeyToRemote(59)); // KEYCODE_SHIFT_LEFT
								}
							}
						}
					}
				} else {
					// Characters missing from the table are sent as Unicode on key-up, and the
					// handled result comes from the subclass.
					i = sendUnicodeChar(m);
				}
			}else{
				// shiftHeld is cleared only by a shift release, not by other keys going up.
				if ((paramInt == 59) || (paramInt == 60)) {
					this.shiftHeld = false;
				}
				if (k > 0) {
					onKeyUpRemote(k);
					return i;
				}
				return false;
			}
		} else {
			// Counts lone modifier releases on non-PC keyboards. Three left-shift releases give 1,
			// then 2, then 3, which exceeds 2 and resets to 0. Any Alt release resets the shift
			// count, and right shift resets both.
			if (paramKeyEvent.getAction() == 1) {
				switch (paramInt) {
				case 57:
				case 58:
					this.altCount++;
					this.shiftCount = 0;
					if (this.altCount > 2) {
						this.altCount = 0;
					}
					break;
				case 59:
					this.altCount = 0;
					this.shiftCount++;
					if (this.shiftCount > 2) {
						this.shiftCount = 0;
					}
					break;
				case 60:
					this.altCount = 0;
					this.shiftCount = 0;
					break;
				default:
					break;
				}
			}
			// The local lock flag flips on every release. When it disagrees with meta bit
			// 0x200000, the remote lock key is sent up then down.
			if (paramInt == 143) { // KEYCODE_NUM_LOCK
				this.numLockOn = (!this.numLockOn);
				if (this.numLockOn != ((paramKeyEvent.getMetaState() & 0x200000) != 0)) {
					onKeyUpRemote(mapKeyToRemote(143));
					onKeyDownRemote(mapKeyToRemote(143));
				}
			}
		}
		return i;
	}

	/**
	 * Takes the hot spot in view pixels and sends nothing remote. With hot spot (10,10), a touch
	 * at (200,300) gives offset (190,290). Both the old and the new 30x30 areas are invalidated.
	 */
	private void setCursorPosition(int x, int y) {
		if (this.cursor == null) {
			return;
		}
		int width = this.cursor.width;
		int height = this.cursor.height;
		int oldX = this.offsetX;
		int oldY = this.offsetY;
		this.offsetX = (x - this.cursor.left);
		this.offsetY = (y - this.cursor.top);
		invalidate(oldX, oldY, oldX + width, oldY + height);
		invalidate(this.offsetX, this.offsetY, width + this.offsetX, height
				+ this.offsetY);
	}

	/**
	 * Turns an absolute view position into a delta, so moveCursorBy's clamping, edge panning and
	 * pointer send all apply.
	 */
	private void dragCursorTo(int x, int y) {
		moveCursorBy(x - (this.offsetX + this.cursor.left),
				y - (this.offsetY + this.cursor.top));
	}

	public final void clickAt(int x, int y) {
		// Posts the delta from the current hot spot to x,y, not the absolute position.
		postCursorMove(x - (this.offsetX + this.cursor.left), y
				- (this.offsetY + this.cursor.top));
	}

	/**
	 * The main cursor motion path. It clamps against the content, pans near view edges, moves the
	 * offsets, and sends a button-0 pointer event with the new remote hot spot.
	 */
	public final void moveCursorBy(int paramInt1, int paramInt2) {
		if ((this.cursor == null) || (paramInt1 == 0 && paramInt2 == 0)) {
			return;
		}
		int i1 = this.offsetX + this.cursor.left;
		int i2 = this.offsetY + this.cursor.top;
		this.zoomMatrix.toCellX(i1);
		this.zoomMatrix.toCellY(i2);
		i1 += paramInt1;
		i2 += paramInt2;
		int remoteX = this.zoomMatrix.toCellX(i1);
		int remoteY = this.zoomMatrix.toCellY(i2);
		// An axis is zeroed only when its remote target lies outside the content in the direction
		// of motion. For example, with contentWidth 1920, a target of remoteX 1925 and dx +5 gives
		// dx 0, while moving back left is still allowed.
		if (((remoteX < 0) && (paramInt1 < 0))
				|| ((remoteX > this.contentWidth) && (paramInt1 > 0))) {
			paramInt1 = 0;
		}
		if (((remoteY < 0) && (paramInt2 < 0))
				|| ((remoteY > this.contentHeight) && (paramInt2 > 0))) {
			paramInt2 = 0;
		}
		if ((paramInt1 == 0) && (paramInt2 == 0)) {
			return;
		}

		// scroll the picture when the cursor reaches an edge of the view
		if (i1 < MARGIN_EDGE && paramInt1 < 0 || i1 > getWidth() - MARGIN_EDGE && paramInt1 > 0
				|| i2 < MARGIN_EDGE && paramInt2 < 0 || i2 > getHeight() - MARGIN_EDGE && paramInt2 > 0) {
			// The matrix moves by the negated delta, so the picture slides opposite to the cursor.
			// A cursor at x 20 moving -3 translates the picture by +3.
			this.zoomMatrix.translateBy(-paramInt1, -paramInt2);
		}

		int j = cursor.left;
		int k = cursor.top;
		// Each bound blocks only motion that leaves the view. For example, in a 1080-wide view
		// with left 10, the hot spot stops moving right past 1067, but it can still move left.
		if ((i1 >= 0 || paramInt1 >= 0) && (i1 <= getWidth() - j - 3 || paramInt1 <= 0)
				&& (i2 >= 0 || paramInt2 >= 0) && (i2 <= getHeight() - k - 3 || paramInt2 <= 0)) {
			int i = cursor.width;
			int i3 = cursor.height;
			int i4 = this.offsetX;
			int i5 = this.offsetY;
			this.offsetX += paramInt1;
			this.offsetY += paramInt2;
			sendPointer(toScreenX(j + this.offsetX), toScreenY(k + this.offsetY), 0);
			// With noCursor set the repaint is skipped, but the pointer event above is still sent.
			if (!this.noCursor) {
				invalidate(i4, i5, i4 + i, i5 + i3);
				invalidate(this.offsetX, this.offsetY, this.offsetX + i, this.offsetY + i3);
			}
		}
	}

	/**
	 * Reads axis 9 through reflection, and a negative value makes onSwipe's first argument true.
	 * Returns false when reflection is missing or fails, so the event is left unconsumed.
	 */
	private final boolean handleScrollAxis(MotionEvent e) {
		if (getAxisValueMethod == null) {
			return false;
		}
		try {
			onSwipe((((Float) getAxisValueMethod.invoke(e, new Object[]{Integer.valueOf(9)})).floatValue() < 0), 
					getCursorScreenX(), getCursorScreenY());
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Hover motion is handled even when not connected, and moves the cursor through
		// dragCursorTo.
		switch(event.getAction() & 0xFF){
		case HOVER_MOVE:
			dragCursorTo((int) event.getX(), (int) event.getY());
			return true;
		case HOVER_SCROLL:
			return handleScrollAxis(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dispatch order: TouchClassifier type 1 goes to direct touch handling, and type 2 maps
		// down and up to drag start and end. Other types fall through to the right-button check,
		// the connection check, the overlay, and finally the touchpad, mouse or zoom mode.
		int touchType = TouchClassifier.classify(event);
		int i;
		int i1;//action
		int j;//X
		int k;//Y
		int m;
		int i2;
		int iTouchX;
		int iTouchY;

		if (touchType == 0) {
			i = 0;
		} else {
			i1 = event.getAction() & 0xFF;
			j = (int) event.getX();
			k = (int) event.getY();
			if (touchType == 1) {
				handleTouchAction(i1, j, k);
				i = 1;
			} else if (touchType != 2) {
				i = 0;
			} else {
				switch (i1) {
				case MotionEvent.ACTION_DOWN:
					onDragStartRemote(toScreenX(j), toScreenY(k));
					break;
				case MotionEvent.ACTION_UP:
					onDragEndRemote(this.toScreenX(j), this.toScreenY(k));
					break;
				default:
					break;
				}
				i = 1;
			}
		}
		if (i != 0) {
			return true;
		}
		if (getButtonStateMethod != null) {
			try {
				m = (Integer) getButtonStateMethod.invoke(event);

				switch (event.getAction() & 0xFF) {
				case MotionEvent.ACTION_DOWN:
					this.buttonState = m;
					if (m == MOUSE_RIGHT_BUTTON) {
						onDragStartRemote(this.toScreenX((int) event.getX()),
								this.toScreenY((int) event.getY()));
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (this.buttonState == MOUSE_RIGHT_BUTTON) {
						this.buttonState = 0;
						onDragEndRemote(
								this.toScreenX((int) event.getX()),
								this.toScreenY((int) event.getY()));
						return true;
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(!this.connected)
			return false;
		if(this.dpadOverlay != null && this.dpadOverlay.onTouchEvent(event))
			return true;
		
		debugLog.log("@@@@@@@ scollScreen=" + this.scrolling + " useTouch="
				+ this.useTouch + " touchPad=" + this.touchpadMode);

		i2 = event.getAction() & 0xFF;
		iTouchX = (int) event.getX();
		iTouchY = (int) event.getY();

		// Without scrolling and in mouse mode, the finger position is itself the pointer.
		if ((!this.scrolling) && (!this.useTouch)) {
			return handleTouchAction(i2, iTouchX, iTouchY);
		}

		if (this.touchpadMode) {
			switch (i2) {
			case MotionEvent.ACTION_DOWN:
				this.touchDownTime = System.currentTimeMillis();
				this.lastMoveTime = 0L;
				this.moved = false;
				this.touchDownX = iTouchX;
				this.touchDownY = iTouchY;
				this.touchStartedAtEdge = (iTouchX < MARGIN_EDGE);
				debugLog.debug("** down starttime=" + this.touchDownTime + " x="
						+ iTouchX + " y=" + iTouchY);
				// Runs only on the first touchpad touch; after that the cursor moves only by
				// relative deltas.
				if (this.lastTouchX == -1) {
					setCursorPosition(iTouchX - CURSOR_MOVE_MARGIN, iTouchY - CURSOR_MOVE_MARGIN);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The first real move after a down decides the gesture. With touchDelay 180, a
				// move at 120 ms gives plain cursor motion and shows the panel. A finger held 300
				// ms and then moved sends a press at the cursor and drags with the button held.
				long MostTime = 0L;
				if (this.lastMoveTime == 0L) {
					this.lastMoveTime = System.currentTimeMillis();
					MostTime = this.lastMoveTime - this.touchDownTime;
					debugLog.debug("@@@@ duration = " + MostTime + " offX= "
							+ Math.abs(iTouchX - this.touchDownX) + " offY = "
							+ Math.abs(iTouchY - this.touchDownY));
					if (this.useTouch && Math.abs(iTouchX - this.touchDownX) < MIN_MOVE_DISTANCE
							&& Math.abs(iTouchY - this.touchDownY) < MIN_MOVE_DISTANCE) {
						// Resetting lastMoveTime makes the next move repeat the decision, so
						// jitter within 10 pixels neither clicks nor moves.
						this.lastMoveTime = 0L;
						return true;
					}
					debugLog.debug("*** duraiont=" + MostTime + " loca=" + this.moved);
					if(MostTime < this.touchDelay){
						this.moved = true;
						if(this.zoomPanel != null)
							this.zoomPanel.show();						
					}
					if(!this.moved){
						onPress(this.toScreenX(this.offsetX + this.cursor.left), this.toScreenY(this.offsetY + this.cursor.top));
					}					
				}

				debugLog.debug("*** local=" + this.moved + " move duration="
							+ MostTime + " x=" + iTouchX + " y=" + iTouchY);
				if (!this.moved) {
					// Moves by the delta from the previous event. The explicit sendPointer repeats
					// the hot spot even when moveCursorBy clamped the motion to nothing.
					moveCursorBy(iTouchX - this.lastTouchX,iTouchY - this.lastTouchY);
					sendPointer(this.toScreenX(this.offsetX + this.cursor.left),this.toScreenY(this.offsetY + this.cursor.top), 0);
				} else {
					moveCursorBy(iTouchX - this.lastTouchX,
							iTouchY - this.lastTouchY);
					this.touchDownX = iTouchX;
					this.touchDownY = iTouchY;
				}

				break;
			case MotionEvent.ACTION_UP:
				// A drag that began after a hold gets its release here. A tap with no move clicks
				// if shorter than longPressDelay; for example, 300 ms clicks and 700 ms sends drag
				// start and end when zoomRatio is below 1.0.
				if (!this.moved) {
					long lQuickEndTime = System.currentTimeMillis()- this.touchDownTime;
					debugLog.debug("******* duration" + lQuickEndTime + " endTime="+ this.lastMoveTime);
					if (this.lastMoveTime == 0L) {
						if (lQuickEndTime < this.longPressDelay) {
							onPress(this.toScreenX(this.offsetX
									+ this.cursor.left), this.toScreenY(this.offsetY
									+ this.cursor.top));
							onRelease(this.toScreenX(this.offsetX
									+ this.cursor.left), this.toScreenY(this.offsetY
									+ this.cursor.top));
						} else if (this.zoomRatio < 1.0){
							onDragStartRemote(this.toScreenX(this.offsetX + this.cursor.left),this.toScreenY(this.offsetY + this.cursor.top));
							onDragEndRemote(this.toScreenX(this.offsetX + this.cursor.left),this.toScreenY(this.offsetY + this.cursor.top));
						} 
						if (this.clickSound) {
							this.remoteActivity.playSoundEffect(AudioManager.FX_KEY_CLICK);
						}
					} else {
						onRelease(this.toScreenX(this.offsetX + this.cursor.left), this.toScreenY(this.offsetY + this.cursor.top));
					}
				}
				// Runs on every touchpad release, including cursor-only gestures.
				onTouchEnd();
				break;
			}
			// Stored on every touchpad event, so each move is relative to the previous one.
			this.lastTouchX = iTouchX;
			this.lastTouchY = iTouchY;
		} else {
			// In zoom/pan mode the matrix takes the gesture, and the cursor jumps to the finger
			// unless touchStartedAtEdge is set.
			zoomMatrix.onTouchEvent(event);
			if (!this.touchStartedAtEdge) {
				setCursorPosition(iTouchX, iTouchY);
			}
			this.lastTouchY = iTouchY;
		}

		return true;
	}

	/**
	 * The hot spot in remote coordinates, used as the target for clicks, drags and swipes.
	 */
	public final int getCursorScreenX() {
		return toScreenX(offsetX + cursor.left);
	}

	public final int getCursorScreenY() {
		return toScreenY(offsetY + cursor.top);
	}

	/**
	 * Handles absolute touch with the finger as the pointer. The first move sends a press and sets
	 * lastMoveTime to 1, and each move sends a button-0 pointer event. Always returns true.
	 */
	private boolean handleTouchAction(int action, int x, int y) {
		boolean SingleTouch = true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.touchDownTime = System.currentTimeMillis();
			this.lastMoveTime = 0L;
			break;
		case MotionEvent.ACTION_UP:
			// A tap held past longPressDelay sends only the long press: 700 ms against 500 skips
			// the press, release, sound and onTouchEnd, though the cursor still moves.
			if (lastMoveTime == 0) {
				long longPressTimeSpan = System.currentTimeMillis()
						- this.touchDownTime;
				if (longPressTimeSpan > this.longPressDelay) {
					onLongPress(x, y);
					break;
				}
			}
			// A short tap sends a press here and the release below; after a drag, only the release
			// is sent.
			if (this.lastMoveTime == 0L) {
				onPress(this.toScreenX(x), this.toScreenY(y));
				if (this.zoomPanel != null) {
					this.zoomPanel.show();
				}
			}
			onRelease(this.toScreenX(x), this.toScreenY(y));
			if (this.clickSound) {
				this.remoteActivity.playSoundEffect(AudioManager.FX_KEY_CLICK);
			}
			onTouchEnd();
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.lastMoveTime == 0L) {
				onPress(this.toScreenX(x), this.toScreenY(y));
				this.lastMoveTime = 1L;
			}
			sendPointer(this.toScreenX(x),this.toScreenY(y), 0);
			break;
		default:
			break;
		}
		// The cursor image follows the finger for every action, including unhandled ones.
		setCursorPosition(x, y);
		return SingleTouch;

	}

	/**
	 * Synchronized with no repeated work: each field is cleared after it is freed, so a second
	 * call skips it. Any Throwable, including one from onReleaseResources, is swallowed.
	 */
	public final synchronized void dispose() {
		try {
			if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
			if (this.zoomPanel != null) {
				this.zoomPanel.stopHideTimer();
				this.zoomPanel = null;
			}
			if (this.dpadOverlay != null) {
				this.dpadOverlay.recycle();
				this.dpadOverlay = null;
			}
			onReleaseResources();
			return;
		} catch (Throwable localThrowable) {
		}
	}

	public final void disconnect() {
		// Clearing connected first makes the input handlers refuse events while the subclass stops
		// and resources are released.
		this.connected = false;
		onStopRemote();
		dispose();
	}

	public void setDebugMode(boolean paramBoolean) {
	}

	public void setCursor(com.privitra.BitmapFrame paramCursorBounds) {
		// Passing null restores the default 30x30 frame with its hot spot at (10,10).
		if (paramCursorBounds == null) {
			paramCursorBounds = this.defaultCursor;
		}
		this.cursor = paramCursorBounds;
	}

	/**
	 * Returns null when external storage is not mounted. Otherwise returns the "remote" folder
	 * under it, creating it if absent.
	 */
	public static File getRemoteDirectory() {
		File externalStorageDirectory = getExternalStorage();
		if (externalStorageDirectory == null)
			return null;
		externalStorageDirectory = new File(externalStorageDirectory, "remote");
		if (!externalStorageDirectory.exists()) {
			externalStorageDirectory.mkdirs();
		}
		return externalStorageDirectory;
	}

	/**
	 * Writes the first unused name among remote1.jpg, remote2.jpg and so on as JPEG at quality 80,
	 * and returns its absolute path. If remote1 and remote2 exist, remote3.jpg is written. Returns
	 * null only when there is no bitmap.
	 */
	public final String saveScreenshot() throws IOException {
		if (this.bitmap == null) {
			return null;
		}

		int i = 1;
		File file = getRemoteDirectory();
		File localFile;
		do {
		localFile = new File(file, "remote" + i + ".jpg");
			// The counter advances before the existence check, so continue moves straight on to
			// the next candidate name.
			++i;
		if (localFile.exists()) {
			continue;
		}
		FileOutputStream localFileOutputStream = new FileOutputStream(
				localFile);
		try {
		this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
				localFileOutputStream);
		localFileOutputStream.flush();
		} finally {
		localFileOutputStream.close();
		}
		return localFile.getAbsolutePath();

		} while (true);
	}

	public static File getExternalStorage() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState()))
			return null;
		File externalStorage = Environment.getExternalStorageDirectory();
		return externalStorage;
	}

	@Override
	public final void onTap(int x, int y) {
		int dx = x - lastEventX;
		int dy = y - lastEventY;
		// Fires only when the tap lands 1 to 14 pixels right of and 1 to 19 pixels below the last
		// event, within 2000 ms of lastScrollTime. For example, last (100,200) and tap (110,210)
		// qualify.
		if ((dx > 0) && (dx < 15) && (dy > 0) && (dy < 20)
				&& System.currentTimeMillis() - lastScrollTime < 2000L)
			callback.toggleSoftKeyboard(false);
	}

	@Override
	public final void onTouchEnd() {
		// Acts once per pending flag, and only after more than 801 ms since lastScrollTime.
		if ((!this.pendingScroll)
				|| (System.currentTimeMillis() - this.lastScrollTime <= 801L)) {
			return;
		}
		this.callback.toggleSoftKeyboardIfEnabled();
		this.pendingScroll = false;
	}

	public void setTrackballMode(byte paramByte) {
		this.trackballMode = paramByte;
	}

	public final boolean isConnected() {
		return this.connected;
	}

	public void setConnected(boolean connectedFlag) {
		this.connected = connectedFlag;
		// ready needs both a connection and a bitmap. The handlers and onDraw check connected and
		// ready separately.
		this.ready = ((connectedFlag) && (this.bitmap != null));
		if (!connectedFlag) {
			return;
		}
		// The cursor bitmap's corner goes to the view centre, so a 1080x1920 view puts it at
		// (540,960) and the default hot spot at (550,970). The pointer event itself is sent at
		// remote (0,0).
		int w = (int) (getWidth() / 2);
		int h = (int) (getHeight() / 2);
		this.offsetX = w;
		this.offsetY = h;
		sendPointer(0, 0, 0);
	}

	/**
	 * Like setCursorPosition, but uses postInvalidate, so it can be called from a non-UI thread.
	 * It has no null check on cursor.
	 */
	public final void invalidateCursorAt(int x, int y) {
		int oldX = this.offsetX;
		int oldY = this.offsetY;
		this.offsetX = (x - this.cursor.left);
		this.offsetY = (y - this.cursor.top);
		postInvalidate(oldX, oldY, oldX + this.cursor.width, oldY + this.cursor.height);
		postInvalidate(this.offsetX, this.offsetY, this.offsetX + this.cursor.width, this.offsetY + this.cursor.height);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		boolean autoComleteFlag = PreferenceManager
				.getDefaultSharedPreferences(remoteActivity).getBoolean("ime_pref", false);
		Log.d("REMOTE", "%%% creating input connection, autocompletion:"+ autoComleteFlag);
		// ime_pref adds an input type for the soft keyboard; the IME options are set in every
		// case.
		if (autoComleteFlag) {
			outAttrs.inputType = 65537;
		}
		outAttrs.imeOptions = 301989888;
		return new RemoteInputConnection(this, this);
	}

	/**
	 * In Unicode mode, or when keyTable reports loaded, characters go straight to sendUnicodeChar.
	 * Otherwise a known character is typed with its modifier around one key press.
	 */
	public final boolean handleCharInput(char paramChar) {
		int i = 0;
		boolean bool = true;
		if (this.unicodeMode) {
			sendUnicodeChar(paramChar);
			return bool;
		}
		// This branch runs only while keyTable.loaded is false; with loaded true, every character
		// goes to sendUnicodeChar below.
		if (!this.keyTable.loaded) {
			KeyMapping localKeyEntry = this.keyTable.getEntry(paramChar);
			if (localKeyEntry != null) {
				// At most one modifier surrounds the key, with shift taking priority over ctrl and
				// ctrl over alt. For alt, the raw code 10000 is sent unmapped.
				if (localKeyEntry.flagShift) {
					onKeyDownRemote(mapKeyToRemote(59));
				} else if (localKeyEntry.flagCtrl) {
					onKeyDownRemote(mapKeyToRemote(58));
				} else if (localKeyEntry.flagAlt) {
					onKeyDownRemote(10000);
				}
				sendKeyPress(mapCharToRemote(localKeyEntry.keyCode));
				if (localKeyEntry.flagShift) {
					onKeyUpRemote(mapKeyToRemote(59));
				}
				if (localKeyEntry.flagShift) {
					onKeyUpRemote(mapKeyToRemote(59));
				} else if (localKeyEntry.flagCtrl) {
					onKeyUpRemote(mapKeyToRemote(58));
				} else if (localKeyEntry.flagAlt) {
					onKeyUpRemote(10000);
				}
				// Marks the character as typed so the Unicode fallback is skipped.
				i = 1;
			}
		}
		// Characters missing from the table also fall back to sendUnicodeChar.
		if (i == 0) {
			bool = sendUnicodeChar(paramChar);
		}
		return bool;
	}

	protected static String describeError(Throwable paramThrowable) {
		// A null or empty message falls back to toString, so new IOException() yields
		// "java.io.IOException".
		String str = paramThrowable.getMessage();
		if ((str == null) || (str.length() <= 0)) {
			str = paramThrowable.toString();
		}
		return str;
	}

	@Override
	public void onClick(View paramView) {
		float scaledWidth = this.contentWidth * this.zoomMatrix.getScaleX();
		float scaledHeight = this.contentHeight * this.zoomMatrix.getScaleY();
		// Button ids are resolved by name on each click and compared in turn. The shortcut-key and
		// keyboard buttons return early without showing the panel.
		int zoom1x = ResourceIds.getId(remoteActivity, "id", "zoom1x");
		int zoomIn = ResourceIds.getId(remoteActivity, "id", "zoomIn");
		int zoomOut = ResourceIds.getId(remoteActivity, "id", "zoomOut");
		int zoomFit = ResourceIds.getId(remoteActivity, "id", "zoomFit");
		int shortKeys = ResourceIds.getId(remoteActivity, "id", "shortkeys");
		int keyBoard = ResourceIds.getId(remoteActivity, "id", "btnkbd");
		
		if (paramView.getId() == zoom1x) {
			// Each factor is the reciprocal of the current scale, so scale 2 gives 0.5, restoring
			// 1:1 pixels. Translation is then reset, and scrolling is recomputed for the new size.
			float scaleX = this.contentWidth / scaledWidth;
			float scaleY = this.contentHeight / scaledHeight;
			this.zoomMatrix.scaleAt(scaleX, scaleY);
			this.zoomMatrix.translateBy(-this.zoomMatrix.getTranslateX(), -this.zoomMatrix.getTranslateY());
			setScrolling(isOverflowing());
		} else if (paramView.getId() == zoomIn){
			// Zoom in and zoom out scale by 10% per click.
			this.zoomMatrix.scaleBy(1.1F);
		} else if (paramView.getId() == zoomOut){
			this.zoomMatrix.scaleBy(0.9F);
		} else if (paramView.getId() == zoomFit){
			zoomToFit();
		} else if (paramView.getId() == shortKeys){
			remoteActivity.showDialog(3);
			return;
		} else if (paramView.getId() == keyBoard){
			remoteActivity.toggleSoftKeyboard(true);
			return;
		}
		// Shows the panel after zoom actions so the controls stay visible.
		if (this.zoomPanel != null) {
			this.zoomPanel.show();
		}
	}
	
	@Override
	protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
		// A new view size can change whether the content overflows, so scrolling is recomputed.
		setScrolling(isOverflowing());
	}

	@Override
	public final void onZoomed() {
		// Only turns scrolling on; zooming out never turns it off here.
		boolean bool = isOverflowing();
		if (!bool) {
			return;
		}
		setScrolling(bool);
	}

	/**
	 * True if either scaled axis exceeds the view. For example, 1920x1080 at scale 0.5 in a
	 * 1080x720 view gives 960x540, which is false.
	 */
	private boolean isOverflowing() {
		float scaledWidth = this.contentWidth * this.zoomMatrix.getScaleX();
		float scaledHeight = this.contentHeight * this.zoomMatrix.getScaleY();
		boolean bool = scaledWidth > getWidth();
		if ((bool) || (scaledHeight > getHeight())) {
			return true;
		}
		return false;
	}

	protected void setScrolling(boolean setScroll) {
		this.scrolling = setScroll;
		// Panning stays off while flipped, whatever the overflow.
		this.zoomMatrix.setPanEnabled(this.flipped ? false : this.scrolling);
		
		if (setScroll)
			return;
		// Turning scrolling off also clears the touchpad moved flag.
		this.moved = false;
	}

	@Override
	public final void sendPointer(int button, int action, float x,
			float y) {
		// Case 0 places the cursor just above the overlay, a quarter of its width from its left
		// edge, so dpadOverlay must be set. Cases 1 and 2 are press, move and release for button 0
		// and button 2. Case 3 scrolls, and case 4 with action 1 toggles the soft keyboard.
		switch (button) {
		case 0:
			dragCursorTo(this.dpadOverlay.getPosX()
					+ this.dpadOverlay.getWidth() / 4, this.dpadOverlay.getPosY()
					- this.cursor.height);
			// The three-int overload receives the new hot spot in remote coordinates with button
			// 0.
			sendPointer(toScreenX(this.offsetX + this.cursor.left),
					toScreenY(this.offsetY + this.cursor.top), 0);
			this.lastTouchX = (int) x;
			this.lastTouchY = (int) y;
			break;

		case 1:
			if (action == 0) {
				onPress(toScreenX(this.offsetX + this.cursor.left),
						toScreenY(this.offsetY + this.cursor.top));
			} else if (action == 2) {
				// The action-2 paths move by the delta from lastTouchX/Y, which every case except
				// a skipped swipe updates at the end.
				sendDragDelta(x, y, 0);
			} else {
				onRelease(toScreenX(this.offsetX + this.cursor.left),
						toScreenY(this.offsetY + this.cursor.top));
			}
			break;

		case 2: 
			if (action == 0) {
				onDragStartRemote(toScreenX(this.offsetX + this.cursor.left),
						toScreenY(this.offsetY + this.cursor.top));
			} else if (action == 2) {
				sendDragDelta(x, y, 2);
			} else {
				onDragEndRemote(toScreenX(this.offsetX + this.cursor.left),
						toScreenY(this.offsetY + this.cursor.top));
			}
			break;

		case 3: // vertical swipe
			// A move under 3 pixels returns early without updating lastTouchY, so small moves add
			// up. From lastTouchY 100, y 102 is ignored and y 104 sends onSwipe(true, 1, 1).
			if (Math.abs(this.lastTouchY - y) < 3.0F)
				return; 
			onSwipe(this.lastTouchY < y, 1, 1);
			break;

		case 4:
			if (action == 1)
				remoteActivity.toggleSoftKeyboard(true);
			break;

		default:
			break;
		}
		this.lastTouchX = (int) x;
		this.lastTouchY = (int) y;
	}

	@Override
	public final void onDrag(int x, int y) {
		// Passes the arguments unchanged to the three-int overload with button 0, with no toScreen
		// conversion.
		sendPointer(x, y, 0);
	}

	/**
	 * Moves the cursor by the delta from the last touch, then sends the given button at the new
	 * remote hot spot. From (100,100) to (110,95), this calls moveCursorBy(10, -5).
	 */
	private void sendDragDelta(float fX, float fY, int button) {
		int ix = (int) fX;
		int iy = (int) fY;
		moveCursorBy(ix - this.lastTouchX, iy - this.lastTouchY);
		sendPointer(toScreenX(this.offsetX + this.cursor.left),
				toScreenY(this.offsetY + this.cursor.top), button);
		this.lastTouchX = ix;
		this.lastTouchY = iy;
	}

	public final void toggleFlip() {
		this.flipped = !this.flipped;
		// Flipping disables panning; unflipping restores it from the current scrolling value.
		this.zoomMatrix.setPanEnabled(this.flipped ? false : this.scrolling);
	}

	public final boolean isFlipped() {
		return this.flipped;
	}

	@Override
	public final void onHoldStart() {
		this.remoteActivity.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	@Override
	public final void onGestureFinished() {
		// Shows the panel again after each gesture so the zoom controls reappear.
		if (this.zoomPanel != null)
			this.zoomPanel.show();
	}

	@Override
	public final void sendKey(String keyName) {
		this.remoteActivity.pressKey(keyName);
	}

	@Override
	public void setCtrlDown(boolean paramBoolean) {
		this.ctrlDown = paramBoolean;
	}

	@Override
	public void setAltDown(boolean paramBoolean) {
		this.altDown = paramBoolean;
	}
	
	@Override
	public void onGlobalLayout() {
		int i;
		int j;
		j = getWidth();
		i = getHeight();
		debugLog.log("======== w" + getWidth() + " h=" + getHeight() + " w="
				+ j + " h=" + i + " oldW=" + this.oldWidth + " oldH="
				+ this.oldHeight);
		// A non-positive width takes this branch and stores 0 as oldWidth, so the setup waits for
		// the next layout pass.
		if ((this.oldWidth != 0 && this.oldHeight != 0) || j <= 0) {
			if (this.fitToScreen && (this.oldWidth != j)) {
				this.contentWidth = j;
				this.contentHeight = i;
				onSurfaceSized(j, i);
			}
		} else {
			// When the view width matches one real screen dimension, the height becomes the other
			// one, so a default content size covers the full screen. With a real size of
			// 1080x2340, width 1080 gives height 2340.
			if (this.screenSize != null) {
				if (j == this.screenSize.x) {
					i = this.screenSize.y;
				} else if (j == this.screenSize.y) {
					i = this.screenSize.x;
				}
			}
			// The launching intent must carry extras. An id of -999, the default, means the size
			// comes from width and height strings; otherwise it comes from the saved server row.
			Bundle extras = this.remoteActivity.getIntent().getExtras();
			long id = extras.getLong("id", -999L);
			if (id == -999L) {
				this.contentWidth = parseIntSetting(extras.getString("width"));
				this.contentHeight = parseIntSetting(extras.getString("height"));
			} else {					
				ServerDatabase db = ServerDatabase.getInstance(this.remoteActivity.getApplicationContext());
				db.open();
				Cursor cusor = db.queryServerById(id);
				this.contentWidth = parseIntSetting(ServerDatabase.getWidth(cusor));
				this.contentHeight = parseIntSetting(ServerDatabase.getHeight(cusor));
				// The row cursor is closed once width and height have been read.
				cusor.close();
			}
			if (this.screenSize == null) {
				this.screenSize = new Point();
				this.screenSize.x = getWidth();
				this.screenSize.y = getHeight();
			}
			// A zero width means fit to screen: the content follows the view width and the margin
			// drops to 0. A zero height only takes the view height, without setting fitToScreen.
			if (this.contentWidth == 0) {
				this.fitToScreen = true;
				this.contentWidth = j;
				this.marginSize = 0;
			}

			if (this.contentHeight == 0) {
				this.contentHeight = i;
				this.marginSize = 0;
			}
			// Runs after the content size is set, before the scale and zoom preferences are
			// applied.
			onLayoutReady();
			SharedPreferences localSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			if (localSharedPreferences.getBoolean("scale_pref", false)) {
				zoomToFit();
			}
			if (localSharedPreferences.getBoolean("nozoom_pref", false)) {
				zoomMatrix.disableZoom();
				if (zoomPanel != null) {
					zoomPanel.setZoomControlsVisible(false);
				}
			}
		}
		// Stored on every pass, so any later pass with a non-zero size takes the first branch.
		this.oldWidth = j;
		this.oldHeight = i;
		setScrolling(isOverflowing());
	}

	@Override
	public void onGestureEnd(int paramInt) {
	}

	/**
	 * Protocol hooks; in this class each one does nothing, and subclasses replace them with real
	 * remote actions.
	 */
	public void onKeyDownRemote(int paramInt) {
	}

	public void onKeyUpRemote(int paramInt) {
	}

	/**
	 * Returning 0 here sends every key down the character-table path in onKeyDown and onKeyUp. A
	 * positive value is sent directly, and a negative one leaves the key unhandled.
	 */
	public int mapKeyToRemote(int localKeyEvent) {
		return 0;
	}

	public int mapCharToRemote(int localKeyEvent) {
		return 0;
	}

	@Override
	public void onPress(int paramInt1, int paramInt2) {
	}

	@Override
	public void onRelease(int paramInt1, int paramInt2) {
	}

	/**
	 * Most callers pass remote coordinates from toScreenX/toScreenY. onDrag passes its arguments
	 * unconverted.
	 */
	public void sendPointer(int x, int y, int button) {
	}

	public void onDragStartRemote(int paramInt1, int paramInt2) {
	}

	public void onDragEndRemote(int paramInt1, int paramInt2) {
	}

	@Override
	public void onSwipe(boolean paramBoolean, int paramInt1, int paramInt2) {
	}

	@Override
	public void onWindowFocusChanged(boolean paramBoolean) {
		super.onWindowFocusChanged(paramBoolean);
		// Reapplies the same system UI flags as the constructor on each focus gain, under the same
		// statusbar_pref rule.
		if ((paramBoolean) && (setSystemUiVisibilityMethod != null)
				&& !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("statusbar_pref", false)) {
			try {
				setSystemUiVisibilityMethod.invoke(this, new Object[] { Integer.valueOf(4098) });
				return;
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
	}

	/**
	 * Called once, from the first usable global layout, after contentWidth and contentHeight are
	 * known.
	 */
	protected abstract void onLayoutReady();

	/**
	 * The return value becomes the handled result in handleCharInput and onKeyUp.
	 */
	protected abstract boolean sendUnicodeChar(int unicodeChar);

	/**
	 * Called only for fit-to-screen content when a later layout changes the view width, with the
	 * new view size.
	 */
	public abstract void onSurfaceSized(int paramInt1, int paramInt2);

	/**
	 * The last step of dispose, after the bitmap and overlays are freed. Any exception it throws
	 * is swallowed there.
	 */
	protected abstract void onReleaseResources();

	/**
	 * Called by disconnect after connected is cleared and before dispose.
	 */
	protected abstract void onStopRemote();

}
