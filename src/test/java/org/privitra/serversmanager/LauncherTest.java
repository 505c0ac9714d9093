package org.privitra.serversmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import com.privitra.RdpSearchProvider;
import com.privitra.ServerDatabase;
import com.privitra.common.util.ResourceIds;
import com.privitra.data.io.DataTransfer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import rdp.model.ConnectionSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.FrameworkDialogs.class)
public class LauncherTest {

  /**
   * Robolectric's showDialog prepares a dialog before creating it, and only the first time; this
   * keeps the framework's order: create once, then prepare before every show.
   */
  @Implements(Activity.class)
  public static class FrameworkDialogs extends ShadowActivity {
    @RealObject private Activity activity;
    private final Map<Integer, Dialog> made = new HashMap<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      try {
        Dialog dialog = made.get(id);
        if (dialog == null) {
          Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
          create.setAccessible(true);
          made.put(id, dialog = (Dialog) create.invoke(activity, id));
          dialog.create();
        }
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(activity, id, dialog);
        dialog.show();
        return true;
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** The database is a process-wide singleton; each test starts with its own. */
  @Before
  public void freshDatabase() throws Exception {
    Field instance = ServerDatabase.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private static ServerDatabase db() {
    ServerDatabase db = ServerDatabase.getInstance(RuntimeEnvironment.getApplication());
    db.open();
    return db;
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T view(Object in, String name) {
    int id = ResourceIds.getId(RuntimeEnvironment.getApplication(), "id", name);
    return (T) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id));
  }

  private static void type(Activity a, String name, String text) {
    ((EditText) view(a, name)).setText(text);
  }

  /** Every cell of every row, row by row. */
  private static List<String> cells(Cursor c) {
    List<String> all = new ArrayList<>();
    for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
      for (int i = 0; i < c.getColumnCount(); i++) {
        all.add(c.getString(i));
      }
    }
    c.close();
    return all;
  }

