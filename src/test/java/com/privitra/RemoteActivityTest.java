/*
 * Runs RemoteActivity against a live xrdp server and checks drawing, menus, touch and key input,
 * zoom, connection errors, saved servers and settings. start builds the activity from the extras
 * ServersList passes, using the colour, options and keyboard fields, which a test may change
 * first. connected then waits until the progress dialog is gone and the bitmap shows more than two
 * colours. Input is checked through changes, which compares bitmap snapshots taken before and
 * after, or through the Sent shadow, which records what reaches RdpConnection. waitFor drives the
 * main looper and is also used by other test classes.
 */
package com.privitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyCharacterMap;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import rdp.client.protocol.RdpConnection;

/**
 * The session screen started the way ServersList starts it (a server's extras), against the xrdp
 * that .ci/servers runs (rdp.host, rdp.tls.port). Each test leaves PNGs of what the screen shows in
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
public class RemoteActivityTest {
	/**
	 * Addresses and ports come from system properties, so CI can point the tests at its servers;
	 * the defaults are local ones.
	 */
	static final String HOST = System.getProperty("rdp.host", "127.0.0.1");
	static final String PORT = System.getProperty("rdp.tls.port", "33891");
	static final String RDP_PORT = System.getProperty("rdp.rdp.port", "33892"); // standard RDP security
	ActivityController<RemoteActivity> controller;
	RemoteActivity activity;
	RdpView view;
	/**
	 * Defaults for start's extras; tests that loop over settings change them before each start.
	 */
	int colour = 16, options = 0, keyboard = 1033;

	/**
	 * keys carries the shortcut list; one test passes "SHIFT+B" and then picks it from dialog 3.
	 */
	void start(String host, String port, String keys) {
		Intent intent = new Intent().setClassName("com.privitra", "com.privitra.RemoteActivity").putExtra("server", host)
				.putExtra("port", port).putExtra("width", "800").putExtra("height", "600").putExtra("options", options)
				.putExtra("keyboard", keyboard).putExtra("color", colour).putExtra("keys", keys);
		controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
		activity = controller.get();
		// Cast to RdpView because the tests read its bitmap, zoom matrix and modifier fields.
		view = (RdpView) activity.remoteView;
	}

	@After
	public void close() {
		// Null when a looping test has closed its last session itself and cleared the field, so
		// the activity is not destroyed twice.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Idles the main looper before each check so that posted UI work runs while the session's
	 * threads make progress; checks every 50 ms and fails after 20 seconds, naming what it waited
	 * for.
	 */
	static void waitFor(String what, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 20000; ; SystemClock.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	void connected() {
		// The progress dialog must exist and be the one registered as dialog 1.
		assertTrue(activity.progressDialog != null && shadowOf(activity).getDialogById(1) == activity.progressDialog);
		waitFor("session", () -> view.isConnected() && !activity.progressDialog.isShowing() && view.eventQueue != null);
		// More than two distinct colours rules out a blank or flat bitmap, so the server has
		// drawn; each call to snap makes a fresh copy.
		waitFor("remote screen", () -> snap().length > 0 && Arrays.stream(snap()).distinct().count() > 2);
	}

	int[] snap() {
		Bitmap b = view.bitmap;
		int[] px = new int[b.getWidth() * b.getHeight()];
		// Holds the bitmap's monitor during the copy, so the copy cannot interleave with code that
		// draws while holding the same lock.
		synchronized (b) {
			b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		}
		return px;
	}

	/**
	 * Passes when any pixel differs from the earlier snapshot; it cannot tell which input caused
	 * the change, so each caller runs a single action.
	 */
	void changes(String what, Runnable input) {
		int[] before = snap();
		input.run();
		waitFor(what, () -> !Arrays.equals(before, snap()));
	}

	void png(String name) throws Exception {
		png(name, activity.getWindow().getDecorView());
	}

	/**
	 * Idles the looper so that pending layout finishes, draws the view tree into an ARGB_8888
	 * bitmap of its size, and writes target/screens/<name>.png, creating the folder if needed.
	 */
	public static void png(String name, View root) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Asserts that the activity handles the item, then idles so the dialogs and view changes it
	 * posts are in place before the caller checks them.
	 */
	MenuItem select(RoboMenu menu, int id) {
		MenuItem item = menu.findItem(id);
		assertTrue(activity.onOptionsItemSelected(item));
		shadowOf(Looper.getMainLooper()).idle();
		return item;
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down time equals event time, so each call is a fresh single-finger event at screen
		// coordinates.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void key(int action, int code) {
		activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/** xrdp's login screen, drawn by RdpCanvas from the server's orders: its teal desktop and grey dialog (xrdp.ini). */
	@Test
	public void loginScreenIsDrawnAt16And32Bits() throws Exception {
		// Each depth gets its own session: start, check, close. The field is nulled after the loop
		// so @After does not destroy the last session a second time.
		for (int depth : new int[] { 16, 32 }) {
			colour = depth;
			start(HOST, PORT, null);
			connected();
			png("login-" + depth);
			// Each entry is x, y and an expected RGB; the channels are compared from blue upward,
			// for example 0xb5, 0x9c, 0x00 for 0x009cb5, each within 8.
			for (int[] at : new int[][] { { 5, 5, 0x009cb5 }, { 795, 595, 0x009cb5 }, { 240, 490, 0xdedede } })
				for (int s = 0; s < 24; s += 8)
					assertEquals(depth + " bpp at " + at[0] + "," + at[1], at[2] >> s & 0xFF, view.bitmap.getPixel(at[0], at[1]) >> s & 0xFF, 8);
			close();
		}
		controller = null;
	}

	/** Light mode (0x80, bitmap cache rev. 1) draws xrdp's login logo from cached bitmaps as the default mode does. */
	@Test
	public void lightModeDrawsTheLoginLogo() throws Exception {
		int[][] logo = new int[2][240 * 140];
		for (int i = 0; i < 2; i++) {
			// The first pass uses 0x200 and the second 0x200 | 0x80, so the light-mode bit is the
			// only difference.
			options = 0x200 | i * 0x80;
			start(HOST, PORT, null);
			connected();
			waitFor("logo's last pixel", () -> view.bitmap.getPixel(519, 274) == 0xFFFFFFFF);
			// Copies the 240 by 140 block at 280,135, which ends at 280+239 = 519 and 135+139 =
			// 274, the pixel the wait above looked for.
			view.bitmap.getPixels(logo[i], 0, 240, 280, 135, 240, 140);
			close();
		}
		controller = null;
		assertTrue("logo with 0x80 as without", Arrays.equals(logo[0], logo[1]));
	}

	@Test
	public void sessionOpensAndMenuItemsDoTheirJobs() throws Exception {
		// Mounted storage lets menu item 18 save its screenshot as remote/remote1.jpg.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(HOST, PORT, null);
		png("dialog-connecting", activity.progressDialog.getWindow().getDecorView());
		connected();
		png("session");
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);

		// Item 102 turns the D-pad overlay on, and selecting it again removes it.
		select(menu, 102);
		assertNotNull(ReflectionHelpers.getField(view, "dpadOverlay"));
		png("session-mouse");
		select(menu, 102);
		assertNull(ReflectionHelpers.getField(view, "dpadOverlay"));

		select(menu, 20);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pckeyLayout).getVisibility());
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

		// Selected twice: after the second step the trackball mode is 1 and the item's title names
		// the scroll mode.
		select(menu, 21);
		MenuItem trackball = select(menu, 21);
		assertEquals(1, view.getTrackballMode());
		assertEquals(activity.getString(R.string.menu_scroll_mouse), trackball.getTitle().toString());

		select(menu, 101);
		png("dialog-shortcuts", ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertEquals(activity.keyList.length, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Item 103 flips the view, and its title changes to the unlock text.
		assertEquals(activity.getString(R.string.unlockscr), select(menu, 103).getTitle().toString());
		assertTrue(view.isFlipped());

		select(menu, 16);
		// Item 16 fits the 800-pixel remote width to the view, so the scale is the view's width
		// divided by 800.
		assertEquals(view.getWidth() / 800f, view.zoomMatrix.getScaleX(), 0.01);

		select(menu, 18);
		File shot = new File(Environment.getExternalStorageDirectory(), "remote/remote1.jpg");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(shot.getAbsolutePath()));
		byte[] jpeg = Files.readAllBytes(shot.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(800, saved.getWidth());
		int[] remote = snap();
		// Compares the blue and green bytes of one pixel in the JPEG and in the live bitmap,
		// allowing a combined difference below 40 for JPEG loss.
		int x = 400, y = 300, a = saved.getPixel(x, y), b = remote[y * 800 + x];
		assertTrue(Math.abs((a & 0xff) - (b & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) < 40);

		select(menu, 19);
		png("dialog-help", ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertEquals(activity.getString(R.string.key_map_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Item 25 ends the session and finishes the activity.
		select(menu, 25);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchKeysShortcutsAndToolbarReachTheServer() throws Exception {
		// "SHIFT+B" becomes the first entry of shortcut dialog 3, which is clicked below.
		start(HOST, PORT, "SHIFT+B");
		connected();
		changes("hardware key", () -> { // into the user name field
			key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
			key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
		});
		changes("shortcut", () -> {
			activity.showDialog(3);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		});
		changes("tap", () -> { // into the password field
			touch(MotionEvent.ACTION_DOWN, 440, 366);
			touch(MotionEvent.ACTION_UP, 440, 366);
		});
		changes("drag", () -> { // the login window by its title bar
			touch(MotionEvent.ACTION_DOWN, 400, 95);
			SystemClock.sleep(250);
			touch(MotionEvent.ACTION_MOVE, 350, 80);
			touch(MotionEvent.ACTION_MOVE, 300, 60);
			touch(MotionEvent.ACTION_UP, 300, 60);
		});
		png("session-input");

		ImageView ctrl = activity.findViewById(R.id.pcCtrl), alt = activity.findViewById(R.id.pcAlt);
		// One click each latches Ctrl and Alt and swaps their icons; a second click on Ctrl
		// releases it and restores its icon.
		ctrl.performClick();
		alt.performClick();
		assertTrue(view.ctrlDown && view.altDown);
		assertEquals(R.drawable.ctrled, shadowOf(ctrl.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.alted, shadowOf(alt.getDrawable()).getCreatedFromResId());
		ctrl.performClick();
		assertFalse(view.ctrlDown);
		assertEquals(R.drawable.ctrl, shadowOf(ctrl.getDrawable()).getCreatedFromResId());
	}

	/**
	 * With swapped buttons (option 0x1000) and a Unicode layout (99999): a tap presses the right button, a held touch
	 * (long press) the left one, a key goes out as its character, a two-finger upward swipe as a wheel turn down; zoomed
	 * in, the D-pad centre with shift on a keyboard that is no PC keyboard clicks at the cursor's remote position.
	 */
	@Test
	@Config(instrumentedPackages = "rdp.client.protocol", shadows = { Sent.class, NumericKeyboard.class })
	public void gesturesSwappedButtonsAndUnicodeKeysReachTheServer() throws Exception {
		// 0x1000 swaps the buttons and 99999 picks the Unicode layout, as the method comment
		// gives.
		options = 0x1000;
		keyboard = 99999;
		start(HOST, PORT, null);
		connected();
		// Cleared after connecting, so only the gestures below are counted.
		Sent.input.clear();
		touch(MotionEvent.ACTION_DOWN, 300, 200);
		touch(MotionEvent.ACTION_UP, 300, 200);
		touch(MotionEvent.ACTION_DOWN, 300, 200);
		Thread.sleep(600); // GestureMatrix times the hold by the wall clock
		touch(MotionEvent.ACTION_UP, 300, 200);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		// The second finger goes down as pointer index 1, then both move from y 300 to 250, the
		// upward two-finger swipe of the method comment.
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300);
		touch2(MotionEvent.ACTION_MOVE, 250);
		touch(MotionEvent.ACTION_UP, 300, 250);
		waitFor("input", () -> Sent.input.size() >= 6);
		// Two flags per press, down then up, first for the tap and then for the hold, followed by
		// the negated 'a' and one wheel flag; Sent leaves out moves.
		assertEquals(Arrays.asList(0xa000, 0x2000, 0x9000, 0x1000, -'a', 0x8380), Sent.input);
		// Zooms in first, so the click goes through the zoomed view; Sent.at must then equal the
		// view's cursor position.
		activity.findViewById(R.id.zoomIn).performClick();
		Sent.input.clear();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_CENTER, 0, KeyEvent.META_SHIFT_ON, 1, 0));
		waitFor("click", () -> Sent.input.size() >= 2);
		assertEquals(Arrays.asList(0xa000, 0x2000), Sent.input);
		assertArrayEquals(new int[] { view.getCursorScreenX(), view.getCursorScreenY() }, Sent.at);
	}

	/** A phone's 12-key pad, no PC keyboard: with shift the D-pad moves the session's cursor. */
	@Implements(KeyCharacterMap.class)
	public static class NumericKeyboard extends ShadowKeyCharacterMap {
		/**
		 * While this shadow is active, every key character map reports a numeric keyboard, so the
		 * activity finds no PC keyboard.
		 */
		@Implementation
		protected static int nativeGetKeyboardType(long ptr) {
			return KeyCharacterMap.NUMERIC;
		}
	}

	/**
	 * Pointer 0 at x 300 and pointer 1 at x 360, both at the same y, from a touchscreen source.
	 */
	void touch2(int action, int y) { // two fingers 60 px apart
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			c[i].x = 300 + 60 * i;
			c[i].y = y;
		}
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** Records the pointer flags (moves left out) and, negated, the characters the session hands RdpConnection. */
	@Implements(RdpConnection.class)
	public static class Sent {
		/**
		 * Static and synchronized, because the shadow instance adds to the list while the test
		 * thread polls it.
		 */
		static final List<Integer> input = Collections.synchronizedList(new ArrayList<>());
		static volatile int[] at; // where the last of them went
		@RealObject
		RdpConnection real;

		@Implementation
		protected void sendInput(int type, int flags, int x, int y) {
			// Flags of 0x800 are the moves the class comment leaves out, so only presses, releases
			// and wheel turns are recorded.
			if (flags != 0x800) {
				at = new int[] { x, y };
				input.add(flags);
			}
			// Calls the real method as well, so the server still receives the input.
			reflector(Call.class, real).sendInput(type, flags, x, y);
		}

		@Implementation
		protected void sendUnicode(int unicode) {
			// Negated so characters and pointer flags can share one list.
			input.add(-unicode);
			reflector(Call.class, real).sendUnicode(unicode);
		}

		@ForType(RdpConnection.class)
		interface Call {
			@Direct
			void sendInput(int type, int flags, int x, int y);

			@Direct
			void sendUnicode(int unicode);
		}
	}

	@Test
	public void zoomPanelChangesTheScaleAndBackAsksBeforeClosing() throws Exception {
		start(HOST, PORT, null);
		connected();
		activity.findViewById(R.id.zoomIn).performClick();
		assertEquals(1.1f, view.zoomMatrix.getScaleX(), 0.001);
		png("session-zoom");
		activity.findViewById(R.id.zoomFit).performClick();
		assertEquals(view.getWidth() / 800f, view.zoomMatrix.getScaleX(), 0.01);
		activity.findViewById(R.id.zoom1x).performClick();
		assertEquals(1f, view.zoomMatrix.getScaleX(), 0.001);

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit), shadowOf(exit).getMessage().toString());
		png("dialog-exit", exit.getWindow().getDecorView());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unknownHostAndRefusedPortShowTheirMessages() throws Exception {
		// Names under .invalid never resolve, so the activity must finish and show the
		// invalid-host toast.
		start("host.invalid", PORT, null);
		waitFor("invalidhost", () -> activity.isFinishing());
		assertEquals(activity.getString(R.string.invalidhost), ShadowToast.getTextOfLatestToast());
		close();
		int port;
		// Binds a free port and releases it at once, so nothing listens there and the connection
		// attempt fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		start(HOST, "" + port, null);
		waitFor("conntimeout", () -> activity.isFinishing());
		assertEquals(activity.getString(R.string.conntimeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedServerOpensByIdOverRdpSecurityAndActionReceiverFinishesIt() throws Exception {
		ServerDatabase db = ServerDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.open();
		// Saved with RDP security on RDP_PORT at 800x600; the intent passes only the id, so the
		// activity must load the rest from the database.
		long id = db.insertServer("xrdp", HOST, RDP_PORT, "800x600", "RDP", "", "", 0, 1033, "", 16, "", "", "", 0, null);
		controller = Robolectric.buildActivity(RemoteActivity.class, new Intent().putExtra("id", id)).setup();
		activity = controller.get();
		view = (RdpView) activity.remoteView;
		connected();
		// A contentWidth of 800 shows that the saved resolution was used.
		assertEquals(800, view.contentWidth);
		// another app sends it
		assertTrue(activity.getPackageManager().getReceiverInfo(new ComponentName(activity, ActionReceiver.class), 0).exported);
		// setPackage sends the broadcast only to this app; the receiver closing the session
		// finishes the activity.
		activity.sendBroadcast(new Intent("com.privitra.action.CLOSE_SESSIONS").setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsHoldTheSessionKeysAndHideIdAndAccessCode() throws Exception {
		RemotePreferenceActivity settings = Robolectric.setupActivity(RemotePreferenceActivity.class);
		// Each of these keys must be present, while id_pref and ac_pref must be absent.
		for (String key : new String[] { "statusbar_pref", "keyboard_pref", "touchpad_pref", "use_mouse", "trackball_mode_pref",
				"scale_pref", "buffer_size_pref", "touchremoting_pref", "reconn_every_pref", "orderby_pref" })
			assertNotNull(key, settings.findPreference(key));
		assertNull(settings.findPreference("id_pref"));
		assertNull(settings.findPreference("ac_pref"));
		png("settings", settings.getWindow().getDecorView());
	}
}
