package com.privitra;

import static com.privitra.RemoteActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.inputmethod.EditorInfo;
import java.util.concurrent.BlockingQueue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import rdpstub.DrdynvcStub;
import rdpstub.RailStub;
import rdpstub.StubRdpServer;

/** Dynamic channels (touch remoting, microphone) and RemoteApp through the session screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class SessionChannelsTest
{
	private final StubRdpServer server;
	private ActivityController<RemoteActivity> controller;

	public SessionChannelsTest() throws Exception
	{
		server = new StubRdpServer();
	}

	@After
	public void close() throws Exception
	{
		if(controller != null)
			controller.pause().stop().destroy();
		server.close();
	}

	private RemoteActivity start(Intent intent)
	{
		server.start();
		controller = Robolectric.buildActivity(RemoteActivity.class,
				intent.setClassName("com.privitra", "com.privitra.RemoteActivity")).setup();
		return controller.get();
	}

	static <T> T next(BlockingQueue<T> q) throws InterruptedException
	{
		T t = q.poll(20, java.util.concurrent.TimeUnit.SECONDS);
		assertNotNull(t);
		return t;
	}

	private static MotionEvent touch(int action, float... xy)
	{
		int n = xy.length / 2;
		PointerProperties[] p = new PointerProperties[n];
		PointerCoords[] c = new PointerCoords[n];
		for(int i = 0; i < n; i++)
		{
			p[i] = new PointerProperties();
			p[i].id = i;
			c[i] = new PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Touch remoting (default on) with the microphone option 0x40, NLA off (0x200), after a reconnect: RDPEI opens, AUDIO_INPUT doesn't.
	 * A suspend from the server holds touch back until the resume; when the second finger lifts, the first one stays down.
	 */
	@Test
	public void twoFingerTouchReachesServerAsContactsAndMicrophoneStaysOff() throws Exception
	{
		DrdynvcStub dvc = new DrdynvcStub("AUDIO_INPUT", DrdynvcStub.INPUT);
		dvc.version = 1; // DYNVC_CAPS_VERSION1 gets its Caps Response too
		server.addChannel("drdynvc", dvc);
		server.licenceError = 0x101; // the first connection fails while licensing; the retry on the same hub serves touch
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putBoolean("reconnect_pref", true).putString("reconn_every_pref", "0").commit();
		RemoteActivity activity = start(new Intent().putExtra("server", System.getProperty("rdp.host", "127.0.0.1"))
				.putExtra("port", "" + server.getPort()).putExtra("options", 0x240).putExtra("color", 16));
		RdpView view = (RdpView) activity.remoteView;
		waitFor("touch remoting toast", () -> ShadowToast.showedToast(
				"Touch remoting is enabled. Recommend resolution is " + view.getWidth() + "x" + view.getHeight()));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.record_ent)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.server_101))); // the licensing error's message
		assertEquals(0, server.performanceFlags); // every feature on: no PERF_DISABLE_* bit
		assertEquals(Integer.valueOf(0xC0000034), dvc.created.get("AUDIO_INPUT")); // STATUS_OBJECT_NAME_NOT_FOUND
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				100, 200, 300, 250));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 210, 310, 260));
		assertArrayEquals(new int[][] { { 0, 100, 200, 0x19 } }, next(dvc.frames));
		assertArrayEquals(new int[][] { { 1, 300, 250, 0x19 } }, next(dvc.frames));
		assertArrayEquals(new int[][] { { 0, 110, 210, 0x1A }, { 1, 310, 260, 0x1A } }, next(dvc.frames));
		dvc.input(4); // the server suspends touch input: a move then isn't sent, one after the resume is
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 220, 320, 270));
		dvc.input(5);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 230, 330, 280));
		assertArrayEquals(new int[][] { { 0, 130, 230, 0x1A }, { 1, 330, 280, 0x1A } }, next(dvc.frames));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				130, 230, 330, 280));
		assertArrayEquals(new int[][] { { 0, 130, 230, 0x1A }, { 1, 330, 280, 0x04 } }, next(dvc.frames));
	}

	/**
	 * The shortcut PAUSE+LEFT: Pause goes out as Pause (KBDFLAGS_EXTENDED1 on Ctrl, then NumLock), Left as an extended key;
	 * CONTROL+ADD as Ctrl and the keypad's Add.
	 * Then the server's Disconnect Provider Ultimatum (user requested), no error info set, ends the session without a message.
	 */
	@Test
	public void pauseShortcutReachesServerAsPauseAndPlainDisconnectEndsQuietly() throws Exception
	{
		RemoteActivity activity = start(new Intent().putExtra("server", System.getProperty("rdp.host", "127.0.0.1"))
				.putExtra("port", "" + server.getPort()).putExtra("options", 0x200).putExtra("keys", "PAUSE+LEFT\tCONTROL+ADD"));
		RdpView view = (RdpView) activity.remoteView;
		waitFor("session", () -> view.isConnected() && view.eventQueue != null);
		activity.showDialog(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		for(int[] key : new int[][] { { 0x200, 0x1d }, { 0, 0x45 }, { 0xc200, 0x1d }, { 0xc000, 0x45 }, { 0xc000, 0x1d },
				{ 0x100, 0x4b }, { 0xc100, 0x4b }, { 0xc000, 0x1d } })
			assertArrayEquals(key, next(server.keys));
		activity.showDialog(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		for(int[] key : new int[][] { { 0, 0x1d }, { 0, 0x4e }, { 0xc000, 0x4e }, { 0xc000, 0x1d } })
			assertArrayEquals(key, next(server.keys));
		server.disconnect(0);
		waitFor("session end", activity::isFinishing);
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.server_3)));
	}

	/** The soft keyboard deleting a character presses Backspace and releases it; a key queued just as the input thread finds its queue empty goes out. */
	@Test
	public void softKeyboardDeleteAndAKeyQueuedAsTheQueueEmptiesReachServer() throws Exception
	{
		RemoteActivity activity = start(new Intent().putExtra("server", System.getProperty("rdp.host", "127.0.0.1"))
				.putExtra("port", "" + server.getPort()).putExtra("options", 0x200));
		RdpView view = (RdpView) activity.remoteView;
		waitFor("session", () -> view.isConnected() && view.eventQueue != null);
		view.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
		assertArrayEquals(new int[] { 0, 0x0e }, next(server.keys));
		assertArrayEquals(new int[] { 0xc000, 0x0e }, next(server.keys));
		InputEventThread queue = new InputEventThread(view);
		InputEvent enter = new InputEvent(view, 0);
		enter.keyCode = 0x1c;
		synchronized(ReflectionHelpers.getField(queue, "lock"))
		{
			queue.start(); // it finds its queue empty and waits for the lock
			waitFor("empty queue", () -> queue.getState() == Thread.State.BLOCKED);
			queue.enqueue(enter);
		}
		assertArrayEquals(new int[] { 0, 0x1c }, next(server.keys));
	}

	/** A saved server whose program is "||notepad" runs it as a RemoteApp; its new window and fit (menu 16) move it to the view's size. */
	@Test
	public void savedRemoteAppProgramRunsAndFitMovesItsWindow() throws Exception
	{
		RailStub rail = new RailStub();
		server.addChannel("rail", rail);
		ServerDatabase db = ServerDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		long id = db.insertServer("notepad", System.getProperty("rdp.host", "127.0.0.1"), "" + server.getPort(), "0x0",
				"RDP", "", "", 0x200, 1033, "||notepad", 16, "", "", "C:\\docs", 1, null);
		RemoteActivity activity = start(new Intent().putExtra("id", id));
		RdpView view = (RdpView) activity.remoteView;
		assertArrayEquals(new int[] { RailStub.WINDOW_ID, 0, 0, view.contentWidth, view.contentHeight }, next(rail.moves));
		// ExeOrFile, WorkingDir, Arguments: RdpView makes the saved folder the RemoteApp command line
		assertArrayEquals(new String[] { "||notepad", "", "C:\\docs" }, rail.exec);
		assertTrue(view.rdpSettings.remoteAppMode);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(16));
		assertArrayEquals(new int[] { RailStub.WINDOW_ID, 0, 0, view.contentWidth, view.contentHeight }, next(rail.moves));
	}
}
