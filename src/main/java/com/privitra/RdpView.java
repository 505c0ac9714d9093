/*
 * Remote desktop view that turns a launch request into RDP connection settings, loads a keyboard
 * layout, allocates a drawing surface and starts an RdpConnectionThread once layout is ready.
 * Settings come from intent extras or, when the "id" extra holds anything other than -999, from a
 * saved ServerDatabase record, and both sources feed one option bit mask that is decoded the same
 * way afterwards. Keys, pointer actions, swipes and Unicode characters become InputEvent objects
 * of type 0, 1 or 2 placed on eventQueue. Input is dropped while connection is null or not
 * connected; onStopRemote shuts the thread down and onReleaseResources frees the canvas.
 */
package com.privitra;

import rdp.RdpFlags;
import rdp.client.protocol.RdpConnection;
import rdp.codec.BitmapHandler;
import rdp.model.ConnectionSettings;

import com.privitra.common.util.ResourceIds;
import com.privitra.util.CountdownTimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.InputStream;

public class RdpView extends AbstractRemoteView {

    /**
     * Canvas built over bitmap by initSurface with the content size and rdpSettings;
     * onReleaseResources releases and nulls it, and onSurfaceSized and zoomToFit skip their canvas
     * work while it is null.
     */
    RdpCanvas remoteSurface = null;

    private Context context;

    /**
     * True after onPress queues a button-down; sendPointer clears it, so onRelease only calls
     * moveMouse when no pointer move was sent in between.
     */
    private boolean dragging;
    /**
     * Taken from option bit 0x1000; it exchanges the 4096 and 8192 button codes used by the press,
     * release and drag events.
     */
    private boolean swapButtons;
    /**
     * Set only from option bit 0x400 in onLayoutReady; nothing in this class clears it.
     */
    boolean scaleToFit;

    MultiTouchHandler touchHandler;
    /**
     * Set by unlockScreen; together with a non-null touchHandler it routes every touch to that
     * handler instead of the superclass.
     */
    boolean gestureEnabled;

    ConnectionSettings rdpSettings;
    BitmapHandler fileCache = null;
    /**
     * A null connection counts as disconnected in isSessionConnected, which gates every input
     * path.
     */
    RdpConnection connection = null;
    InputReader remoteInput;
    /**
     * Filled by every input method; pointer and Unicode paths test it for null, but the key paths
     * rely on isSessionConnected alone.
     */
    InputEventThread eventQueue;
    /**
     * Started by onLayoutReady only after the surface exists; onStopRemote shuts it down and nulls
     * it.
     */
    private RdpConnectionThread updateThread = null;

    public RdpView(Context context) {
        this(context, null);
    }

    public RdpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RdpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        debugLog.info("start rdp view...");

