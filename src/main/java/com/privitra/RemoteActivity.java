/*
 * Runs the screen for one remote session. onCreate reads display and keyboard preferences and
 * takes the orientation from the launch extras or the stored server row. It then shows the
 * connecting dialog, inflates the layout, wires the remote view, key toolbar and shortcut list,
 * and registers the activity in ActionReceiver.openSessions; onDestroy disconnects the view and
 * unregisters it. The activity hands itself to the view as protocol callback and file cache, and
 * provides licence storage, onConnected, soft keyboard and sound hooks. Menu items and dialogs
 * turn user choices into view calls, and keyCodeFor turns shortcut names into remote key codes.
 */
package com.privitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import rdp.codec.BitmapHandler;
import com.privitra.common.util.SoundEffects;
import com.privitra.common.util.ResourceIds;
import com.privitra.text.Tokenizer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The three interfaces are met by the overriding methods below that Activity does not declare,
 * such as loadLicence, saveLicence and the soft keyboard methods.
 */
public class RemoteActivity extends Activity implements BitmapHandler,
        Finishable, SessionListener {

    /**
     * Set in onCreate from the layout and cleared in onDestroy after disconnect; onResume, the
     * menu handlers and keyCodeFor use it without a null check, so they rely on it being set.
     */
    AbstractRemoteView remoteView = null;

    /**
     * Built by onCreateDialog for dialog id 1. Dismissed by onConnected() or by onDestroy, whichever
     * comes first.
     */
    ProgressDialog progressDialog = null;

    /**
     * Runs once per activity instance. The views looked up below exist only after setContentView
     * inflates remotelayout, so every findViewById call must follow it, and requestWindowFeature
     * must come before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("REMOTE", "*** starting remote view");

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean useStatusbar = preferences.getBoolean("statusbar_pref", false);
        // keyboard_pref is inverted here: with its default of false the soft keyboard starts
        // disabled, so showSoftKeyboard and toggleSoftKeyboardIfEnabled do nothing until the user
        // turns the preference on.
        keyboardDisabled = !preferences.getBoolean("keyboard_pref", false);
        showCtrlKeys = preferences.getBoolean("show_ctrl_pref", true);
        // Remembered so that onConfigurationChanged reacts only when the hard keyboard state
        // really changes.
        hardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
        boolean keepScreenOn = preferences.getBoolean("screen_on", true);

        Window window = getWindow();
        // screen_on defaults to true, so the screen stays on during a session unless the user
        // turns this off.
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (!useStatusbar) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Intent start_intent = getIntent();
        // The activity must be started with extras; when there are none, getExtras returns null
        // and the next line throws.
        Bundle bunde = start_intent.getExtras();
        // -999 marks a missing "id" extra. Without an id the orientation comes from the
        // "orientation" extra, default 1; with one it is read from that server's database row.
        long id = bunde.getLong("id", -999);
        if (id == -999) {
            orientation = bunde.getInt("orientation", 1);
        } else {

            ServerDatabase serverDatabase = ServerDatabase
                    .getInstance(getApplicationContext());
            serverDatabase.open();
            Cursor cursor = serverDatabase.queryServerById(id);
            orientation = ServerDatabase.getInt2(cursor);
            // The cursor is needed for this one value only, so it is closed at once.
            cursor.close();
        }
        // Seting screen orentaion
        if (orientation == 4) {
            // Orientation 4 requests landscape and 2 requests portrait; any other value, such as
            // the default 1, leaves the requested orientation unchanged. The sensor variants exist
            // from API level 9, hence the SDK_INT > 8 test.
            setRequestedOrientation(Build.VERSION.SDK_INT > 8 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 2) {
            setRequestedOrientation(Build.VERSION.SDK_INT > 8 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Shown before the content view exists. It stays up until onConnected() dismisses it, and
        // cancelling it finishes the activity.
        showDialog(dialog_connecting); // loading progress dialog

        setContentView(ResourceIds.getId(this, "layout", "remotelayout"));

        // The layout's remoteView must be an AbstractRemoteView, and setFileCache below casts it
        // further to RdpView, so any other view class throws ClassCastException.
        remoteView = (AbstractRemoteView) findViewById(ResourceIds.getId(this, "id",
                "remoteView"));

        // full screen unless the status bar is wanted
        if (!useStatusbar) {
            // Applied only when the title bar was removed above, so the status bar preference
            // controls both.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        remoteView.setProtocolCallback(this);
        
        // Zoom features
        View zoomView = findViewById(ResourceIds.getId(this, "id", "zoomControlLayout"));
        remoteView.setZoomView(zoomView);

        // secondary click point(send ctrl characters)
        keyLayout = findViewById(ResourceIds.getId(this, "id", "pckeyLayout"));
        // key label
        int ctrl_resid = ResourceIds.getId(this, "drawable", "ctrl");
        int alt_resid = ResourceIds.getId(this, "drawable", "alt");
        int ctrled_resid = ResourceIds.getId(this, "drawable", "ctrled");
        int alted_resid = ResourceIds.getId(this, "drawable", "alted");

        // The controller gets the normal and pressed drawables for Ctrl and Alt plus the Ctrl,
        // Alt, Esc, Tab and Del buttons from pckeyLayout, with remoteView set as its listener.
        KeyToolbarController keyToolbarController = new KeyToolbarController(
                ctrl_resid, alt_resid, ctrled_resid, alted_resid, keyLayout
                        .findViewById(ResourceIds.getId(this, "id", "pcCtrl")), keyLayout
                        .findViewById(ResourceIds.getId(this, "id", "pcAlt")), keyLayout
                        .findViewById(ResourceIds.getId(this, "id", "pcEsc")), keyLayout
                        .findViewById(ResourceIds.getId(this, "id", "pcTab")), keyLayout
                        .findViewById(ResourceIds.getId(this, "id", "pcDel")));
        keyToolbarController.setListener(remoteView);

        ((RdpView) this.remoteView).setFileCache(this);
        // Shortcut combinations come from the "keys" extra when it is present, otherwise from the
        // shortcuts saved through ServerDatabase.
        String keys = bunde.getString("keys");
        if (keys == null) {
            keys = ServerDatabase.readShortcuts(getApplicationContext());
        }
        ArrayList<String> keyArraylist = new ArrayList<String>();
        // The string is tab separated, and null or empty tokens are dropped; for example
        // "CONTROL+ALT+DELETE\tALT+F4" gives the two entries CONTROL+ALT+DELETE and ALT+F4.
        Tokenizer keyTokenizer = new Tokenizer(keys, '\t');
        while (keyTokenizer.hasMoreTokens()) {
            String token = keyTokenizer.nextToken();
            if (token == null || token.length() == 0)
                continue;
            keyArraylist.add(token);
        }
        // keyList is fixed here and becomes the item list of the shortcuts dialog, where the
        // clicked row index selects the entry.
        keyList = keyArraylist.toArray(new String[keyArraylist.size()]);

        // Must run before any playSoundEffect call, which uses soundEffects without a null check.
        soundEffects = new SoundEffects();
        soundEffects.attach(this);  
        // Registers this session in a shared static collection; onDestroy removes it again, so the
        // two calls must stay paired.
        ActionReceiver.openSessions.add(this);
    }

    /**
     * Licences are stored as one file per user name, so "user" maps to user.lic; a null name gives
     * null.lic through string concatenation.
     */
    private static String licenceFileName(String username) {
        return username + ".lic";
    }

    @Override
    protected void onDestroy() {
        Log.i("RDP", "--- RemoteActivity destroy");
        // Closes the connecting dialog if the connection never completed, so no dialog stays
        // attached to the activity being destroyed.
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();
        this.progressDialog = null;

        // Disconnects the session before the view reference is dropped; the null check lets this
        // run even when the view was never found.
        if (this.remoteView != null) {
            this.remoteView.disconnect();
            this.remoteView = null;
        }
       
        // -1 is the value of Activity.RESULT_OK.
        setResult(-1); 
        
        try {
            Runtime.getRuntime().gc();
        } catch (Exception ex) {
        }
        if (this.remoteView != null) {
            this.remoteView = null;
        }
        // Pairs with the add at the end of onCreate.
        ActionReceiver.openSessions.remove(this);
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Reads the whole licence file for the user from the app's private file storage and returns
     * null when the file is missing or reading fails; both cases are only logged.
     */
    @Override
    public final byte[] loadLicence(String username) {
        byte[] buf = null;
        String filename = licenceFileName(username);
        try (FileInputStream fis = openFileInput(filename)) {
            // The buffer is sized by available() and filled by a single read call;
            // try-with-resources closes the stream on every path.
            buf = new byte[fis.available()];
            fis.read(buf);
            Log.i("REMOTE", "########### loaded");
        } catch (FileNotFoundException e) {
            Log.w("REMOTE", "Licence file " + filename + " not found!");
        } catch (IOException e) {
            Log.w("REMOTE", "IOException in loading licence from file: "
                    + filename);
        }
        return buf;
    }

    /**
     * Writes the licence to the user's .lic file in private storage; failures are logged, not
     * thrown, so the caller cannot tell whether the save worked.
     */
    @Override
    public final void saveLicence(String username, byte[] licence) {
        try {
            String filename = licenceFileName(username);
            // MODE_PRIVATE replaces any existing file of that name, so the newest licence wins.
            FileOutputStream outStream = openFileOutput(filename, MODE_PRIVATE);
            outStream.write(licence);
            outStream.close();
            Log.i("REMOTE", "Stored licence at " + filename);
        } catch (FileNotFoundException e) {
            Log.w("REMOTE", "save_licence: file path not valid!");
        } catch (IOException e) {
            Log.w("REMOTE", "IOException in save_licence");
        }
    }

    @Override
    protected void onPause() {
        Log.i("REMOTE", "RDP Activity pause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("REMOTE", "--- begining onFreeze");
    }

    /**
     * Redraws the remote screen when the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("REMOTE", "RDP Activity resume");
        this.remoteView.invalidate();
    }

    /**
     * Each item id here is a case in onOptionsItemSelected, and id 21 is also updated in
     * onMenuOpened; the third argument is the order, so items appear in the order added, 0 to 8.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("REMOTE", "menu creating...");
        super.onCreateOptionsMenu(menu);
        menu.setQwertyMode(true);
        menu.add(Menu.NONE, 25,
                0,
                ResourceIds.getId(this, "string", "menu_disconnect")).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(Menu.NONE, 102,
                1,
                ResourceIds.getId(this, "string", "menu_mouse")).setIcon(
                ResourceIds.getId(this, "drawable", "menu_mouse"));
        menu.add(Menu.NONE, 20,
                2,
                ResourceIds.getId(this, "string", "menu_keyboard")).setIcon(
                android.R.drawable.ic_menu_sort_alphabetically);
        menu.add(Menu.NONE, 21,
                3,
                ResourceIds.getId(this, "string", "menu_scroll_mouse")).setIcon(
                ResourceIds.getId(this, "drawable", "ic_menu_mouse"));
        menu.add(Menu.NONE, 101,
                4,
                ResourceIds.getId(this, "string", "menu_keys")).setIcon(
                android.R.drawable.ic_menu_send);
        menu.add(Menu.NONE, 103,
                5,
                ResourceIds.getId(this, "string", "lockscr")).setIcon(
                ResourceIds.getId(this, "drawable", "menu_lock"));
        menu.add(Menu.NONE, 16,
                6,
                ResourceIds.getId(this, "string", "menu_zoom")).setIcon(
                ResourceIds.getId(this, "drawable", "zoom_in"));

        menu.add(Menu.NONE, 18,
                7,
                ResourceIds.getId(this, "string", "menu_save")).setIcon(
                android.R.drawable.ic_menu_save);

        menu.add(Menu.NONE, 19, 8,
                ResourceIds.getId(this, "string", "menu_help")).setIcon(
                android.R.drawable.ic_menu_help);

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only in mouse mode is item 21's title and icon brought in line with the view's current
        // trackball mode; the title matters because onOptionsItemSelected reads it to choose the
        // next mode.
        if (menu != null && remoteView != null && remoteView.isMouseMode()) {// in mouse mode
            MenuItem menuItem = menu.findItem(21);
            if (menuItem == null) {
                return super.onMenuOpened(featureId, menu);
            }

            // Mode 1 shows the mouse icon with the menu_scroll_mouse title; any other mode shows
            // the arrow icon and title.
            if (remoteView.getTrackballMode() == 1) {
                menuItem.setIcon(ResourceIds.getId(this, "drawable", "ic_menu_mouse"));
                menuItem.setTitle(ResourceIds.getId(this, "string", "menu_scroll_mouse"));
            } else {
                menuItem.setIcon(ResourceIds.getId(this, "drawable", "ic_menu_arrow"));
                menuItem.setTitle(ResourceIds.getId(this, "string", "menu_scroll_arrow"));
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; handling depends only on the item id.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 16 : {
                remoteView.zoomToFit();
                break;
            }
            case 18 : {
                String str;
                try {
                    // A non-null result is appended to the save_screen_ok text; null means the
                    // save failed.
                    String x = remoteView.saveScreenshot();
                    if (x != null) {
                        str = getResources().getString(
                                ResourceIds.getId(this, "string", "save_screen_ok"))
                                + x;
                    } else {
                        str = getResources()
                                .getString(
                                        ResourceIds.getId(this, "string",
                                                "save_screen_failed"));
                        // When getExternalStorage reports no storage, the sdcard_not_ready text is
                        // appended to the failure message.
                        if (AbstractRemoteView.getExternalStorage() == null) {
                            str += getResources()
                                    .getString(
                                            ResourceIds
                                                    .getId(this,
                                                            "string",
                                                            "sdcard_not_ready"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception the message is the failure text followed by the exception
                    // message, which reads "null" when the exception carries none.
                    str = getResources()
                            .getString(
                                    ResourceIds.getId(this, "string", "save_screen_failed"))
                            + e.getMessage();
                }
                showToast(str);
                break;
            }
            case 19 : {
                // Dialog 2 is the help dialog built in onCreateDialog, titled with the app name
                // and version.
                showDialog(2); 
                break;
            }
         
           
            case 103 : {
                // The title is set after toggling, so it names the action now available: unlockscr
                // while flipped, lockscr otherwise.
                remoteView.toggleFlip();
                if (remoteView.isFlipped())
                    item.setTitle(ResourceIds.getId(this, "string", "unlockscr"));
                else
                    item.setTitle(ResourceIds.getId(this, "string", "lockscr"));
                break;
            }
            case 102 : {
                remoteView.toggleTouchPointer();
                break;
            }
            
            case 20 : {
                // This sets keyboardDisabled for good, since nothing in this class clears it.
                // Later toggleSoftKeyboardIfEnabled() and showSoftKeyboard() calls then do nothing.
                toggleSoftKeyboard(true);
                break;
            }
            case 101 : {
                showDialog(dialog_key_shortcuts);
                break;
            }
            case 25 : {
                // finish leads to onDestroy, which disconnects the session.
                finish();
                break;
            }
            // switch zoom/mouse mode
            case 21 : {
                // The current title encodes the mode. If it reads menu_scroll_mouse, the view
                // switches to trackball mode 2 and the item shows the arrow title and icon;
                // otherwise it switches to mode 1 and shows the mouse ones. This must stay
                // consistent with onMenuOpened.
                String scroll = getResources().getString(ResourceIds.getId(this, "string", "menu_scroll_mouse"));
                if (item.getTitle().equals(scroll)) {
                    item.setTitle(ResourceIds.getId(this, "string", "menu_scroll_arrow"));
                    item.setIcon(ResourceIds.getId(this, "drawable", "ic_menu_arrow"));
                    remoteView.setTrackballMode((byte) 2);
                } else {
                    item.setIcon(ResourceIds.getId(this, "drawable", "ic_menu_mouse"));
                    item.setTitle(ResourceIds.getId(this, "string", "menu_scroll_mouse"));
                    remoteView.setTrackballMode((byte) 1);
                }
                break;
            }
            default :
                // Unknown ids return false, so the event is not treated as consumed.
                return false;
        }
        return true;
    }

    // presses the '+' separated keys in order, then releases them in reverse order
    static void sendKeyCombination(RemoteActivity activity, String keys) {
        // Empty or null tokens are skipped, so stray separators add no keys.
        Tokenizer keyTokenizer = new Tokenizer(keys, '+');
        ArrayList<String> keyArraylist = new ArrayList<String>();
        while (keyTokenizer.hasMoreTokens()) {
            String token = keyTokenizer.nextToken();
            if (token == null || token.length() == 0)
                continue;
            keyArraylist.add(token);
        }
        int count = keyArraylist.size();
        String[] tokens = new String[count];
        keyArraylist.toArray(tokens);
        // For "CONTROL+ALT+DELETE" this sends down CONTROL, ALT, DELETE, then up DELETE, ALT,
        // CONTROL, so each modifier is held until the keys after it are released.
        for (int i = 0; i < count; i++) {
            // Unlike pressKey, a name that keyCodeFor does not know is still sent, with code 0.
            // Each code is looked up again for the release loop.
            int keyCode = activity.keyCodeFor(tokens[i]);
            activity.remoteView.onKeyDownRemote(keyCode);
        }
        for (int i = count - 1; i >= 0; i--) {
            int keyCode = activity.keyCodeFor(tokens[i]);
            activity.remoteView.onKeyUpRemote(keyCode);
        }
    }

    /**
     * Sends one key press and release; names that keyCodeFor maps to 0 are ignored.
     */
    public final void pressKey(String keyName) {
        int keyCode = keyCodeFor(keyName);
        if (keyCode != 0) {
            remoteView.onKeyDownRemote(keyCode);
            remoteView.onKeyUpRemote(keyCode);
        }
    }

    /**
     * Maps a command name to a remote key code, or to 0 when the name is not listed. Matching is
     * exact and case-sensitive, and a null command throws. Letters, digits and symbols go through
     * getKeyCode and mapCharToRemote, and every other key (the keypad's ADD and MULTIPLY too) goes
     * through mapKeyToRemote.
     */
    final int keyCodeFor(String command) {
        int kc = 0;
        // Every name in this chain is distinct, so at most one branch matches. Letters are looked
        // up through their lowercase char. DIVIDE and SLASH both resolve through '/', and MINUS
        // and SUBTRACT both through '-', so each pair gives the same code.
        if (command.equals("CONTROL"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_CTRL_LEFT);
        else if (command.equals("SHIFT"))
            kc = remoteView.mapKeyToRemote(59);
        else if (command.equals("ALT"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_ALT_LEFT);
        else if (command.equals("ALTGR"))
            kc = remoteView.mapKeyToRemote(58);
        else if (command.equals("WIN"))
            kc = remoteView.mapKeyToRemote(117);
        else if (command.equals("A"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('a'));
        else if (command.equals("B"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('b'));
        else if (command.equals("C"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('c'));
        else if (command.equals("D"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('d'));
        else if (command.equals("E"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('e'));
        else if (command.equals("F"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('f'));
        else if (command.equals("G"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('g'));
        else if (command.equals("H"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('h'));
        else if (command.equals("I"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('i'));
        else if (command.equals("J"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('j'));
        else if (command.equals("K"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('k'));
        else if (command.equals("L"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('l'));
        else if (command.equals("M"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('m'));
        else if (command.equals("N"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('n'));
        else if (command.equals("O"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('o'));
        else if (command.equals("P"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('p'));
        else if (command.equals("Q"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('q'));
        else if (command.equals("R"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('r'));
        else if (command.equals("S"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('s'));
        else if (command.equals("T"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('t'));
        else if (command.equals("U"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('u'));
        else if (command.equals("V"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('v'));
        else if (command.equals("W"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('w'));
        else if (command.equals("X"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('x'));
        else if (command.equals("Y"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('y'));
        else if (command.equals("Z"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('z'));
        else if (command.equals("0"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('0'));
        else if (command.equals("1"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('1'));
        else if (command.equals("2"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('2'));
        else if (command.equals("3"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('3'));
        else if (command.equals("4"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('4'));
        else if (command.equals("5"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('5'));
        else if (command.equals("6"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('6'));
        else if (command.equals("7"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('7'));
        else if (command.equals("8"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('8'));
        else if (command.equals("9"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('9'));
        else if (command.equals("ADD"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_NUMPAD_ADD);
        else if (command.equals("BACK_SLASH"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('\\'));
        else if (command.equals("BACK_SPACE"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_DEL);
        else if (command.equals("CLOSE_BRACKET"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode(']'));
        else if (command.equals("COMMA"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode(','));
        else if (command.equals("DELETE"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_FORWARD_DEL);
        else if (command.equals("DIVIDE"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('/'));
        else if (command.equals("DOWN"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_DPAD_DOWN);
        else if (command.equals("EQUALS"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('='));
        else if (command.equals("END"))
            kc = remoteView.mapKeyToRemote(123);
        else if (command.equals("ENTER"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_ENTER);
        else if (command.equals("ESCAPE"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_ESCAPE);
        else if (command.equals("F1"))
            kc = remoteView.mapKeyToRemote(131);
        else if (command.equals("F2"))
            kc = remoteView.mapKeyToRemote(132);
        else if (command.equals("F3"))
            kc = remoteView.mapKeyToRemote(133);
        else if (command.equals("F4"))
            kc = remoteView.mapKeyToRemote(134);
        else if (command.equals("F5"))
            kc = remoteView.mapKeyToRemote(135);
        else if (command.equals("F6"))
            kc = remoteView.mapKeyToRemote(136);
        else if (command.equals("F7"))
            kc = remoteView.mapKeyToRemote(137);
        else if (command.equals("F8"))
            kc = remoteView.mapKeyToRemote(138);
        else if (command.equals("F9"))
            kc = remoteView.mapKeyToRemote(139);
        else if (command.equals("F10"))
            kc = remoteView.mapKeyToRemote(140);
        else if (command.equals("F11"))
            kc = remoteView.mapKeyToRemote(141);
        else if (command.equals("F12"))
            kc = remoteView.mapKeyToRemote(142);
        else if (command.equals("HOME"))
            kc = remoteView.mapKeyToRemote(122);
        else if (command.equals("INSERT"))
            kc = remoteView.mapKeyToRemote(124);
        else if (command.equals("LEFT"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_DPAD_LEFT);
        else if (command.equals("MINUS"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('-'));
        else if (command.equals("MULTIPLY"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_NUMPAD_MULTIPLY);
        else if (command.equals("OPEN_BRACKET"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('['));
        else if (command.equals("PAGE_DOWN"))
            kc = remoteView.mapKeyToRemote(25);
        else if (command.equals("PAGE_UP"))
            kc = remoteView.mapKeyToRemote(24);
        else if (command.equals("PERIOD"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('.'));
        else if (command.equals("PAUSE"))
            kc = remoteView.mapKeyToRemote(121);
        else if (command.equals("PRINTSCREEN"))
            kc = remoteView.mapKeyToRemote(10018);
        else if (command.equals("RIGHT"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_DPAD_RIGHT);
        else if (command.equals("SCROLL_LOCK"))
            kc = remoteView.mapKeyToRemote(116);
        else if (command.equals("SEMICOLON"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode(';'));
        else if (command.equals("SLASH"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('/'));
        else if (command.equals("SPACE"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_SPACE);
        else if (command.equals("SUBTRACT"))
            kc = remoteView.mapCharToRemote(remoteView.getKeyCode('-'));
        else if (command.equals("TAB"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_TAB);
        else if (command.equals("UP"))
            kc = remoteView.mapKeyToRemote(KeyEvent.KEYCODE_DPAD_UP);

        // kc stays 0 when no name matched.
        return kc;
    }

    /* Dialog & Toast Related Code */
    static final int dialog_connecting = 1;
    /**
     * Dialog ids shared by showDialog and onCreateDialog: 1 is the connecting progress dialog and
     * 3 the shortcut list, while the help dialog uses the literal 2.
     */
    final static int dialog_key_shortcuts = 3;

    public final void showToastResId(int id) {
        // Duration 1 is Toast.LENGTH_LONG. Toasts need a thread with a Looper, so these are meant
        // to be called from the UI thread.
        Toast.makeText(this, id, 1).show();
    }

    public final void showToast(String string) {
        Toast.makeText(this, string, 1).show();
    }

    /**
     * showDialog calls this once per id and reuses the result, so the shortcut list reflects
     * keyList as it was when first shown, and progressDialog keeps pointing at the single
     * connecting dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case dialog_connecting : {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait while connecting ...");
                progressDialog.setIndeterminate(true);
                // Being cancelable lets the back key close it.
                progressDialog.setCancelable(true);
                progressDialog
                        .setOnCancelListener(new CancelDialogListener(this));
                dialog = progressDialog;
                break;
            }
            case 2 : {
                Resources res = getResources();
                // The title is the app name, a space, the version name (empty if it cannot be
                // read) and a newline.
                String message = res.getString(ResourceIds.getId(this, "string","app_name")) + " " + getVersionName(this) + "\n";

                dialog = new AlertDialog.Builder(this).setTitle(
                        message).setMessage(ResourceIds.getId(this, "string", "key_map_msg")).setPositiveButton(
                        ResourceIds.getId(this, "string", "confirm"), new NoOpClickListener(this)).create();
                break;
            }
          
            case dialog_key_shortcuts : {
                // ItemClickListener reads the clicked index from the same keyList passed to
                // setItems.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(ResourceIds.getId(this, "string", "keys_title"))
                        .setItems(keyList, new ItemClickListener(this)).create();
                break;
            }
            default :
                // Any other id returns null, so no dialog is created for it.
                break;
        }
        return dialog;
    }

    @Override
    public void onLowMemory() {
        // Warns the user with a long toast before the superclass handles the event.
        showToastResId(ResourceIds.getId(this, "string", "low_memory"));
        super.onLowMemory();
    }

    @Override
    public final void onConnected() {
        // Closes the connecting dialog once the session is up; the checks make a repeated call, or
        // one after onDestroy cleared the field, do nothing.
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // hard keyboard event
        if (hardKeyboardHidden != newConfig.hardKeyboardHidden) {
            // Example: sliding a hardware keyboard out gives HARDKEYBOARDHIDDEN_NO, so the key
            // toolbar is shown; hiding the keyboard again hides the toolbar. An unchanged state
            // skips this step.
            hardKeyboardHidden = newConfig.hardKeyboardHidden;
            setKeyLayoutVisible( (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? true : false);
        }
        // The view is redrawn on every configuration change that reaches this method.
        remoteView.invalidate();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Get versionName
     * 
     * @param context
     *            : app context
     * @return versionName
     */

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Stays empty when the package info cannot be found.
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context
                    .getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Get versionCode
     * 
     * @param context
     *            : app context
     * @return versionCode
     */

    public static int getVersionCode(Context context) {
        // Stays 0 when the package info cannot be found.
        int versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context
                    .getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /* Control Keyboard Input Method */
    final public void setKeyLayoutVisible(boolean state) {
        // Does nothing when show_ctrl_pref turned the toolbar off or either view is missing. GONE,
        // unlike INVISIBLE, also frees the toolbar's layout space.
        if (!showCtrlKeys || remoteView == null || keyLayout == null)
            return;
        if (state) {
            keyLayout.setVisibility(View.VISIBLE);
        } else {
            keyLayout.setVisibility(View.GONE);
        }
    }

    // input
    private InputMethodManager inputMethodManager;

    /**
     * Looks the service up on first use and caches it; synchronized so that concurrent first calls
     * share one lookup.
     */
    private synchronized InputMethodManager getInputMethodManager() {
        if (inputMethodManager == null)
            inputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        return inputMethodManager;
    }

    /**
     * Show the soft keyboard unless it is disabled
     */
    @Override
    final public void showSoftKeyboard() {
        if (!this.keyboardDisabled)
            getInputMethodManager().showSoftInput(this.remoteView, 0);
    }

    // toggle the soft keyboard unless it is disabled
    @Override
    final public void toggleSoftKeyboardIfEnabled() {
        if (!this.keyboardDisabled) {
            toggleSoftKeyboard(false);
        }
    }

    /**
     * Set from keyboard_pref in onCreate and forced to true by toggleSoftKeyboard(true); nothing
     * in this class sets it back to false.
     */
    private boolean keyboardDisabled = false;

    // show or hide the keyboard
    @Override
    final public void toggleSoftKeyboard(boolean disableLater) {
        // Always shows the key toolbar and toggles the soft keyboard, whatever disableLater is.
        // Passing true also blocks later keyboard requests.
        setKeyLayoutVisible(true);
        if (disableLater) {
            this.keyboardDisabled = true;
        }
        int keyboardHidden = getResources().getConfiguration().keyboardHidden;
        // toggleSoftInput flips the current soft keyboard state, showing it if hidden and hiding
        // it if shown.
        getInputMethodManager().toggleSoftInput(0, 0);
    }

    private SoundEffects soundEffects;

    /**
     * soundEffects is created in onCreate, so a call before that throws.
     */
    public final void playSoundEffect(int effect) {
        soundEffects.play(effect);
    }

    // shows dialog id (1: connecting) from any thread
    public final void showDialogOnUiThread(final int id) {
        // showDialog must run on the UI thread, so the call goes through runOnUiThread, which runs
        // it at once when already there and posts it otherwise.
        runOnUiThread(() -> showDialog(id));
    }

    // the soft keyboard's composing state, as RemoteInputConnection reports it
    final void setComposingActive(boolean active) {
    }

    /**
     * Taken from show_ctrl_pref, default true; when false, setKeyLayoutVisible leaves the key
     * toolbar as the layout declares it.
     */
    private boolean showCtrlKeys;

    // the hard keyboard state onConfigurationChanged last saw
    private int hardKeyboardHidden;

    /**
     * The pckeyLayout container holding the Ctrl, Alt, Esc, Tab and Del buttons.
     */
    private View keyLayout;

    /**
     * Orientation code read in onCreate: 4 gives landscape, 2 portrait, and other values leave it
     * unchanged.
     */
    public int orientation;

    /**
     * Shortcut combinations shown by dialog 3, each a '+' separated list of names understood by
     * keyCodeFor.
     */
    String[] keyList;
}

/**
 * Listener for the help dialog's confirm button; the click does nothing itself, and the
 * AlertDialog closes on its own.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener(RemoteActivity activity) {
        this.activity = activity;
    }

    final RemoteActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // do nothing
    }

}

/**
 * Turns a row click in the shortcuts dialog into the matching key combination.
 */
class ItemClickListener implements DialogInterface.OnClickListener {
    ItemClickListener(RemoteActivity activity) {
        this.activity = activity;
    }

    final RemoteActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the index of the clicked row in keyList, the same array passed to setItems.
        RemoteActivity.sendKeyCombination(activity, activity.keyList[which]);
    }

}

/**
 * Attached to the connecting dialog: cancelling it ends the activity.
 */
class CancelDialogListener implements DialogInterface.OnCancelListener {
    CancelDialogListener(RemoteActivity activity) {
        this.activity = activity;
    }

    final RemoteActivity activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }

}