  /** A long-press menu choice on list row {@code position}. */
  private static RoboMenuItem rowItem(int itemId, int position) {
    return new RoboMenuItem(itemId) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, position);
      }
    };
  }

  private static void confirm(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void serverEditWritesEveryColumnAndEditsIt() {
    ServerEdit add = Robolectric.buildActivity(ServerEdit.class).setup().get();
    type(add, "server_address", "rdp.example");
    type(add, "user_name", "alice");
    type(add, "server_port", "3390");
    type(add, "password", "secret");
    type(add, "domain", "LAB");
    type(add, "program_path", "C:\\App\\run.exe");
    View folder = view(add, "working_directory");
    folder.getOnFocusChangeListener().onFocusChange(folder, true);
    view(add, "resolution").performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    ((Spinner) view(add, "keyboard")).setSelection(2);
    ((Spinner) view(add, "color")).setSelection(3);
    ((Spinner) view(add, "orientation")).setSelection(1);
    ((CheckBox) view(add, "opt_clipboard")).setChecked(true);
    ((CheckBox) view(add, "opt_drives")).setChecked(true);
    ((CheckBox) view(add, "opt_nla")).setChecked(false);
    ((CheckBox) view(add, "opt_swap")).setChecked(true);
    view(add, "save").performClick();
    assertTrue(add.isFinishing());
    List<String> row = cells(db().queryServers("_id"));
    // _id, title, host, port, resolution, protocol, user, pwd, sound, card, path, int1, pre1..pre4, int2
    List<String> expected = new ArrayList<>(Arrays.asList(row.get(0), "alice@rdp.example", "rdp.example", "3390",
        "1024x768", "RDP", "alice", "secret", "" + (0x2 | 0x4 | 0x200 | 0x1000), "1031", "C:\\App\\run.exe", "24",
        "LAB", null, "C:\\App\\", null, "4"));
    assertEquals(expected, row);

    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerEdit.class)
        .putExtra("_id", Long.parseLong(row.get(0)));
    ServerEdit edit = Robolectric.buildActivity(ServerEdit.class, intent).setup().get();
    type(edit, "server_address", "other.example");
    view(edit, "save").performClick();
    expected.set(1, "alice@other.example");
    expected.set(2, "other.example");
    assertEquals(expected, cells(db().queryServers("_id")));
  }

  @Test
  public void emptyHostKeepsSaveOff() {
    ServerEdit add = Robolectric.buildActivity(ServerEdit.class).setup().get();
    View save = view(add, "save");
    type(add, "user_name", "bob");
    assertFalse(save.isEnabled());
    type(add, "server_address", "h");
    assertTrue(save.isEnabled());
    type(add, "server_address", "");
    assertFalse(save.isEnabled());
  }

  @Test
  public void shortcutsAddEditDeleteReload() {
    ShortcutList list = Robolectric.buildActivity(ShortcutList.class).setup().get();
    ListAdapter shown = list.getListAdapter();
    assertEquals(7, shown.getCount());
    list.onContextItemSelected(rowItem(2, 0));
    AlertDialog keys = ShadowAlertDialog.getLatestAlertDialog();
    ((Spinner) view(keys, "Spinner01")).setSelection(1);
    Spinner key = view(keys, "Spinner04");
    key.setSelection(Arrays.asList(list.getResources().getStringArray(
        ResourceIds.getId(list, "array", "keys"))).indexOf("F5"));
    confirm(keys);
    assertEquals("CONTROL+F5", shown.getItem(7));
    list.onContextItemSelected(rowItem(3, 7));
    assertEquals("CONTROL", ((Spinner) view(keys, "Spinner01")).getSelectedItem());
    ((Spinner) view(keys, "Spinner01")).setSelection(2);
    confirm(keys);
    list.onContextItemSelected(rowItem(1, 0));
    String stored = db().getShortcuts();
    assertEquals(ServerDatabase.defaultShortcuts().substring("CONTROL+ALT+DELETE\t".length()) + "\tALT+F5", stored);
    list.onContextItemSelected(rowItem(4, 0));
    confirm(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(7, shown.getCount());
    assertEquals(ServerDatabase.defaultShortcuts(), db().getShortcuts());
  }

  @Test
  public void exportThenImportGivesTheSameRows() throws Exception {
    ServerDatabase db = db();
    long first = db.insertServer("tab\there", "h1", "3389", "0x0", "RDP", "u", "p|w\\", 6, 1033, null, 16, null, null,
        "line\nbreak", 0, null);
    db.insertServer("two", "h2", "3390", "800x600", "RDP", "", "", 0, 1031, "C:\\x", 24, "D", "gw", "", 4, "vm");
    db.getShortcuts();
    List<String> servers = cells(db.queryServers("_id"));
    List<String> options = cells(db.queryAllOptions());
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    File serverData = new File(dir, "servers.data");
    File optionData = new File(dir, "options.data");
    DataTransfer.exportTable("servers", db.queryServers("_id"), ServerDatabase.SERVER_COLUMNS, serverData, '\t');
    DataTransfer.exportTable("options", db.queryAllOptions(), ServerDatabase.OPTION_COLUMNS, optionData, '|');
    db.deleteServer(first);
    db.insertServer("three", "h3", "1", "0x0", "RDP", "", "", 0, 0, null, 8, null, null, null, 0, null);
    db.insertOption("version", "9");
    DataTransfer.importTable(db.getDatabase(), serverData, '\t');
    DataTransfer.importTable(db.getDatabase(), optionData, '|');
    assertEquals(servers, cells(db.queryServers("_id")));
    assertEquals(options, cells(db.queryAllOptions()));
  }

  @Test
  public void rdpFileInUtf16ImportsAsServer() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Work.rdp");
    String text = "full address:s:rdp.example:3390\r\nusername:s:LAB\\alice\r\ndesktopwidth:i:1280\r\n"
        + "desktopheight:i:720\r\ngatewayhostname:s:gw.example\r\n";
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[] {(byte) 0xff, (byte) 0xfe});
      out.write(text.getBytes(StandardCharsets.UTF_16LE));
    }
    db().insertServerFromConnection(new ConnectionSettings(file), "Work");
    Cursor c = db().queryServers("_id");
    assertEquals(Arrays.asList("Work", "rdp.example", "3390", "1280x720", "alice", "LAB", "gw.example"),
        Arrays.asList(ServerDatabase.getTitle(c), ServerDatabase.getHost(c), ServerDatabase.getPort(c),
            ServerDatabase.getResolution(c), ServerDatabase.getUser(c), ServerDatabase.getPre1(c),
            ServerDatabase.getPre2(c)));
    c.close();
  }

  @Test
  public void searchSuggestionsByHost() {
    ServerDatabase db = db();
    db.insertServer("one", "alpha.example", "3389", "0x0", "RDP", "", "", 0, 0, null, 16, null, null, null, 0, null);
    long beta = db.insertServer("two", "beta.example", "3390", "0x0", "RDP", "ann", "", 0, 0, null, 16, null, null,
        null, 0, null);
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://com.privitra.RdpSearchProvider/search_suggest_query/BETA"), null, null, null, null);
    assertEquals(Arrays.asList("" + beta, "beta.example", "Port:3390 user:ann", "" + beta), cells(c));
    assertTrue(ServerDatabase.getInstance(RuntimeEnvironment.getApplication()).deleteServer(beta));
  }
}
