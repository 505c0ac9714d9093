/*
 * Runs the screen for a remote desktop session. onCreate reads preferences and the launch extras
 * (or the connection database) to set window flags, orientation and the list of key combinations,
 * then inflates the layout by resource name and wires together the remote view, the modifier key
 * bar, the input sender and the ActionReceiver listener list. After that, the remote view calls
 * back through the RemoteCallbacks methods for keyboard, key-bar, toast and key-code requests, and
 * menu commands arrive through handleMenuItem. Key names and "+"-joined combinations are turned
 * into codes by keyCodeForName and pressed and released on the remote view. onDestroy undoes the
 * setup: it dismisses the dialog, releases the view and unregisters the activity.
 */
package org.privitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import common.text.parse.Tokenizer;
import org.privitra.control.input.InputSender;

import java.util.ArrayList;

/**
 * Activity that shows the remote desktop view.
 */
public class RemoteActivity extends Activity implements RemoteCallbacks, ScreenCallbacks {

	/**
	 * Assigned in onCreate from the inflated layout and cleared in onDestroy after release().
	 * Apart from onDestroy, only setPcKeyVisible checks it for null, so the other methods assume
	 * they run between those two points.
	 */
	RemoteView remoteView = null;
	/**
	 * Created by onCreateDialog for DIALOG_PROGRESS_ID and dismissed in onDestroy if it exists.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * When true, showKeyboard returns without showing the soft keyboard. It starts as the inverse
	 * of keyboard_pref, so with that preference at its default of false the keyboard is not shown
	 * on request; toggleKeyboard(true) also sets it.
	 */
	private boolean keyboardDisabled = false;
	/**
	 * Orientation code taken from the extras or the connection row. onCreate acts only on 4
	 * (landscape) and 2 (portrait) and leaves the system default for any other value.
	 */
	public int orientation;
	/**
	 * Read from show_ctrl_pref, default true. When false, setPcKeyVisible never changes the
	 * visibility of pcKeyLayout.
	 */
	private boolean showCtrlKeys;
	private View pcKeyLayout;
    /**
     * Key names displayed in the {@link #onCreateDialog(int)}
     */
    String[] keyNames;
    
	/**
	 * Filled lazily by getInputMethodManager on its first call.
	 */
	private InputMethodManager inputMethodManager;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each one selects a dialog built
	 * there.
	 */
	protected static final int DIALOG_PROGRESS_ID = 1;
	protected static final int DIALOG_KEYMAP_ID = 2;
	protected static final int DIALOG_KEYS_ID = 3;

    /**
     * Created and given this activity near the end of onCreate. sendKeyCode forwards every key
     * code to it.
     */
    private InputSender inputSender;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("REMOTE", "*** starting remote view");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Full screen is the default: it applies unless statusbar_pref is explicitly true.
		boolean fullscreen = !sp.getBoolean("statusbar_pref", false);

		keyboardDisabled = !sp.getBoolean("keyboard_pref", false);
		
		showCtrlKeys = sp.getBoolean("show_ctrl_pref", true);
		
		final Window window = getWindow();
		
		final boolean lightsOn = sp.getBoolean("screen_on", true);

