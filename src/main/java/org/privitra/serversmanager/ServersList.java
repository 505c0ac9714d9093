/*
 * Shows the saved server entries from ServerDatabase in a list activity and turns list clicks and
 * menu choices into launching, editing, copying, deleting, exporting or importing entries.
 * onCreate reads preferences and opens the database. It then picks a host search, a single row
 * named by the intent's URI, or the full sorted list, and passes that choice to loadList. Every
 * later change calls loadList again to rebuild the adapter. The options and context menus are both
 * built by buildMenu and both dispatch through handleMenuAction with a row id, while the menuPref
 * flag trims menus and buttons until checkPassword clears it.
 */
package org.privitra.serversmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.privitra.AbstractRemoteView;
import com.privitra.RemoteActivity;
import com.privitra.RemotePreferenceActivity;
import com.privitra.ServerDatabase;
import com.privitra.common.util.ResourceIds;
import com.privitra.data.io.DataTransfer;

import rdp.model.ConnectionSettings;

import java.io.File;
import java.io.IOException;

public class ServersList
  extends ListActivity
{
  /**
   * Obtained from ServerDatabase.getInstance and opened in onCreate; onDestroy closes it.
   */
  private ServerDatabase database;
  /**
   * Cursor behind the current list adapter; each loadList replaces it and hands it to
   * startManagingCursor so the activity handles its lifecycle.
   */
  private Cursor cursor;
  /**
   * Row count of the current cursor; onPrepareOptionsMenu uses it so row-dependent items are
   * disabled on an empty list.
   */
  private int rowCount = 0;
  /**
   * Version code stored in the options table before this launch overwrote it; 0 when no value was
   * stored or the stored value did not parse.
   */
  private int storedVersion = 0;
  /**
   * Restricted mode: when true, the add and settings buttons are hidden and the menus are trimmed.
   * It is package-private so checkPassword can clear it.
   */
  boolean menuPref = false;
  /**
   * Column that sorts the full list, read from orderby_pref with "_id" as the default.
   */
  private String orderBy = null;
  /**
   * Sort column used by the most recent loadList; onActivityResult compares against it to skip a
   * reload when the preference is unchanged.
   */
  private String lastOrderBy;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.getId(this, "layout", "serverslist"));
    String title = getResources().getString(ResourceIds.getId(this, "string", "app_name")) + " " + RemoteActivity.getVersionName(this);
    setTitle(title);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    this.orderBy = settings.getString("orderby_pref", "_id");
    this.menuPref = settings.getBoolean("menu_pref", false);
    // Writes the device's ANDROID_ID under id_pref on every launch; commit writes it
    // synchronously.
    settings.edit().putString("id_pref", Settings.Secure.getString(getContentResolver(), "android_id")).commit();
    // With DEFAULT_KEYS_SHORTCUT, key presses the activity does not handle are tried as menu
    // shortcuts.
    setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
    registerForContextMenu(getListView());
    this.database = ServerDatabase.getInstance(getApplicationContext());
    this.database.open();
    Intent intent = getIntent();
    Cursor c = null;
    Long rowId = null;
    // A search intent lists the hosts matching the query. Otherwise a numeric last path segment of
    // the intent data picks one row, so a URI ending in "/5" gives rowId 5. A non-numeric segment
    // leaves rowId null and the full list is shown.
    if ("android.intent.action.SEARCH".equals(intent.getAction()))
    {
      String searchTerm = intent.getStringExtra("query");
      c = this.database.queryServersByHost(searchTerm);
    }
    else
    {
      Uri uri = intent.getData();
      if (uri != null)
      {
        String path = uri.getLastPathSegment();
        if (path != null) {
          try
          {
            rowId = Long.parseLong(path);
          }
          catch (NumberFormatException e) {}
        }
      }
    }
    // c is non-null only for a search, so loadList falls back to rowId or to the full list.
    loadList(c, rowId);
    int storedVersion = 0;
    // The "version" option holds the version code of the previous run. It is read before being
    // overwritten so the next launch sees this run's code.
    Cursor options = this.database.queryOption("version");
    int currentVersion = RemoteActivity.getVersionCode(this);
    if (options.moveToFirst())
    {
      String val = ServerDatabase.getOptionValue(options);
      long id = ServerDatabase.getId(options);
      // A missing or unparsable value leaves storedVersion at 0.
      if (val != null) {
        try
        {
          storedVersion = Integer.parseInt(val);
        }
        catch (NumberFormatException e) {}
      }
      // The existing row is updated by its id, so a second "version" row is never added.
      this.database.updateOption(id, "version", String.valueOf(currentVersion));
    }
    else
    {
      // On the first launch no row exists yet, so one is inserted.
      this.database.insertOption("version", String.valueOf(currentVersion));
    }
    options.close();
    this.storedVersion = storedVersion;
    Log.i("RDP", title);
    // One listener instance serves all four buttons.
    ServersListButtonListener buttonListener = new ServersListButtonListener(this, (byte)0);
    findViewById(ResourceIds.getId(this, "id", "back")).setOnClickListener(buttonListener);
    findViewById(ResourceIds.getId(this, "id", "search")).setOnClickListener(buttonListener);
    View addButton = findViewById(ResourceIds.getId(this, "id", "add"));
    View settingsButton = findViewById(ResourceIds.getId(this, "id", "settings"));
    // In restricted mode the add and settings buttons get no listener; INVISIBLE keeps their space
    // in the layout.
    if (this.menuPref)
    {
      settingsButton.setVisibility(View.INVISIBLE);
      addButton.setVisibility(View.INVISIBLE);
    }
    else
    {
      addButton.setOnClickListener(buttonListener);
      settingsButton.setOnClickListener(buttonListener);
    }
  }
  
  /**
   * Called through showDialog. Id 1 builds a notes message with a single confirm button. Ids 2 and
   * 3 build a login dialog whose confirm button passes the inflated view to
   * PasswordConfirmListener. Any other id returns null.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 1: 
      String title = getResources().getString(ResourceIds.getId(this, "string", "notes_title")) + " " + RemoteActivity.getVersionName(this);
      dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(ResourceIds.getId(this, "string", "key_map_msg")).setPositiveButton(ResourceIds.getId(this, "string", "confirm"), new ServersListNoOpClickListener(this)).create();
      break;
    case 2: 
    case 3: 
      LayoutInflater factory = LayoutInflater.from(this);
      View v;
      // Id 2 inflates the text-entry layout and id 3 the password layout; the rest of the builder
      // is shared.
      if (id == 2)
      {
        v = factory.inflate(ResourceIds.getId(this, "layout", "alert_dialog_text_entry"), null);
      }
      else
      {
        v = factory.inflate(ResourceIds.getId(this, "layout", "password"), null);
      }
      dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(ResourceIds.getId(this, "string", "menu_login")).setView(v).setNegativeButton(ResourceIds.getId(this, "string", "cancel"), null).setPositiveButton(ResourceIds.getId(this, "string", "confirm"), new PasswordConfirmListener(this, v)).create();
    }
    return dialog;
  }
  
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialogs made by onCreateDialog are reused, so the password field is emptied each time the
    // dialog is shown. Dialog 1 has no such field.
    if (id != 1) {
      ((EditText)dialog.findViewById(ResourceIds.getId(this, "id", "password_edit"))).setText("");
    }
  }
  
  // Unlocks the restricted menu when the entered password matches the stored one.
  static void checkPassword(ServersList list, String password)
  {
    // The entered text is compared with the string stored under volume_pref.
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(list);
    if (password.equals(settings.getString("volume_pref", "")))
    {
      // Clearing the flag both in memory and in preferences lifts the menu restriction. The
      // buttons hidden in onCreate are not made visible again here, which is why the toast asks
      // for a restart.
      list.menuPref = false;
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("menu_pref", false);
      editor.commit();
      Toast.makeText(list, ResourceIds.getId(list, "string", "restart"), Toast.LENGTH_LONG).show();
    }
    else
    {
      Toast.makeText(list, ResourceIds.getId(list, "string", "wrong_pwd"), Toast.LENGTH_LONG).show();
    }
  }
  
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    // Passing true lets restricted mode trim the long-press menu.
    buildMenu(menu, true);
  }
  
  public boolean onContextItemSelected(MenuItem item)
  {
    // For a long press, the row id comes from the adapter's context info rather than from the list
    // selection.
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    return handleMenuAction(item, menuInfo.id) ? true : super.onContextItemSelected(item);
  }
  
  /**
   * The cursor is chosen in order: a given cursor, then a query for id, then the full list sorted
   * by orderBy. If an id was given and exactly one row matches, RemoteActivity starts at once with
   * that row's id under "id" and request code 2. An id with no matching row just shows an empty
   * list.
   */
  private final void loadList(Cursor c, Long id)
  {
    if (c == null) {
      if (id != null) {
        c = this.database.queryServerById(id);
      } else {
        c = this.database.queryServers(this.orderBy);
      }
    }
    this.cursor = c;
    this.lastOrderBy = this.orderBy;
    
    this.rowCount = this.cursor.getCount();
    // Each managed cursor stays tied to the activity's lifecycle.
    startManagingCursor(this.cursor);
    
    // Only the title column is bound, into textItem of each row layout.
    String[] from = { "title" };
    int[] to = { ResourceIds.getId(this, "id", "textItem") };
    SimpleCursorAdapter resultSet = new SimpleCursorAdapter(this, ResourceIds.getId(this, "layout", "serverslist_item"), this.cursor, from, to);
    setListAdapter(resultSet);
    // Moving to the first row lets ServerDatabase.getId read the single row in the auto-launch
    // case.
    this.cursor.moveToFirst();
    if ((this.cursor.getCount() == 1) && (id != null))
    {
      Intent i = new Intent(this, RemoteActivity.class);
      i.putExtra("id", ServerDatabase.getId(this.cursor));
      startActivityForResult(i, 2);
    }
  }
  
  protected void onDestroy()
  {
    if (this.database != null) {
      this.database.close();
    }
    super.onDestroy();
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // getSelectedItemId is negative when no row is selected, so edit (3), delete (1), copy (13)
    // and shortcut (11) need both a non-empty list and a selection.
    boolean hasSelection = (this.rowCount > 0) && (getSelectedItemId() >= 0L);
    MenuItem mi = menu.findItem(3);
    if (mi != null) {
      mi.setEnabled(hasSelection);
    }
    mi = menu.findItem(1);
    if (mi != null) {
      mi.setEnabled(hasSelection);
    }
    mi = menu.findItem(13);
    if (mi != null) {
      mi.setEnabled(hasSelection);
    }
    mi = menu.findItem(11);
    if (mi != null) {
      mi.setEnabled(hasSelection);
    }
    // In restricted mode every item except keys (4), exit (10) and login (12) is hidden.
    if (this.menuPref)
    {
      int n = menu.size();
      for (int i = 0; i < n; i++)
      {
        MenuItem item = menu.getItem(i);
        switch (item.getItemId())
        {
        case 4: 
        case 10: 
        case 12: 
          break;
        default: 
          item.setVisible(!this.menuPref);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    boolean supRetVal = super.onCreateOptionsMenu(menu);
    // The options menu is always built unrestricted; onPrepareOptionsMenu hides items later.
    buildMenu(menu, false);
    return supRetVal;
  }
  
  /**
   * The item ids are the cases of handleMenuAction, and order keeps the sequence contiguous.
   * Unrestricted, the orders run 0 to 12 with exit last. A restricted context menu gets keys at 0,
   * login at 1 and exit at 2.
   */
  private final void buildMenu(Menu menu, boolean context)
  {
    boolean restricted = (context) && (this.menuPref);
    int order = 0;
    if (!restricted)
    {
      menu.add(0, 2, 0, ResourceIds.getId(this, "string", "menu_insert")).setIcon(android.R.drawable.ic_menu_add);
      menu.add(0, 3, 1, ResourceIds.getId(this, "string", "menu_edit")).setIcon(android.R.drawable.ic_menu_edit);
      menu.add(0, 1, 2, ResourceIds.getId(this, "string", "menu_delete")).setIcon(android.R.drawable.ic_menu_delete);
      menu.add(0, 13, 3, ResourceIds.getId(this, "string", "copy")).setIcon(ResourceIds.getId(this, "drawable", "ic_menu_copy"));
      order += 4;
    }
    menu.add(0, 4, order, ResourceIds.getId(this, "string", "menu_keys")).setIcon(android.R.drawable.ic_menu_preferences); order++;
    if (!restricted)
    {
      menu.add(0, 9, order, ResourceIds.getId(this, "string", "settings")).setIcon(android.R.drawable.ic_menu_preferences); order++;
      menu.add(0, 11, order, ResourceIds.getId(this, "string", "menu_shortcut")); order++;
      menu.add(0, 5, order, ResourceIds.getId(this, "string", "menu_export")); order++;
      menu.add(0, 6, order, ResourceIds.getId(this, "string", "menu_import")); order++;
      menu.add(0, 7, order, ResourceIds.getId(this, "string", "menu_rdp_file")); order++;
      menu.add(0, 8, order, R.string.notes_title); order++;
    }
    menu.add(0, 12, order, R.string.menu_login).setIcon(android.R.drawable.ic_menu_view); order++;
    menu.add(0, 10, order, ResourceIds.getId(this, "string", "exit")).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Options-menu actions work on the list's currently selected item id.
    return handleMenuAction(item, getSelectedItemId()) ? true : super.onOptionsItemSelected(item);
  }
  
  private final boolean handleMenuAction(MenuItem item, long id)
  {
    // Recognized ids return true; unknown ids return false so the callers fall through to super.
    boolean handled = false;
    switch (item.getItemId())
    {
    // After the row is deleted, the list is rebuilt from a fresh full query.
    case 1: 
      this.database.deleteServer(id);
      loadList(null, null);
      handled = true;
      break;
    case 2: 
      addServer();
      handled = true;
      break;
    case 3: 
      // Request code 1 makes onActivityResult reload the list after editing.
      Intent i = new Intent(this, ServerEdit.class);
      Log.d("RDP", "row id=" + id);
      i.putExtra("_id", id);
      startActivityForResult(i, 1);
      handled = true;
      break;
    case 13: 
      // Every field is copied into a new row whose title gets the localized copy word in
      // parentheses, for example "Office (Copy)". The protocol is set to "RDP" rather than copied.
      Cursor copy = this.database.queryServerById(id);
      this.database.insertServer(ServerDatabase.getTitle(copy) + " (" + getResources().getString(ResourceIds.getId(this, "string", "copy")) + ")", ServerDatabase.getHost(copy), ServerDatabase.getPort(copy), ServerDatabase.getResolution(copy), "RDP", ServerDatabase.getUser(copy), ServerDatabase.getPassword(copy), ServerDatabase.getSoundFlags(copy), ServerDatabase.getKeyboardLayout(copy), ServerDatabase.getPath(copy), ServerDatabase.getColorDepth(copy), ServerDatabase.getPre1(copy), ServerDatabase.getPre2(copy), ServerDatabase.getPre3(copy), ServerDatabase.getInt2(copy), ServerDatabase.getPre4(copy));
      copy.close();
      loadList(null, null);
      handled = true;
      break;
    case 4: 
      startActivityForResult(new Intent(this, ShortcutList.class), 3);
      handled = true;
      break;
    case 5: 
      // A null directory means storage is unavailable, so only a toast is shown.
      File dir = AbstractRemoteView.getRemoteDirectory();
      if (dir == null)
      {
        Toast.makeText(this, ResourceIds.getId(this, "string", "nosdcard"), Toast.LENGTH_LONG).show();
        handled = true;
      }
      else
      {
        File serverData = new File(dir, "servers.data");
        File optionData = new File(dir, "options.data");
        Cursor serversCursor = this.database.queryServers(this.orderBy);
        Cursor optionsCursor = this.database.queryAllOptions();
        String msg = null;
        try
        {
          // Servers are written tab-separated to servers.data and options pipe-separated to
          // options.data. An IOException's message becomes the toast, and both cursors are closed
          // either way.
          DataTransfer.exportTable("servers", serversCursor, ServerDatabase.SERVER_COLUMNS, serverData, '\t');
          DataTransfer.exportTable("options", optionsCursor, ServerDatabase.OPTION_COLUMNS, optionData, '|');
          
          msg = getResources().getString(ResourceIds.getId(this, "string", "datasave")) + serverData.getPath() + ", " + optionData.getPath();
        }
        catch (IOException e)
        {
          e.printStackTrace();
          msg = e.getMessage();
        }
        serversCursor.close();
        optionsCursor.close();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;
    case 6: 
      File folder = AbstractRemoteView.getRemoteDirectory();
      if (folder == null)
      {
        Toast.makeText(this, ResourceIds.getId(this, "string", "nosdcard"), Toast.LENGTH_LONG).show();
        handled = true;
      }
      else
      {
        File serverData = new File(folder, "servers.data");
        File optionData = new File(folder, "options.data");
        String msg = null;
        try
        {
          // Reads the same two files back with their matching separators. Any exception is
          // reported in the toast, and the list is reloaded even after a failure.
          DataTransfer.importTable(this.database.getDatabase(), serverData, '\t');
          DataTransfer.importTable(this.database.getDatabase(), optionData, '|');
          msg = getResources().getString(ResourceIds.getId(this, "string", "dataload")) + serverData.getPath() + ", " + optionData.getPath();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          msg = e.getMessage();
        }
        loadList(null, null);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;
    case 7: 
      // A null folder makes importFiles search its default locations.
      importFiles(null);
      handled = true;
      break;
    case 9: 
      startActivityForResult(new Intent(this, RemotePreferenceActivity.class), 4);
      handled = true;
      break;
    case 8: 
      showDialog(1);
      handled = true;
      break;
    case 12: 
      showDialog(3);
      handled = true;
      break;
    case 10: 
      // Ends the whole process, not just this activity.
      System.exit(0);
      handled = true;
      break;
    case 11: 
      // Broadcasts a launcher install-shortcut request named after the row's title. The shortcut's
      // target starts RemoteActivity with the row id under "id", the same extra that loadList's
      // auto-launch uses.
      Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, ResourceIds.getId(this, "drawable", "icon"));
      
      Intent shortcutIntent = new Intent(this, RemoteActivity.class);
      Cursor shortCursor = this.database.queryServerById(id);
      String title = ServerDatabase.getTitle(shortCursor);
      shortCursor.close();
      shortcutIntent.putExtra("id", id);
      Intent intent = new Intent();
      intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
      intent.putExtra("android.intent.extra.shortcut.NAME", title);
      intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", icon);
      intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
      sendBroadcast(intent);
      handled = true;
    }
    return handled;
  }
  
  // Without a folder, external storage is searched first, then the remote directory.
  private void importFiles(File folder)
  {
    // With no folder given, external storage is listed first with retry set, and the remote
    // directory is tried once if that listing is empty. A null listing, from a missing folder or a
    // failed list, stops the search at once with the nofiles toast.
    while (true)
    {
      boolean retry = false;
      if (folder == null)
      {
        retry = true;
        folder = AbstractRemoteView.getExternalStorage();
      }
      File[] files = folder == null ? null : folder.listFiles(new RdpFileFilter(this));
      if (files == null) {
        break;
      }
      // Each listed file becomes one server titled with its name minus the last extension, so
      // "work.rdp" gives "work". A file whose settings throw IOException is skipped.
      for (File file : files) {
        try
        {
          ConnectionSettings connection = new ConnectionSettings(file);
          String name = file.getName();
          String title = name.substring(0, name.lastIndexOf("."));
          this.database.insertServerFromConnection(connection, title);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      // Any non-empty listing reloads and returns, even if every file failed to parse.
      if (files.length != 0)
      {
        loadList(null, null);
        return;
      }
      if (!retry) {
        break;
      }
      folder = AbstractRemoteView.getRemoteDirectory();
    }
    Toast.makeText(this, ResourceIds.getId(this, "string", "nofiles"), Toast.LENGTH_LONG).show();
  }
  
  final void addServer()
  {
    // Request code 0 makes onActivityResult reload after adding.
    startActivityForResult(new Intent(this, ServerEdit.class), 0);
  }
  
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);
    // Unlike the auto-launch in loadList, which passes only "id", this passes every connection
    // field of the clicked row plus the stored shortcuts. The cursor is closed before the activity
    // starts.
    Intent i = new Intent(this, RemoteActivity.class);
    Cursor configCursor = this.database.queryServerById(id);
    i.putExtra("server", ServerDatabase.getHost(configCursor));
    i.putExtra("port", ServerDatabase.getPort(configCursor));
    i.putExtra("width", ServerDatabase.getWidth(configCursor));
    i.putExtra("height", ServerDatabase.getHeight(configCursor));
    i.putExtra("protocol", ServerDatabase.getProtocol(configCursor));
    i.putExtra("user", ServerDatabase.getUser(configCursor));
    i.putExtra("password", ServerDatabase.getPassword(configCursor));
    i.putExtra("options", ServerDatabase.getSoundFlags(configCursor));
    i.putExtra("keyboard", ServerDatabase.getKeyboardLayout(configCursor));
    i.putExtra("program", ServerDatabase.getPath(configCursor));
    i.putExtra("color", ServerDatabase.getColorDepth(configCursor));
    i.putExtra("domain", ServerDatabase.getPre1(configCursor));
    i.putExtra("as_host", ServerDatabase.getPre2(configCursor));
    i.putExtra("folder", ServerDatabase.getPre3(configCursor));
    i.putExtra("orientation", ServerDatabase.getInt2(configCursor));
    i.putExtra("vmid", ServerDatabase.getPre4(configCursor));
    i.putExtra("keys", this.database.getShortcuts());
    
    Log.d("REMOTE", "s=" + ServerDatabase.getHost(configCursor) + " p=" + ServerDatabase.getPort(configCursor) + " w=" + ServerDatabase.getWidth(configCursor) + " h=" + ServerDatabase.getHeight(configCursor));
    
    configCursor.close();
    startActivityForResult(i, 2);
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Codes 0 (add) and 1 (edit) always reload, whatever the resultCode. Code 4 (preferences)
    // reloads only when the sort column changed, and codes 2 and 3 are ignored.
    if ((requestCode == 0) || (requestCode == 1))
    {
      loadList(null, null);
    }
    else if (requestCode == 4)
    {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      this.orderBy = settings.getString("orderby_pref", "_id");
      if (!this.orderBy.equals(this.lastOrderBy)) {
        loadList(null, null);
      }
    }
  }
}