        rdpSettings = new ConnectionSettings();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference is stored as a string, so a non-numeric value makes the constructor throw
        // NumberFormatException; values under 6 are raised to 6, e.g. "3" gives 6 while "10" stays
        // 10.
        rdpSettings.maxFrameRate = Integer.parseInt(prefs.getString("buffer_size_pref", "6"));
        if (rdpSettings.maxFrameRate < 6)
            rdpSettings.maxFrameRate = 6;
    }

    public void setFileCache(BitmapHandler fileCache) {
        this.fileCache = fileCache;
    }

    @Override
    public final void onDisconnected() {
    }

    /**
     * Returns true once bitmap and remoteSurface exist; on any Throwable, such as OutOfMemoryError
     * from a large bitmap, it disposes the view, shows the described error, finishes the activity
     * and returns false, so onLayoutReady starts no connection thread.
     */
    private boolean initSurface() {
        try {
            // In fit-to-screen mode the bitmap is square with the larger side, e.g. 1280x800
            // content gives a 1280x1280 bitmap, while the canvas is still told 1280x800.
            if (fitToScreen) {
                int size = Math.max(contentWidth, contentHeight);
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            } else {
                bitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.RGB_565);
            }
            remoteSurface = new RdpCanvas(bitmap, contentWidth, contentHeight, this, rdpSettings);
            debugLog.info("init local surface.... server=" + rdpSettings.host + " port"
                    + rdpSettings.port + " width=" + contentWidth + " height=" + contentHeight
                    + " cache enabled=" + isDrawingCacheEnabled());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            dispose();
            remoteActivity.showToast(describeError(e));
            remoteActivity.finish();
        }
        return false; // Fail
    }

    /**
     * Reads the connection settings, loads the keyboard layout and starts the connection thread.
     */
    @Override
    protected final void onLayoutReady() {
        Log.i("REMOTE", "RDP start remoting...");

        Bundle extras = remoteActivity.getIntent().getExtras();
        // Extras must be present; -999 is also the default when no "id" extra is given, so every
        // setting then comes from the extras below.
        Long id = extras.getLong("id", -999);
        // The remote desktop size is the view's content size at the moment layout becomes ready.
        rdpSettings.desktopWidth = contentWidth;
        rdpSettings.desktopHeight = contentHeight;
        int flags = 0;

        if (id == -999) // not saved connection
        {
            rdpSettings.host = extras.getString("server");
            String port = extras.getString("port");

            if (port != null)
                rdpSettings.port = Integer.parseInt(port);

            String username = extras.getString("user");

            if (username != null)
                rdpSettings.username = username;

            String password = extras.getString("password");

            if (password != null)
                rdpSettings.password = password;

            // Colour depth defaults to 16 when the extra is missing.
            int colorValue = extras.getInt("color", 16);

            rdpSettings.setColourDepth(colorValue); // Sets colour depth

            // The option mask is kept in flags for the shared decoding after both branches; in
            // both branches bit 0x01 selects the console session.
            flags = extras.getInt("options", 0);

            rdpSettings.connectToConsole = (flags & 0x01) != 0;

            // The keyboard layout defaults to 0x0409, decimal 1033, which also names the fallback
            // layout resource below.
            rdpSettings.localeId = extras.getInt("keyboard", 0x0409);

            // Bit 0x800 sets graphicsLevel 3; the saved branch applies the same rule.
            if ((flags & 0x0000800) != 0) {
                rdpSettings.graphicsLevel = 3;
            }

            String domain = extras.getString("domain");
            if (domain != null) {
                rdpSettings.domain = domain;
            }

            String program = extras.getString("program");
            if (program != null) {
                rdpSettings.alternateShell=program;
            }
            String folder = extras.getString("folder");
            if (folder != null) {
                rdpSettings.shellWorkingDirectory=folder;
            }

            String asHost = extras.getString("as_host");
            // A missing or empty gateway host leaves gatewayHostname untouched.
            if (asHost != null) {
                if (asHost.length() > 0) {
                    rdpSettings.gatewayHostname=asHost;
                }
            }

        } else // saved connection
        {
            // Saved records fill the same fields: getPre1 gives the domain, getPath the program,
            // getPre3 the folder, getPre2 the gateway host, and getSoundFlags the whole option
            // mask, not only sound bits.
            ServerDatabase db = ServerDatabase.getInstance(remoteActivity.getApplicationContext());
            db.open();
            Cursor cursor = db.queryServerById(id);

            rdpSettings.host=ServerDatabase.getHost(cursor);
            String portStr = ServerDatabase.getPort(cursor);
            if (portStr != null) {
                rdpSettings.port=Integer.parseInt(portStr);
            }

            String username = ServerDatabase.getUser(cursor);
            if (username != null) {
                rdpSettings.username=username;
            }
            String password = ServerDatabase.getPassword(cursor);
            if (password != null) {
                rdpSettings.password=password;
            }
            rdpSettings.setColourDepth(ServerDatabase.getColorDepth(cursor));
            flags = ServerDatabase.getSoundFlags(cursor);
            rdpSettings.connectToConsole = (flags & 0x0001) != 0;
            rdpSettings.localeId = ServerDatabase.getKeyboardLayout(cursor);

            String domain = ServerDatabase.getPre1(cursor);
            if (domain != null) {
                rdpSettings.domain = domain;
            }

            String program = ServerDatabase.getPath(cursor);
            if (program != null) {
                rdpSettings.alternateShell = program;
            }
            String folder = ServerDatabase.getPre3(cursor);
            if (folder != null) {
                rdpSettings.shellWorkingDirectory = folder;
            }

            String asHost = ServerDatabase.getPre2(cursor);
            if (asHost != null) {
                if (asHost.length() > 0) {
                    rdpSettings.gatewayHostname = asHost;
                }
            }

            if ((flags & 0x0000800) != 0) {
                rdpSettings.graphicsLevel = 3;
            }

            cursor.close();
        }

        // Decoded the same way for both sources: 0x02 clipboard, 0x04 drives, 0x40 audio
        // recording, 0x80 light mode, and light mode also stops sendUnicodeChar from queuing
        // anything.
        rdpSettings.redirectClipboard = (flags & 0x02) != 0;
        rdpSettings.redirectDrives = (flags & 0x04) != 0;
        rdpSettings.remoteAudioRecording = (flags & 0x40) != 0;
        rdpSettings.useLightMode = (flags & 0x80) != 0;

        // Recording is never kept on: when bit 0x40 is set the flag is cleared again and the
        // record_ent string resource is shown as a toast instead.
        if (rdpSettings.remoteAudioRecording) {
            rdpSettings.remoteAudioRecording = false;
            remoteActivity.showToastResId(ResourceIds.getId(remoteActivity, "string", "record_ent"));
        }

        // Bit 0x10 gives audio mode 2 and takes precedence over 0x08, which gives 0; with neither
        // set the mode is 1, e.g. flags 0x18 give 2 and flags 0x08 give 0.
        if ((flags & 0x10) != 0)
            rdpSettings.audioMode = 2;
        else if ((flags & 0x08) != 0)
            rdpSettings.audioMode = 0;
        else
            rdpSettings.audioMode = 1;

        // Without bit 0x20, performanceFlags keeps whatever value ConnectionSettings starts with.
        if ((flags & 0x20) != 0) {
            rdpSettings.performanceFlags = RdpFlags.REDUCED_PERFORMANCE;
        }


        if ((flags & 0x00000400) != 0) {
            scaleToFit = true;
        }

        // Bit 0x100 selects session type 1, otherwise 0.
        rdpSettings.sessionType = (flags & 0x00000100) != 0 ? 1 : 0;

        // NLA is on unless bit 0x200 is set, so a mask of 0 enables it.
        rdpSettings.useNla = (flags & 0x00000200) == 0;

        swapButtons = (flags & 0x00001000) != 0;

        // a program starting with "||" is started as a RemoteApp
        if (rdpSettings.alternateShell != null && rdpSettings.alternateShell.startsWith("||")) {
            rdpSettings.remoteAppMode = true;
            // The "||" prefix stays in remoteAppProgram, the folder becomes the command line and
            // both shell fields are blanked, e.g. program "||app" with folder "a.txt" gives
            // program "||app" and command line "a.txt"; setScrolling then relies on remoteAppMode
            // rather than the now empty shell.
            rdpSettings.remoteAppProgram = rdpSettings.alternateShell;
            rdpSettings.remoteAppCmdLine = rdpSettings.shellWorkingDirectory;
            rdpSettings.shellWorkingDirectory = "";
            rdpSettings.alternateShell = "";
        } else {
            rdpSettings.remoteAppMode = false;
        }

        debugLog.debug("width = " + rdpSettings.desktopWidth + " height "
                + rdpSettings.desktopHeight + " leagacyMode =" + rdpSettings.useLightMode);
        int keyboardIdentifier = (int) rdpSettings.localeId;
        // The layout file is the raw resource "k" plus the decimal locale id, e.g. 0x0409 gives
        // "k1033"; a missing resource yields id 0, which falls back to k1033 and marks the table
        // noFile.
        int keyboardId = ResourceIds.getId(remoteActivity, "raw", "k" + Integer.toString(keyboardIdentifier));
        if (keyboardId == 0) {
            keyboardId = ResourceIds.getId(remoteActivity, "raw", "k" + 1033);
            keyTable.noFile = true;
        }
        else
            keyTable.noFile = false;

        Log.i("REMOTE", "kdb layout:" + keyboardIdentifier + " resId:" + keyboardId + " hasFile:" + !keyTable.noFile);

        Resources res = getContext().getResources();
        InputStream stream = res.openRawResource(keyboardId);
        keyTable.load(stream);
        // These three locale ids still load their own layout resource first, then zero localeId
        // and turn on unicodeMode.
        if (keyboardIdentifier == 99999 || keyboardIdentifier == 99998
                || keyboardIdentifier == 99997) {
            rdpSettings.localeId = 0;
            unicodeMode = true;
        }

        // This field is static, so ConnectionSettings log output goes to the debugLog of the view
        // that most recently became ready.
        ConnectionSettings.defaultLogSink = debugLog;
        // A failed allocation has already finished the activity, so the thread is started only on
        // success.
        if (initSurface()) {
            updateThread = new RdpConnectionThread(this);
            updateThread.start();
        }
    }

    /**
     * Every remote input path checks this before queuing an event.
     */
    private final boolean isSessionConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * When the modifiers are held, Ctrl (29) and Alt (56) presses are sent before the key, and
     * onKeyUpRemote releases them after the key in reverse order, so the modifiers wrap the key on
     * the remote side.
     */
    @Override
    public final void onKeyDownRemote(int key) {
        if (isSessionConnected()) {
            if (ctrlDown)
                queueScancode(0, 29);
            
            if (altDown)
                queueScancode(0, 56);
            
            debugLog.trace("sending sancode down:" + key);
            queueScancode(0, key);
            
        }
    }

    @Override
    public final void onKeyUpRemote(int key) {
        if (isSessionConnected()) {
            debugLog.trace("sending sancode up:" + key);
            // A pressed value of 49152 marks a release, while 0 marks a press.
            queueScancode(49152, key);
            
            if (altDown)
                queueScancode(49152, 56);
            if (ctrlDown)
                queueScancode(49152, 29);
        }
    }

    /**
     * Builds a type-0 event with the press or release value in pressed and the scancode in
     * keyCode; eventQueue must already exist because the key callers check only the connection.
     */
    private void queueScancode(int pressed, int keyCode)
    {
        InputEvent event = new InputEvent(this, 0);
        event.pressed = pressed;
        event.keyCode = keyCode; 
        eventQueue.enqueue(event);

    }

    /**
     * Clearing updateThread also makes onSurfaceSized ignore later size changes and keeps a second
     * call from shutting the thread down again.
     */
    @Override
    protected final void onStopRemote() {
        setConnected(false);
        if (updateThread != null) {
            updateThread.shutdown();
            updateThread = null;
        }
    }

    /**
     * Maps an Android key code to a remote scan code; unmapped keys give 0.
     */
    @Override
    public final int mapKeyToRemote(int keyCode) {
        // Starts at 1, which Escape and Clear keep; keys the outer switch does not list fall to
        // the nested switch, whose default gives 0. Volume and page keys share codes, 201 up and
        // 209 down, and both Shift keys give 42.
        int localKeyModifiers = 1;

        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                localKeyModifiers = 211;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                localKeyModifiers = 29;
                break;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                localKeyModifiers = 70;
                break;
            case KeyEvent.KEYCODE_META_LEFT:
                localKeyModifiers = 219;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                localKeyModifiers = 199;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                localKeyModifiers = 207;
                break;
            case KeyEvent.KEYCODE_INSERT:
                localKeyModifiers = 210;
                break;
            case KeyEvent.KEYCODE_F1:
                localKeyModifiers = 59;
                break;
            case KeyEvent.KEYCODE_F2:
                localKeyModifiers = 60;
                break;
            case KeyEvent.KEYCODE_F3:
                localKeyModifiers = 61;
                break;
            case KeyEvent.KEYCODE_F4:
                localKeyModifiers = 62;
                break;
            case KeyEvent.KEYCODE_F5:
                localKeyModifiers = 63;
                break;
            case KeyEvent.KEYCODE_F6:
                localKeyModifiers = 64;
                break;
            case KeyEvent.KEYCODE_F7:
                localKeyModifiers = 65;
                break;
            case KeyEvent.KEYCODE_F8:
                localKeyModifiers = 66;
                break;
            case KeyEvent.KEYCODE_F9:
                localKeyModifiers = 67;
                break;
            case KeyEvent.KEYCODE_F10:
                localKeyModifiers = 68;
                break;
            case KeyEvent.KEYCODE_F11:
                localKeyModifiers = 87;
                break;
            case KeyEvent.KEYCODE_F12:
                localKeyModifiers = 88;
                break;
            // application-defined key codes
            case 10000:
                localKeyModifiers = 41;
                break;
            case 10018:
                localKeyModifiers = 183;
                break;
            default:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        localKeyModifiers = 200;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        localKeyModifiers = 208;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        localKeyModifiers = 203;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        localKeyModifiers = 205;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        localKeyModifiers = 28;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        localKeyModifiers = 201;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        localKeyModifiers = 209;
                        break;
                    case KeyEvent.KEYCODE_CLEAR:
                        break;
                    case KeyEvent.KEYCODE_ALT_LEFT:
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        localKeyModifiers = 56;
                        break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        localKeyModifiers = 42;
                        break;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        localKeyModifiers = 42;
                        break;
                    case KeyEvent.KEYCODE_TAB:
                        localKeyModifiers = 15;
                        break;
                    case KeyEvent.KEYCODE_SPACE:
                        localKeyModifiers = 57;
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        localKeyModifiers = 14;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        localKeyModifiers = 221;
                        break;
                    case KeyEvent.KEYCODE_PAGE_UP:
                        localKeyModifiers = 201;
                        break;
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        localKeyModifiers = 209;
                        break;
                    case KeyEvent.KEYCODE_CAPS_LOCK:
                        localKeyModifiers = 58;
                        break;
                    case KeyEvent.KEYCODE_SCROLL_LOCK:
                        localKeyModifiers = 70;
                        break;
                    case KeyEvent.KEYCODE_META_LEFT:
                        localKeyModifiers = 219;
                        break;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        localKeyModifiers = 220;
                        break;
                    case KeyEvent.KEYCODE_BREAK:
                        localKeyModifiers = 157;
                        break;
                    case KeyEvent.KEYCODE_NUM_LOCK:
                        localKeyModifiers = 69;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_0:
                        localKeyModifiers = 82;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_1:
                        localKeyModifiers = 79;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_2:
                        localKeyModifiers = 80;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_3:
                        localKeyModifiers = 81;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_4:
                        localKeyModifiers = 75;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_5:
                        localKeyModifiers = 76;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_6:
                        localKeyModifiers = 77;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_7:
                        localKeyModifiers = 71;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_8:
                        localKeyModifiers = 72;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_9:
                        localKeyModifiers = 73;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                        localKeyModifiers = 53;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                        localKeyModifiers = 55;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                        localKeyModifiers = 74;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_ADD:
                        localKeyModifiers = 78;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_DOT:
                        localKeyModifiers = 83;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_COMMA:
                        localKeyModifiers = 51;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        localKeyModifiers = 28;
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_EQUALS:
                        localKeyModifiers = 13;
                        break;
                    default:
                        localKeyModifiers = 0;
                        break;
                }
                break;
        }
        return localKeyModifiers;
    }

    /**
     * Characters pass through unchanged.
     */
    @Override
    public final int mapCharToRemote(int keyCode) {
        return keyCode;
    }

    /**
     * Delay handed to the CountdownTimer that moveMouse starts.
     */
    private static final long DRAG_DELAY = 999;

    /**
     * Sends a pointer move first, which clears dragging, then queues a button-down at the same
     * point with 0x8000 set and sets dragging; swapping these two steps would leave dragging
     * false. The button code is 4096, or 8192 with swapButtons, e.g. 4096 | 0x8000 = 36864.
     */
    @Override
    public final void onPress(int x, int y) {
        if (eventQueue == null || !isSessionConnected()) {
            return;
        }
        sendPointer(x, y, 0);
        InputEvent event = new InputEvent(this, 1);
        event.flags = 32769;
        event.pressed = (swapButtons ? 8192 : 4096) | 0x8000;
        event.keyCode = x;
        event.extra = y;
        eventQueue.enqueue(event);
        dragging = true;
    }

    /**
     * Queues the button-up, the same code without 0x8000; if no pointer move followed the press,
     * moveMouse then compares the release point with lastEventX and lastEventY.
     */
    @Override
    public final void onRelease(int x, int y) {
        if (eventQueue == null || !isSessionConnected()) {
            return;
        }
        InputEvent event = new InputEvent(this, 1);
        event.flags = 32769;
        event.pressed = swapButtons ? 8192 : 4096;
        event.keyCode = x;
        event.extra = y;
        eventQueue.enqueue(event);
        if (dragging) {
            moveMouse(x, y, true);
        }
    }

    /**
     * When both offsets are under 15, any pending CountdownTimer is cancelled and nothing starts;
     * otherwise only a call with fromPress true starts a CountdownTimer that runs
     * ViewUpdateCallback for x and y after DRAG_DELAY. E.g. last event (100, 100) and release at
     * (110, 120): dy is 20, so the timer starts.
     */
    private void moveMouse(int x, int y, boolean fromPress) {
        if (Math.abs(lastEventX - x) < 15
                && Math.abs(lastEventY - y) < 15) {
            CountdownTimer.cancelPending();
            return;
        }
        if (!fromPress )
            return;
        new CountdownTimer(DRAG_DELAY, new ViewUpdateCallback(this, x, y), false).start();

    }

    /**
     * Uses the opposite button code from onPress, 8192 or 4096 when swapped, so a press and a drag
     * send different buttons; the leading pointer move clears dragging and this method does not
     * set it again.
     */
    @Override
    public final void onDragStartRemote(int x, int y) {
        if (eventQueue == null || !isSessionConnected()) {
            return;
        }
        sendPointer(x, y, 0);
        InputEvent event = new InputEvent(this, 1);
        event.flags = 32769;
        event.pressed = (swapButtons ? 4096 : 8192) | 0x8000;
        event.keyCode = x;
        event.extra = y;
        eventQueue.enqueue(event);
    }

    /**
     * Releases the button chosen by onDragStartRemote, the same code without 0x8000.
     */
    @Override
    public final void onDragEndRemote(int x, int y) {
        if (eventQueue == null || !isSessionConnected()) {
            return;
        }
        InputEvent event = new InputEvent(this, 1);
        event.flags = 32769;
        event.pressed = swapButtons ? 4096 : 8192;
        event.keyCode = x;
        event.extra = y;
        eventQueue.enqueue(event);
    }

    @Override
    public final void sendPointer(int x, int y, int button) {
        if (!isSessionConnected() || eventQueue == null) {
            return;
        }

        // Button 2 sends 10240 and any other value 2048, as a type-1 event at x and y; each move
        // clears dragging, so a following onRelease skips moveMouse.
        int remoteButton = button == 2 ? 10240 : 2048;
        InputEvent event = new InputEvent(this, 1);
        event.flags = 32769;
        event.pressed = remoteButton;
        event.keyCode = x;
        event.extra = y;
        eventQueue.enqueue(event);

        dragging = false; 
    }

    /**
     * The null check makes a repeated call do nothing.
     */
    @Override
    protected final void onReleaseResources() {
        if (remoteSurface != null)
            remoteSurface.release();
        remoteSurface = null;
    }

    @Override
    public final void onSwipe(boolean isLeftToRight, int x, int y) {
        if (eventQueue == null || !isSessionConnected()) {
            return;
        }
        InputEvent event = new InputEvent(this, 1);
        event.flags = 32769;
        event.keyCode = x;
        event.extra = y;
        if (isLeftToRight) {
            // A swipe is a single pointer event, 33664 for left to right and 33408 otherwise, with
            // no separate release queued.
            event.pressed = 33664;
        } else {
            event.pressed = 33408;
        }
        eventQueue.enqueue(event);
    }

    @Override
    protected final boolean sendUnicodeChar(int unicodeChar) {
        // Queues a type-2 event with unicodeChar set; returns false without queuing in light mode,
        // while disconnected or before eventQueue exists.
        if (!rdpSettings.useLightMode && isSessionConnected() && eventQueue != null) {
            InputEvent event = new InputEvent(this, 2);
            event.unicodeChar = unicodeChar;
            eventQueue.enqueue(event);
            return true;
        }
        return false;
    }

    // touch remoting is on: MultiTouchHandler gets the touches (TouchRemotingListener)
    final void unlockScreen() {
        gestureEnabled = true;
    }

    /**
     * Does nothing when no activity is attached.
     */
    public final void showConnectingDialog() {
        if (remoteActivity != null) {
            remoteActivity.showDialogOnUiThread(RemoteActivity.dialog_connecting);
        }
    }

    /**
     * Touches go to touchHandler only after unlockScreen has enabled gestures and a handler
     * exists, and the event then counts as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (gestureEnabled && touchHandler != null) {
            touchHandler.handleMotionEvent(event);
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Only the end of a three-finger gesture deactivates CountdownTimer.
     */
    @Override
    public final void onGestureEnd(int finger) {
        if (finger == 3) {
            CountdownTimer.setActive(false);
        }
    }

    /**
     * Ignored in RemoteApp mode, before the thread and canvas exist, and after onStopRemote; the
     * connection thread is given the new size before the canvas is resized.
     */
    @Override
    public final void onSurfaceSized(int width, int height) {
        if (updateThread != null && remoteSurface != null && !rdpSettings.remoteAppMode) {
            updateThread.redirect(width, height);
            remoteSurface.setSize(width, height);
        }
    }

    /**
     * Scrolling is forced off in RemoteApp mode or when a non-empty alternate shell is set,
     * whatever the caller asks; the null check covers calls made before rdpSettings is assigned.
     */
    @Override
    protected final void setScrolling(boolean allowScroll) {
        if (rdpSettings != null
                && (rdpSettings.remoteAppMode || (rdpSettings.alternateShell != null && rdpSettings.alternateShell.length() > 0))) {
            allowScroll = false;
        }
        super.setScrolling(allowScroll);
    }

    @Override
    public final void zoomToFit() {
        // In RemoteApp mode the remote window is first resized to the content size; a failure is
        // only printed, so the superclass zoom still runs.
        if (rdpSettings.remoteAppMode && remoteSurface != null) {
            try {
                remoteSurface.updateWindowSize(contentWidth, contentHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.zoomToFit();
    }

}