		// Screen lockout
		if (lightsOn) {
			// Keeps the display awake for the whole session unless screen_on is false.
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Full screen setting
		if (fullscreen) {
			// The window feature has to be requested before setContentView below, or the framework
			// rejects it, so this step cannot move after the layout is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}


		Bundle params = getIntent().getExtras();

		// -999 is the sentinel for "no saved connection". In that case the orientation comes from
		// the extras (default 1); otherwise it is read from the connection row's int2 column.
		long id = params.getLong("id", -999);
		if (id == -999) {
			orientation = params.getInt("orientation", 1);
		} else {
			ConnectionDb db = ConnectionDb.getInstance(getApplicationContext());
			db.open();
			Cursor cursor = db.getConnection(id);
			// Assumes getConnection returns a cursor already positioned on the row; the database
			// is closed again right after the read.
			orientation = cursor.getInt(cursor.getColumnIndex("int2"));
			cursor.close();
			db.close();
		}

		if (orientation == 4) {
			// On SDK levels above 8 the sensor variants let the device flip between the two
			// landscape (or portrait) directions; older levels get the fixed orientation.
			setRequestedOrientation(Build.VERSION.SDK_INT > 8 ? 
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation == 2) {
			setRequestedOrientation(Build.VERSION.SDK_INT > 8 ? 
	                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Shows the connecting spinner at once. Its cancel listener is attached in onCreateDialog,
		// so the user can abort while the connection is being made.
		showDialog(DIALOG_PROGRESS_ID);

		// Layouts, ids, drawables and strings are all resolved by name through getIdentifier at
		// run time, which returns 0 when a name is not found.
		setContentView(getResources().getIdentifier("remotelayout", "layout", getPackageName()));

		remoteView = (RemoteView) findViewById(getResources().getIdentifier("remoteView", "id", getPackageName()));

		if (fullscreen) {
			// Applied after setContentView, paired with the earlier title-bar removal, so both
			// happen only when fullscreen is true.
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// From here on the remote view reports keyboard, key-bar and toast requests to this
		// activity through the RemoteCallbacks methods.
		remoteView.callbacks = this;
		remoteView.setZoomControlLayout(findViewById(getResources().getIdentifier("zoomControlLayout", "id", getPackageName())));

		
		pcKeyLayout = findViewById(getResources().getIdentifier("pckeyLayout", "id", getPackageName()));
		
		// Takes four drawables (normal and active states for Ctrl and Alt) and five key views
		// found inside pcKeyLayout; attach binds them to the remote view.
		ModifierKeys keys = new ModifierKeys(getResources().getIdentifier("ctrl", "drawable", getPackageName()),
				getResources().getIdentifier("alt", "drawable", getPackageName()),
				getResources().getIdentifier("ctrled", "drawable", getPackageName()),
				getResources().getIdentifier("alted", "drawable", getPackageName()),
				pcKeyLayout.findViewById(getResources().getIdentifier("pcCtrl", "id", getPackageName())),
				pcKeyLayout.findViewById(getResources().getIdentifier("pcAlt", "id", getPackageName())),
				pcKeyLayout.findViewById(getResources().getIdentifier("pcEsc", "id", getPackageName())),
				pcKeyLayout.findViewById(getResources().getIdentifier("pcTab", "id", getPackageName())),
				pcKeyLayout.findViewById(getResources().getIdentifier("pcDel", "id", getPackageName()))
				);
		keys.attach(remoteView);

        // Retrieve the predefined command key combinations from the database.
        String combinations = params.getString("keys");
        // The extras may carry the tab-separated combination list directly; only when they don't
        // is it loaded from the database.
        if (combinations == null) {
            ConnectionDb db = ConnectionDb.getInstance(getApplicationContext());
            db.open();
            combinations = db.getKeyCombinations();
            db.close();
        }

        // Create the array that will be used in the list for the
        // {@link #onCreateDialog} call.
        ArrayList<String> keys2 = new ArrayList<String>();
        // Splits on tabs and keeps only non-empty tokens, so keyNames has one entry per
        // combination, for example "CONTROL+ALT+DELETE". The same strings are later handed to
        // pressKeyCombo.
        Tokenizer st = new Tokenizer(combinations, '\t');
        while (st.hasMoreTokens()) {
            String item = st.nextToken();
            if (item != null && item.length() != 0) {
                keys2.add(item);
            }
        }
        // Must be filled before DIALOG_KEYS_ID is first shown, because the framework builds a
        // managed dialog once and reuses it.
        keyNames = keys2.toArray(new String[keys2.size()]);

        inputSender = new InputSender();
        inputSender.init(this);

        // Registers this activity in a shared listener list; onDestroy removes it again, so the
        // pair must stay balanced.
        ActionReceiver.listeners.add(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {


		Resources res = getResources();

		// Called by the framework the first time each id is shown. An id not listed here falls
		// through to null, which means no dialog is created.
		switch (id) {
		case DIALOG_PROGRESS_ID:
			String message = res.getString(getResources().getIdentifier("connecting", "string", getPackageName()));
			// Kept in the progressDialog field so onDestroy can dismiss it.
			progressDialog = new ProgressDialog(RemoteActivity.this);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			return progressDialog;

		case DIALOG_KEYMAP_ID: {
			// Title is the app name, a space and the version from getAppVersion, followed by a
			// newline; the version is empty when the package lookup fails.
			String title = res.getString(getResources().getIdentifier("app_name", "string", getPackageName())) + " " + getAppVersion(this) + "\n";
			return new AlertDialog.Builder(this).setTitle(title).setMessage(
					getResources().getIdentifier("key_map_msg", "string", getPackageName())).setPositiveButton(
							getResources().getIdentifier("confirm", "string", getPackageName()), new ConfirmListener(this)).create();
		}

		// build the dialog
		case DIALOG_KEYS_ID: {
			// Each list row is one entry of keyNames, and KeyItemListener receives the row the
			// user picks.
			return new AlertDialog.Builder(this).setTitle(getResources().getIdentifier("keys_title", "string", getPackageName())).setItems(
					keyNames, new KeyItemListener(this)).create();
		}
		}

		return null;
	}	
	
	@Override
	protected void onDestroy() {
		Log.i("RDP", "--- RemoteActivity destroy");
		// Dismisses the spinner if it was ever created, so it does not outlive the window it
		// belongs to.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = null;
		
		if (remoteView != null) {
			// The view gets a chance to free its session resources before the field is cleared.
			remoteView.release();
			remoteView = null;
		}

		setResult(RESULT_OK);
		try {
			Runtime.getRuntime().gc();
		} catch (Exception e) {

		}
		
		if(remoteView != null) {
			remoteView = null;
		}
		// Matches the add in onCreate, so the shared list no longer holds this destroyed activity.
		ActionReceiver.listeners.remove(this);

		super.onDestroy();
		
		Runtime.getRuntime().gc();
	}

	/**
	 * Returns true when the item id is one of the cases below and false for any other id, so the
	 * caller can try its own handling. The superclass handler always runs first, and its result is
	 * ignored.
	 */
	public boolean handleMenuItem(MenuItem item) {
		super.onOptionsItemSelected(item);

		final int itemId = item.getItemId();
		switch (itemId) {
		case 16:
			remoteView.reconnect();
			break;
		case 19:
			showDialog(DIALOG_KEYMAP_ID);
			break;
		case 18:
			// Shows one toast in every outcome. A null file name gives the failure text, extended
			// by the storage-not-ready text when getStorageDir returns null; an exception gives
			// the failure text plus the exception message.
			String msg = null;
			try {
				String fileName = remoteView.saveScreen();
				if (fileName == null) {
					msg = getResources().getString(getResources().getIdentifier("save_screen_failed", "string", getPackageName()));
					if (RemoteView.getStorageDir(this) == null)
						msg += getResources().getString(getResources().getIdentifier("sdcard_not_ready", "string", getPackageName()));
				} else {
					msg = getResources().getString(getResources().getIdentifier("save_screen_ok", "string", getPackageName())) + fileName;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				msg = getResources().getString(getResources().getIdentifier("save_screen_failed", "string", getPackageName())) + ex.getMessage();
			}

			showToast(msg);
			break;
		case 20:
			toggleKeyboard(true);
			break;
		case 25:
			finish();
			break;
		case 21:
			String mouse_scroll = getResources().getString(getResources().getIdentifier("menu_scroll_mouse", "string", getPackageName()));
			// The item's current title serves as the state. If it reads as the mouse-scroll text,
			// the item switches to the arrow title and icon and the view gets scroll mode 2; any
			// other title switches back to mouse and mode 1.
			if (item.getTitle().equals(mouse_scroll)) {
				item.setTitle(getResources().getIdentifier("menu_scroll_arrow", "string", getPackageName()));
				item.setIcon(getResources().getIdentifier("ic_menu_arrow", "drawable", getPackageName()));
				remoteView.setScrollMode((byte) 2);
			} else {
				item.setIcon(getResources().getIdentifier("ic_menu_mouse", "drawable", getPackageName()));
				item.setTitle(getResources().getIdentifier("menu_scroll_mouse", "string", getPackageName()));
				remoteView.setScrollMode((byte) 1);
			}
			break;
		case 101:
			showDialog(DIALOG_KEYS_ID);
			break;
		case 102:
			remoteView.toggleControls();
			break;
		case 103:
			// The title is set after the toggle, from the view's new lock state, so it always
			// names the action the next tap will perform.
			remoteView.toggleScreenLock();
			if (remoteView.isScreenLocked()) {
				item.setTitle(getResources().getIdentifier("unlockscr", "string", getPackageName()));
			} else {
				item.setTitle(getResources().getIdentifier("lockscr", "string", getPackageName()));
			}
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public void onLowMemory() {
		// Warns the user with a long toast before the framework's own low-memory handling runs.
		showToastResource(getResources().getIdentifier("low_memory", "string", getPackageName()));
		super.onLowMemory();
	}

	/**
	 * Returns the installed package's versionName, or an empty string when the package lookup
	 * throws NameNotFoundException.
	 */
	public static String getAppVersion(Context context) {
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

    /**
     * Synchronized so the lazy lookup assigns the field at most once, even if two threads call it.
     */
    private synchronized InputMethodManager getInputMethodManager() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager;
    }

    /**
     * Turns a key name into the code the remote view sends. Matching is exact and case-sensitive,
     * and name must not be null. Modifiers and non-printing keys go through mapKeyCode with an
     * Android key code. Printable keys go through mapCharKeyCode with the Android key code, the
     * meta state the view reports for that character, and the character itself. Any unknown name
     * returns 0; for example, "CTRL" or "a" give 0, while "CONTROL" and "A" are mapped.
     */
    private int keyCodeForName(String name) {
        if (name.equals("CONTROL")) {
           return remoteView.mapKeyCode(KeyEvent.KEYCODE_CTRL_LEFT);
        } else if (name.equals("SHIFT")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT);
        } else if (name.equals("ALT")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_ALT_LEFT);
        } else if (name.equals("ALTGR")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_ALT_RIGHT);
        } else if (name.equals("WIN")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_META_LEFT);
        } else if (name.equals("A")) {
            // Each letter is mapped through its lowercase character, so the meta state is whatever
            // metaStateForChar reports for the unshifted letter.
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_A,
                                  remoteView.metaStateForChar('a'),
                                  'a');
        } else if (name.equals("B")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_B,
                                  remoteView.metaStateForChar('b'),
                                  'b');
        } else if (name.equals("C")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_C,
                                  remoteView.metaStateForChar('c'),
                                  'c');
        } else if (name.equals("D")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_D,
                                  remoteView.metaStateForChar('d'),
                                  'd');
        } else if (name.equals("E")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_E,
                                  remoteView.metaStateForChar('e'),
                                  'e');
        } else if (name.equals("F")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_F,
                                  remoteView.metaStateForChar('f'),
                                  'f');
        } else if (name.equals("G")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_G,
                                  remoteView.metaStateForChar('g'),
                                  'g');
        } else if (name.equals("H")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_H,
                                  remoteView.metaStateForChar('h'),
                                  'h');
        } else if (name.equals("I")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_I,
                                  remoteView.metaStateForChar('i'),
                                  'i');
        } else if (name.equals("J")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_J,
                                  remoteView.metaStateForChar('j'),
                                  'j');
        } else if (name.equals("K")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_K,
                                  remoteView.metaStateForChar('k'),
                                  'k');
        } else if (name.equals("L")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_L,
                                  remoteView.metaStateForChar('l'),
                                  'l');
        } else if (name.equals("M")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_M,
                                  remoteView.metaStateForChar('m'),
                                  'm');
        } else if (name.equals("N")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_N,
                                  remoteView.metaStateForChar('n'),
                                  'n');
        } else if (name.equals("O")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_O,
                                  remoteView.metaStateForChar('o'),
                                  'o');
        } else if (name.equals("P")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_P,
                                  remoteView.metaStateForChar('p'),
                                  'p');
        } else if (name.equals("Q")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_Q,
                                  remoteView.metaStateForChar('q'),
                                  'q');
        } else if (name.equals("R")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_R,
                                  remoteView.metaStateForChar('r'),
                                  'r');
        } else if (name.equals("S")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_S,
                                  remoteView.metaStateForChar('s'),
                                  's');
        } else if (name.equals("T")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_T,
                                  remoteView.metaStateForChar('t'),
                                  't');
        } else if (name.equals("U")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_U,
                                  remoteView.metaStateForChar('u'),
                                  'u');
        } else if (name.equals("V")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_V,
                                  remoteView.metaStateForChar('v'),
                                  'v');
        } else if (name.equals("W")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_W,
                                  remoteView.metaStateForChar('w'),
                                  'w');
        } else if (name.equals("X")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_X,
                                  remoteView.metaStateForChar('x'),
                                  'x');
        } else if (name.equals("Y")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_Y,
                                  remoteView.metaStateForChar('y'),
                                  'y');
        } else if (name.equals("Z")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_Z,
                                  remoteView.metaStateForChar('z'),
                                  'z');
        } else if (name.equals("0")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_0,
                                  remoteView.metaStateForChar('0'),
                                  '0');
        } else if (name.equals("1")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_1,
                                  remoteView.metaStateForChar('1'),
                                  '1');
        } else if (name.equals("2")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_2,
                                  remoteView.metaStateForChar('2'),
                                  '2');
        } else if (name.equals("3")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_3,
                                  remoteView.metaStateForChar('3'),
                                  '3');
        } else if (name.equals("4")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_4,
                                  remoteView.metaStateForChar('4'),
                                  '4');
        } else if (name.equals("5")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_5,
                                  remoteView.metaStateForChar('5'),
                                  '5');
        } else if (name.equals("6")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_6,
                                  remoteView.metaStateForChar('6'),
                                  '6');
        } else if (name.equals("7")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_7,
                                  remoteView.metaStateForChar('7'),
                                  '7');
        } else if (name.equals("8")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_8,
                                  remoteView.metaStateForChar('8'),
                                  '8');
        } else if (name.equals("9")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_9,
                                  remoteView.metaStateForChar('9'),
                                  '9');
        } else if (name.equals("BACK_SLASH")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_BACKSLASH,
                                  remoteView.metaStateForChar('\\'),
                                  '\\');
        } else if (name.equals("OPEN_BRACKET")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_LEFT_BRACKET,
                                  remoteView.metaStateForChar('['),
                                  '[');
        } else if (name.equals("CLOSE_BRACKET")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_RIGHT_BRACKET,
                                  remoteView.metaStateForChar(']'),
                                  ']');
        } else if (name.equals("SEMICOLON")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_SEMICOLON,
                                  remoteView.metaStateForChar(';'),
                                  ';');
        } else if (name.equals("EQUALS")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_EQUALS,
                                  remoteView.metaStateForChar('='),
                                  '=');
        } else if (name.equals("COMMA")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_COMMA,
                                  remoteView.metaStateForChar(','),
                                  ',');
        } else if (name.equals("PERIOD")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_PERIOD,
                                  remoteView.metaStateForChar('.'),
                                  '.');
        } else if (name.equals("SLASH")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_SLASH,
                                  remoteView.metaStateForChar('/'),
                                  '/');
        } else if (name.equals("MINUS")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_MINUS,
                                  remoteView.metaStateForChar('-'),
                                  '-');
        } else if (name.equals("F1")) {
            // Function, editing and navigation keys have no character, so only the Android key
            // code is mapped.
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F1);
        } else if (name.equals("F2")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F2);
        } else if (name.equals("F3")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F3);
        } else if (name.equals("F4")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F4);
        } else if (name.equals("F5")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F5);
        } else if (name.equals("F6")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F6);
        } else if (name.equals("F7")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F7);
        } else if (name.equals("F8")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F8);
        } else if (name.equals("F9")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F9);
        } else if (name.equals("F10")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F10);
        } else if (name.equals("F11")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F11);
        } else if (name.equals("F12")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_F12);
        } else if (name.equals("ESCAPE")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_ESCAPE);
        } else if (name.equals("ENTER")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_ENTER);
        } else if (name.equals("BACK_SPACE")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_DEL);
        } else if (name.equals("TAB")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_TAB);
        } else if (name.equals("INSERT")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_INSERT);
        } else if (name.equals("DELETE")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_FORWARD_DEL);
        } else if (name.equals("HOME")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_MOVE_HOME);
        } else if (name.equals("END")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_MOVE_END);
        } else if (name.equals("PAGE_UP")) {
            // page keys are sent as the volume key codes
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_VOLUME_UP);
        } else if (name.equals("PAGE_DOWN")) {
            // Uses the same volume key mapping as PAGE_UP above, in the down direction.
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN);
        } else if (name.equals("SCROLL_LOCK")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_SCROLL_LOCK);
        } else if (name.equals("PAUSE")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_BREAK);
        } else if (name.equals("RIGHT")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if (name.equals("LEFT")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (name.equals("UP")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_UP);
        } else if (name.equals("DOWN")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
        } else if (name.equals("SPACE")) {
            return remoteView.mapKeyCode(KeyEvent.KEYCODE_SPACE);
        } else if (name.equals("PRINTSCREEN")) {
            // This code is not an Android KeyEvent constant and is passed straight to mapKeyCode.
            return remoteView.mapKeyCode(10018);
        } else if (name.equals("DIVIDE")) {
            // The keypad operator names reuse the main-keyboard characters: DIVIDE gives the same
            // result as SLASH and SUBTRACT the same as MINUS.
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_SLASH,
                        remoteView.metaStateForChar('/'),
                        '/');
        } else if (name.equals("MULTIPLY")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_STAR,
                        remoteView.metaStateForChar('*'),
                        '*');
        } else if (name.equals("SUBTRACT")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_MINUS,
                        remoteView.metaStateForChar('-'),
                        '-');
        } else if (name.equals("ADD")) {
            return remoteView.mapCharKeyCode(KeyEvent.KEYCODE_PLUS,
                        remoteView.metaStateForChar('+'),
                        '+');
        } else {
        	// 0 means "no key". pressNamedKey uses it to skip unknown names.
        	return 0;
        }
    	
    }
    
    // from RemoteCallbacks interface
    public void sendKeyCode(int keyCode) {
        // Every code is delegated to the input sender set up in onCreate.
        inputSender.send(keyCode);
    }
    
    /**
     * Presses and releases the named key.
     */
    public void pressNamedKey(String name) {
        // Example: "F5" is mapped once, then pressed and released on the view. An unknown name
        // maps to 0 and nothing is sent.
        int keyCode = keyCodeForName(name);

        if (keyCode == 0) {
            return;
        }

        remoteView.pressKey(keyCode);
        remoteView.releaseKey(keyCode);
    }

    // from RemoteCallbacks interface
    public void setPcKeyVisible(boolean value) {
    	// A show_ctrl_pref of false turns this into a no-op, so the key bar keeps its layout
    	// visibility.
    	if (!showCtrlKeys)
    		return;
        // Before setContentView, or after onDestroy, one of the references can be null, and the
        // call is then ignored.
        if (remoteView != null && pcKeyLayout != null)
        	pcKeyLayout.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    // from RemoteCallbacks interface
    public void showToastResource(int resId) {
        Toast toast = Toast.makeText(RemoteActivity.this, resId, Toast.LENGTH_LONG);
        toast.show();
    }
    
    public void showToast(String msg) {
    	Toast toast = Toast.makeText(RemoteActivity.this, msg, Toast.LENGTH_LONG);
    	toast.show();
    }

    // --------------- Callbacks implementation ------------------    

    // from RemoteCallbacks interface
    public void showKeyboard(int hardKeyboardHidden, int keyboardHidden) {
        // The two keyboard-state arguments are not consulted; only keyboardDisabled decides
        // whether the soft keyboard is requested for the remote view.
        if (keyboardDisabled)
            return;

        getInputMethodManager().showSoftInput(remoteView, 0);
    }

    // from RemoteCallbacks interface
    public void toggleKeyboard(boolean force) {
    	// Always shows the PC key bar (subject to show_ctrl_pref) before toggling the soft
    	// keyboard.
    	setPcKeyVisible(true);
        if (force) {
            // A forced toggle, as from the menu, also disables later automatic showKeyboard
            // requests for the rest of this activity's life.
            keyboardDisabled = true;
        }
    	
    	int keyHidden = getResources().getConfiguration().keyboardHidden;

        // toggleSoftInput flips the soft keyboard: it hides it when shown and shows it when
        // hidden.
        getInputMethodManager().toggleSoftInput(0, 0);
    }

    // --------------- Overrided Activity methods ---------------
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Compares the hardware-keyboard state held by the current resources with the incoming
    	// configuration. The key bar is shown only when a physical keyboard becomes exposed
    	// (HARDKEYBOARDHIDDEN_NO) and hidden on any other change.
    	int oldHardHidden = getResources().getConfiguration().hardKeyboardHidden;
    	int hardHidden = newConfig.hardKeyboardHidden;

    	if (oldHardHidden != hardHidden) {
    		boolean physicalKeyboardIsAvailable = (hardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
    		
    		setPcKeyVisible(physicalKeyboardIsAvailable);
    	}
        // Redraws the remote screen for the new configuration whether or not the keyboard state
        // changed.
        remoteView.invalidate();
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onPause() {
		Log.i("REMOTE", "RDP Activity pause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("REMOTE", "RDP Activity resume");
		// Forces a redraw of the remote screen when the activity returns to the foreground.
		remoteView.invalidate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("REMOTE", "--- begining onFreeze");
	}

	/**
	 * Static, but it runs on the given activity's private keyCodeForName and its remote view. The
	 * combo is split on '+' with empty tokens dropped. Example: "CONTROL+ALT+DELETE" presses
	 * CONTROL, ALT and DELETE in that order, then releases DELETE, ALT and CONTROL.
	 */
	static void pressKeyCombo(RemoteActivity activity, String combo) {
		Tokenizer st = new Tokenizer(combo, '+');
		ArrayList<String> keys = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			if (name != null && name.length() != 0) {
				keys.add(name);
			}
		}

		String[] names = new String[keys.size()];
		keys.toArray(names);

        // Press all the keys. 
        for (int i = 0; i < names.length; i++) {
        	// Each name is mapped again in both loops, so a name must map to the same code on
        	// press and on release.
        	int keyCode = activity.keyCodeForName(names[i]);
            activity.remoteView.pressKey(keyCode);
        }

        // Release the keys in reverse order.
        for (int i = names.length; --i >= 0;) {
        	int keyCode = activity.keyCodeForName(names[i]);
            activity.remoteView.releaseKey(keyCode);
        }
    }	
	
}
