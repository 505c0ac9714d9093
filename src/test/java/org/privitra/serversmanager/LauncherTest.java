/*
 * Robolectric tests drive the launcher from its MAIN intent and follow each screen it starts by
 * peeking the next started intent and building that activity, so one test can go from the list to
 * the editor to a live session. A shadow replaces Activity.showDialog so that each dialog is
 * created once and prepared before every show, which lets a test refill a dialog it already holds.
 * Each test gets a fresh ServerDatabase singleton, and every controller made through start is torn
 * down afterwards. Assertions read back database rows as flat cell lists, list titles, toasts and
 * the ConnectionSettings a session built.
 */
package org.privitra.serversmanager;

import static com.privitra.RemoteActivityTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import com.privitra.AbstractRemoteView;
import com.privitra.RemoteActivity;
import com.privitra.RemotePreferenceActivity;
import com.privitra.ServerDatabase;
import com.privitra.common.util.ResourceIds;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import rdp.model.ConnectionSettings;

/**
 * The launcher as the app starts it (ServersList from its MAIN intent), with the screens it opens. The
 * sessions it starts go to the xrdp that .ci/servers runs (rdp.host, rdp.tls.port); the test that opens
 * one leaves PNGs of the launcher and the session in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.FrameworkDialogs.class, qualifiers = "w1024dp-h768dp")
public class LauncherTest {
  /**
   * Host and port of the server that sessions really connect to; both can be overridden with
   * system properties and fall back to a local default.
   */
  static final String HOST = System.getProperty("rdp.host", "127.0.0.1");
  static final String PORT = System.getProperty("rdp.tls.port", "33891");
  /**
   * Each controller built by start, kept so closeScreens can pause, stop and destroy it after the
   * test.
   */
  private final List<ActivityController<?>> started = new ArrayList<>();

  /**
   * Robolectric's showDialog prepares a dialog before creating it, and only the first time; this
   * keeps the framework's order: create once, then prepare before every show.
   */
  @Implements(Activity.class)
  public static class FrameworkDialogs extends ShadowActivity {
    @RealObject private Activity activity;
    /**
     * Dialogs already built by this activity's shadow, keyed by dialog id; a later showDialog with
     * the same id reuses the entry, so onCreateDialog runs at most once per id.
     */
    private final Map<Integer, Dialog> made = new HashMap<>();

    /**
     * The Bundle argument is not passed on; only the one-argument onCreateDialog and the
     * two-argument onPrepareDialog are called.
     */
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      try {
        Dialog dialog = made.get(id);
        if (dialog == null) {
          // Both callbacks are protected on Activity, so they are reached through reflection with
          // setAccessible.
          Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
          create.setAccessible(true);
          made.put(id, dialog = (Dialog) create.invoke(activity, id));
          // create() builds the dialog's views before the first prepare, so onPrepareDialog can
          // find views inside it.
          dialog.create();
        }
        // Prepare runs on every show, including the first, so a reused dialog is refilled from the
        // activity's current state.
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(activity, id, dialog);
        dialog.show();
        return true;
      } catch (ReflectiveOperationException e) {
        // Reflection failures are rethrown unchecked so the calling test fails at once.
        throw new RuntimeException(e);
      }
    }
  }

  /** The database is a process-wide singleton; each test starts with its own. */
  @Before
  public void freshDatabase() throws Exception {
    // Clearing the static field makes the next getInstance build a new database object instead of
    // reusing one left over from an earlier test.
    Field instance = ServerDatabase.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @After
  public void closeScreens() {
    for (ActivityController<?> c : started) {
      c.pause().stop().destroy();
    }
  }

  private static ServerDatabase db() {
    ServerDatabase db = ServerDatabase.getInstance(RuntimeEnvironment.getApplication());
    // Opened on every call, because the shared instance can be closed elsewhere, as the search
    // provider and a session do in the tests below.
    db.open();
    return db;
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T view(Object in, String name) {
    // View ids are looked up by resource name at runtime through ResourceIds, so these tests name
    // views as strings.
    int id = ResourceIds.getId(RuntimeEnvironment.getApplication(), "id", name);
    // Only an Activity or a Dialog is expected; anything else fails the cast to Dialog.
    return (T) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id));
  }

  private static void type(Activity a, String name, String text) {
    ((EditText) view(a, name)).setText(text);
  }

  /** Every cell of every row, row by row. */
  private static List<String> cells(Cursor c) {
    List<String> all = new ArrayList<>();
    // Rows are read in cursor order and each column as a string, so two rows of three columns give
    // six entries; an empty cursor gives an empty list. The cursor is closed afterwards.
    for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
      for (int i = 0; i < c.getColumnCount(); i++) {
        all.add(c.getString(i));
      }
    }
    c.close();
    return all;
  }

  /** A long-press menu choice on list row {@code position} whose row id is {@code id}. */
  private static RoboMenuItem rowItem(int itemId, int position, long id) {
    return new RoboMenuItem(itemId) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        // A null target view is passed; the screens under test get the row's position and id from
        // this menu info.
        return new AdapterView.AdapterContextMenuInfo(null, position, id);
      }
    };
  }

  private static void confirm(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs work the click posted, so the test's next assertions see its
    // effect.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private <T extends Activity> T start(Class<T> screen, Intent intent) {
    // setup takes the activity through create, start and resume before the test touches it.
    ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
    started.add(c);
    return c.get();
  }

  /** The launcher as the app starts it. */
  private ServersList launch() {
    return start(ServersList.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** The screen the launcher started last, as the system starts it. */
  private <T extends Activity> T next(Activity from, Class<T> screen) {
    // Peeking leaves the intent queued; finish later consumes it with getNextStartedActivity to
    // deliver the result.
    Intent intent = shadowOf(from).peekNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return start(screen, intent);
  }

  /** The started screen's result goes back to the launcher. */
  private static void finish(ServersList list, Activity screen) {
    // The result goes back with the started screen's result code and no data, for the intent that
    // started it.
    shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(screen).getResultCode(), null);
  }

  private static ConnectionSettings settings(RemoteActivity session) {
    // Reflection reads the session view's settings object, the values a connection would use.
    Object view = ReflectionHelpers.getField(session, "remoteView");
    return ReflectionHelpers.getField(view, "rdpSettings");
  }

  private static long insert(String title, String host, String port, String user) {
    // Defaults for a plain row: resolution 0x0, protocol RDP, empty password, options 0, locale
    // 1033 and colour depth 16.
    return db().insertServer(title, host, port, "0x0", "RDP", user, "", 0, 1033, null, 16, null, null, null, 0, null);
  }

  private static List<String> titles(ServersList list) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getListAdapter().getCount(); i++) {
      titles.add(ServerDatabase.getTitle((Cursor) list.getListAdapter().getItem(i)));
    }
    return titles;
  }

  private static long colours(Bitmap b) {
    if (b == null) {
      return 0;
    }
    // Counts distinct pixel values; a null bitmap counts 0, and a blank frame counts 1.
    int[] px = new int[b.getWidth() * b.getHeight()];
    // The pixels are copied while holding the bitmap's monitor.
    synchronized (b) {
      b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }
    return Arrays.stream(px).distinct().count();
  }

  @Test
  public void addAndEditServerReachRowAndSession() {
    ServersList list = launch();
    view(list, "add").performClick();
    ServerEdit add = next(list, ServerEdit.class);
    type(add, "server_address", HOST);
    type(add, "user_name", "alice");
    type(add, "server_port", PORT);
    type(add, "password", "secret");
    type(add, "domain", "LAB");
    type(add, "program_path", "C:\\App\\run.exe");
    View folder = view(add, "working_directory");
    // Only focus is given to the working folder; the saved row still holds C:\App\, the program
    // path up to its last backslash.
    folder.getOnFocusChangeListener().onFocusChange(folder, true);
    view(add, "resolution").performClick();
    // The third resolution choice is stored as 1024x768 in the row below.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    ((Spinner) view(add, "keyboard")).setSelection(2);
    ((Spinner) view(add, "color")).setSelection(3);
    ((Spinner) view(add, "orientation")).setSelection(1);
    ((CheckBox) view(add, "opt_clipboard")).setChecked(true);
    ((CheckBox) view(add, "opt_drives")).setChecked(true);
    ((CheckBox) view(add, "opt_nla")).setChecked(false);
    ((CheckBox) view(add, "opt_swap")).setChecked(true);
    view(add, "save").performClick();
    // Delivering the editor's result lets the launcher reload its list before the rows are read.
    finish(list, add);
    List<String> row = cells(db().queryServers("_id"));
    // _id, title, host, port, resolution, protocol, user, pwd, sound, card, path, int1, pre1..pre4, int2
    List<String> expected = new ArrayList<>(Arrays.asList(row.get(0), "alice@" + HOST, HOST, PORT, "1024x768", "RDP",
        "alice", "secret", "" + (0x2 | 0x4 | 0x200 | 0x1000), "1031", "C:\\App\\run.exe", "24", "LAB", null,
        "C:\\App\\", null, "4"));
    assertEquals(expected, row);

    // Context item 3 on row 0 opens the editor for that server's id.
    list.onContextItemSelected(rowItem(3, 0, Long.parseLong(row.get(0))));
    ServerEdit edit = next(list, ServerEdit.class);
    type(edit, "user_name", "bob");
    view(edit, "save").performClick();
    finish(list, edit);
    // Only the user changed, yet the title follows it, since the title is rebuilt as user@host.
    expected.set(1, "bob@" + HOST);
    expected.set(6, "bob");
    assertEquals(expected, cells(db().queryServers("_id")));
    assertEquals(Arrays.asList("bob@" + HOST), titles(list));

    list.getListView().performItemClick(null, 0, Long.parseLong(row.get(0)));
    RemoteActivity session = next(list, RemoteActivity.class);
    ConnectionSettings s = settings(session);
    // The session reads everything from the saved row, including the folder derived from the
    // program path.
    assertEquals(Arrays.asList(HOST, PORT, "bob", "secret", "LAB", "C:\\App\\run.exe", "C:\\App\\", "1031", "24",
        "1024x768", "true true false false"),
        Arrays.asList(s.host, "" + s.port, s.username, s.password, s.domain, s.alternateShell, s.shellWorkingDirectory,
            "" + s.localeId, "" + s.colourDepth, s.desktopWidth + "x" + s.desktopHeight,
            s.redirectClipboard + " " + s.redirectDrives + " " + s.useNla + " " + s.connectToConsole));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, session.getRequestedOrientation());
  }

  @Test
  public void emptyHostKeepsSaveOff() {
    ServersList list = launch();
    view(list, "add").performClick();
    ServerEdit add = next(list, ServerEdit.class);
    View save = view(add, "save");
    type(add, "user_name", "bob");
    // A user name alone leaves save disabled; it turns on only while the host field has text, and
    // turns off again when the host is cleared.
    assertFalse(save.isEnabled());
    type(add, "server_address", "h");
    assertTrue(save.isEnabled());
    type(add, "server_address", "");
    assertFalse(save.isEnabled());
  }

  @Test
  public void copyThenDeleteServer() {
    long first = insert("first", "h1", "3389", "u");
    insert("second", "h2", "3389", "u");
    insert("third", "h3", "3389", "u");
    ServersList list = launch();
    assertEquals(Arrays.asList("first", "second", "third"), titles(list));
    // Context item 13 copies the row; the copy is appended at the end with " (Copy)" after the
    // title.
    list.onContextItemSelected(rowItem(13, 0, first));
    assertEquals(Arrays.asList("first", "second", "third", "first (Copy)"), titles(list));
    // Context item 1 deletes the original; the copy at position 2 keeps host h1.
    list.onContextItemSelected(rowItem(1, 0, first));
    assertEquals(Arrays.asList("second", "third", "first (Copy)"), titles(list));
    assertEquals("h1", ServerDatabase.getHost((Cursor) list.getListAdapter().getItem(2)));
  }

  @Test
  public void searchByHostAndSuggestions() {
    insert("one", "alpha.example", "3389", "");
    long beta = insert("two", "beta.example", "3390", "ann");
    ServersList found = start(ServersList.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "beta"));
    assertEquals(Arrays.asList("two"), titles(found));
    // The suggestion query is in upper case yet finds beta.example, so matching ignores case. Each
    // suggestion row holds the id, the host, a port and user line, and the id again.
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://com.privitra.RdpSearchProvider/search_suggest_query/BETA"), null, null, null, null);
    assertEquals(Arrays.asList("" + beta, "beta.example", "Port:3390 user:ann", "" + beta), cells(c));
    found.onContextItemSelected(rowItem(1, 0, beta)); // the provider closed the shared database
    assertEquals(Arrays.asList("one"), titles(found));
  }

  @Test
  public void shortcutsAddEditDeleteReload() {
    ServersList launcher = launch();
    shadowOf(launcher).clickMenuItem(4);
    ShortcutList list = next(launcher, ShortcutList.class);
    ListAdapter shown = list.getListAdapter();
    // The launcher opens the shortcut list, which starts with the seven default shortcuts.
    assertEquals(7, shown.getCount());
    list.onContextItemSelected(rowItem(2, 0, 0));
    AlertDialog keys = ShadowAlertDialog.getLatestAlertDialog();
    ((Spinner) view(keys, "Spinner01")).setSelection(1);
    Spinner key = view(keys, "Spinner04");
    key.setSelection(Arrays.asList(list.getResources().getStringArray(
        ResourceIds.getId(list, "array", "keys"))).indexOf("F5"));
    confirm(keys);
    assertEquals("CONTROL+F5", shown.getItem(7));
    // Editing row 7 shows the same dialog object again, and prepare has refilled it with that
    // entry's modifier.
    list.onContextItemSelected(rowItem(3, 7, 7));
    assertEquals("CONTROL", ((Spinner) view(keys, "Spinner01")).getSelectedItem());
    ((Spinner) view(keys, "Spinner01")).setSelection(2);
    confirm(keys);
    list.onContextItemSelected(rowItem(1, 0, 0));
    String stored = db().getShortcuts();
    // Shortcuts are stored as one tab-joined string: deleting row 0 drops the leading
    // CONTROL+ALT+DELETE, and the edited entry is added at the end.
    assertEquals(ServerDatabase.defaultShortcuts().substring("CONTROL+ALT+DELETE\t".length()) + "\tALT+F5", stored);
    list.onContextItemSelected(rowItem(4, 0, 0));
    // Context item 4 with confirmation restores the defaults, so the list is back to seven
    // entries.
    confirm(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(7, shown.getCount());
    assertEquals(ServerDatabase.defaultShortcuts(), db().getShortcuts());
  }

  @Test
  public void exportThenImportGivesTheSameRows() {
    ServerDatabase db = db();
    // The title holds a tab, the password a pipe and a backslash, and a later field a newline, so
    // the export and import must carry these characters through unchanged.
    long first = db.insertServer("tab\there", "h1", "3389", "0x0", "RDP", "u", "p|w\\", 6, 1033, null, 16, null, null,
        "line\nbreak", 0, null);
    db.insertServer("two", "h2", "3390", "800x600", "RDP", "", "", 0, 1031, "C:\\x", 24, "D", "gw", "", 4, "vm");
    db.getShortcuts();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ServersList list = launch();
    List<String> servers = cells(db.queryServers("_id"));
    List<String> options = cells(db.queryAllOptions());
    ServersList found = start(ServersList.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "h2"));
    // The export runs from a search showing one server, yet the file still holds every row.
    shadowOf(found).clickMenuItem(5); // a search shows one server; the export still holds them all
    File saved = new File(Environment.getExternalStorageDirectory(), "remote/servers.data");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to " + saved.getPath() + ", "));
    // Changes made after the export: a row removed, one added and an option added.
    db.deleteServer(first);
    insert("three", "h3", "1", "");
    db.insertOption("version", "9");
    // The import brings back exactly the exported rows, row ids included, and options, dropping
    // the changes made after the export.
    shadowOf(list).clickMenuItem(6);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Loaded from " + saved.getPath() + ", "));
    assertEquals(servers, cells(db.queryServers("_id")));
    assertEquals(options, cells(db.queryAllOptions()));
    assertEquals(Arrays.asList("tab\there", "two"), titles(list));
  }

  @Test
  public void rdpFileInUtf16ImportsAsServer() throws Exception {
    ServersList list = launch();
    // Without mounted storage, the import reports that there are no files.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    shadowOf(list).clickMenuItem(7);
    assertEquals(list.getString(ResourceIds.getId(list, "string", "nofiles")), ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File file = new File(Environment.getExternalStorageDirectory(), "Work.RDP");
    String text = "full address:s:rdp.example:3390\r\nusername:s:LAB\\alice\r\ndesktopwidth:i:1280\r\n"
        + "desktopheight:i:720\r\ngatewayhostname:s:gw.example\r\n";
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A little-endian byte order mark is written before the UTF-16LE text.
      out.write(new byte[] {(byte) 0xff, (byte) 0xfe});
      out.write(text.getBytes(StandardCharsets.UTF_16LE));
    }
    shadowOf(list).clickMenuItem(7);
    Cursor c = (Cursor) list.getListAdapter().getItem(0);
    // The title comes from the file name without its upper-case extension, and LAB\alice splits
    // into user alice and domain LAB; the gateway lands in the second extra column.
    assertEquals(Arrays.asList("Work", "rdp.example", "3390", "1280x720", "alice", "LAB", "gw.example"),
        Arrays.asList(ServerDatabase.getTitle(c), ServerDatabase.getHost(c), ServerDatabase.getPort(c),
            ServerDatabase.getResolution(c), ServerDatabase.getUser(c), ServerDatabase.getPre1(c),
            ServerDatabase.getPre2(c)));
  }

  @Test
  public void lockFromSettingsLiftedByLoginOnlyWithTheRightPassword() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    ServersList unlocked = launch();
    shadowOf(unlocked).clickMenuItem(9);
    RemotePreferenceActivity settings = next(unlocked, RemotePreferenceActivity.class);
    ((EditTextPreference) settings.findPreference("volume_pref")).setText("pw");
    ((CheckBoxPreference) settings.findPreference("menu_pref")).setChecked(true);
    ServersList list = launch();
    // A launcher started while locked hides the add button and options menu item 2.
    assertEquals(View.INVISIBLE, view(list, "add").getVisibility());
    Menu menu = shadowOf(list).getOptionsMenu();
    list.onPrepareOptionsMenu(menu);
    assertFalse(menu.findItem(2).isVisible());
    shadowOf(list).clickMenuItem(12);
    AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) view(login, "password_edit")).setText("nope");
    // A wrong password leaves the lock on.
    confirm(login);
    assertTrue(prefs.getBoolean("menu_pref", false));
    shadowOf(list).clickMenuItem(12);
    ((EditText) view(login, "password_edit")).setText("pw");
    confirm(login);
    assertFalse(prefs.getBoolean("menu_pref", true));
    // Once the right password clears menu_pref, a new launcher shows the add button again.
    assertEquals(View.VISIBLE, view(launch(), "add").getVisibility());
  }

  @Test
  public void homeScreenShortcutStartsThatServer() throws Exception {
    insert("one", "h1", "3389", "");
    long id = insert("two", HOST, PORT, "carol");
    ServersList list = launch();
    // Context item 11 on the second row broadcasts a home-screen shortcut request for that server.
    list.onContextItemSelected(rowItem(11, 1, id));
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    Intent install = sent.get(sent.size() - 1);
    assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
    assertEquals("two", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    // the launcher takes it from an app holding its permission, and starts the session from outside the app
    PackageManager pm = list.getPackageManager();
    assertEquals(PackageManager.PERMISSION_GRANTED,
        pm.checkPermission("com.android.launcher.permission.INSTALL_SHORTCUT", list.getPackageName()));
    assertTrue(pm.getActivityInfo(new ComponentName(list, RemoteActivity.class), 0).exported);
    // The shortcut's intent, started on its own, opens a session with that row's host, port and
    // user.
    RemoteActivity session = start(RemoteActivity.class, install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
    assertEquals(Arrays.asList(HOST, PORT, "carol"),
        Arrays.asList(settings(session).host, "" + settings(session).port, settings(session).username));
    // a suggestion's data URI holds the row id: the launcher starts that server's session
    ServersList viewed = start(ServersList.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.privitra.RdpSearchProvider/servers/" + id)));
    // A view intent whose URI ends with the row id makes the launcher start a session with that id
    // as an extra.
    assertEquals(id, next(viewed, RemoteActivity.class).getIntent().getLongExtra("id", -1));
    viewed.onContextItemSelected(rowItem(1, 0, id)); // the session closed the shared database
    assertEquals(Arrays.asList("one"), titles(viewed));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void tapOnServerOpensItsSessionOnXrdp() throws Exception {
    // Options 0x200 and an empty program give a plain desktop session at 800x600.
    long id = db().insertServer("xrdp", HOST, PORT, "800x600", "RDP", "", "", 0x200, 1033, "", 16, "", "", "", 0, null);
    ServersList list = launch();
    png("launcher", list.getWindow().getDecorView());
    list.getListView().performItemClick(null, 0, id);
    RemoteActivity session = next(list, RemoteActivity.class);
    AbstractRemoteView view = ReflectionHelpers.getField(session, "remoteView");
    for (long end = System.currentTimeMillis() + 20000; !view.isConnected() || colours(ReflectionHelpers.getField(view, "bitmap")) < 3;
        SystemClock.sleep(50)) { // connected, and the server's login screen drawn
      // Each pass idles the main looper so posted UI work runs, then sleeps 50 ms; the 20-second
      // deadline fails the test if the session has not connected and drawn at least three colours.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue("timed out: session", System.currentTimeMillis() < end);
    }
    png("launcher-session", session.getWindow().getDecorView());
  }
}
