/*
 * Activity listing keyboard shortcuts that are stored together as one tab-separated option value,
 * and letting the user add, edit, delete or reset them. onCreate loads that value into an
 * ArrayAdapter, inserting a default row when none exists. The options and context menus share
 * handleMenuItem, which either deletes directly or opens dialog 1 (add or edit) or dialog 2 (reset
 * warning). Deletes and additions write the whole list back by joining the items with tabs and
 * updating the row identified by shortcutId. selectedPosition carries the item being edited from
 * the menu action, through onPrepareDialog, to addShortcut.
 */
package org.privitra.serversmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.privitra.ServerDatabase;
import com.privitra.common.util.ResourceIds;

import java.util.ArrayList;

public class ShortcutList extends ListActivity{
	/**
	 * Row id of the "shorcut" option, found or created in onCreate; every later update targets
	 * this row.
	 */
	long shortcutId;
	ServerDatabase database;
	ArrayAdapter adapter;
	/**
	 * Adapter index of the item being edited, or -1 when dialog 1 adds a new shortcut.
	 * handleMenuItem sets it before calling showDialog(1).
	 */
	long selectedPosition = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getId(this, "layout", "keyslist"));
        setTitle(getResources().getString(ResourceIds.getId(this, "string", "menu_keys")));
        registerForContextMenu(getListView());
        database = ServerDatabase.getInstance(this.getApplicationContext());
        database.open();
        String shortcuts;
        // When no stored row exists, the default shortcuts are inserted and the new row id is
        // kept, so later updates have a row to target.
        Cursor option = database.queryOption("shorcut");
        if(option.moveToFirst())
        {
        	shortcuts = ServerDatabase.getOptionValue(option);
           shortcutId = ServerDatabase.getId(option);
        }
        else
        {
        	shortcuts = ServerDatabase.defaultShortcuts();
        	shortcutId = database.insertOption("shorcut", shortcuts);
        }
        // Only the first row's value and id are needed, so the cursor is closed after either
        // branch.
        option.close();
		// The adapter starts empty over a growable ArrayList so that clear, add, remove and insert
		// work; loadShortcuts then fills it.
		adapter = new ArrayAdapter<String>(this, ResourceIds.getId(this, "layout", "serverslist_item"),
				new ArrayList<String>());
		loadShortcuts(shortcuts);
        setListAdapter(adapter);
	}
   
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu){
    	// Edit (item 3) and delete (item 1) are enabled only when the list is non-empty and has a
    	// selected item.
    	boolean hasSelect = adapter.getCount()>0 && getSelectedItemId()>=0; 
    	MenuItem edit = menu.findItem(3);
    	if(edit!=null)
    		edit.setEnabled(hasSelect);
    	MenuItem delete = menu.findItem(1);
    	if(delete!=null)
    		delete.setEnabled(hasSelect);
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the default shortcuts; getOrCreateShortcuts has already written them over the stored
     * row.
     */
    static void loadDefaultShortcuts(ShortcutList list)
    {
    	list.loadShortcuts(list.database.getOrCreateShortcuts());
    }

	/**
	 * Replaces the adapter contents with the tab-separated entries of shortcuts and skips empty
	 * ones, so "Ctrl+C\t\tAlt+F4" gives two items.
	 */
	private void loadShortcuts(String shortcuts)
	{
		adapter.clear();
		com.privitra.text.Tokenizer tokens = new com.privitra.text.Tokenizer(shortcuts, '\t');
		for(;tokens.hasMoreTokens();)
    	{
    		String shortcut = tokens.nextToken();
    		if(shortcut==null || shortcut.length()<=0)
    			continue;
    		adapter.add(shortcut);
    	}		
	}
	
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    	addMenuItems(menu); 
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	addMenuItems(menu); 
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Item ids read by handleMenuItem are 2 insert, 3 edit, 1 delete and 4 reload defaults. Both
     * menus are built here so that one handler serves them.
     */
    private void addMenuItems(Menu menu)
    {        
        MenuItem addItem = menu.add(Menu.NONE,2,0,ResourceIds.getId(this, "string", "menu_insert"));
        addItem.setIcon(android.R.drawable.ic_menu_add);
    	MenuItem editItem = menu.add(Menu.NONE,3,1,ResourceIds.getId(this, "string", "menu_edit"));
        editItem.setIcon(android.R.drawable.ic_menu_edit);
        MenuItem deleteItem = menu.add(Menu.NONE, 1,2, ResourceIds.getId(this, "string", "menu_delete"));
        deleteItem.setIcon(android.R.drawable.ic_menu_delete);
        MenuItem defaultItem = menu.add(Menu.NONE, 4, 3, ResourceIds.getId(this, "string", "load_deafult"));
        defaultItem.setIcon(android.R.drawable.ic_menu_upload);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)     
    {
    	// The options menu passes the list's current selection, while the context menu passes the
    	// long-pressed row from its menu info.
    	return handleMenuItem(item, getSelectedItemPosition())?
    			true : super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	return handleMenuItem(item, 
    			((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position)?
    					true : super.onContextItemSelected(item);
 	}
   
    private final boolean handleMenuItem(MenuItem item,long position)
    {
    	boolean handled;
    	switch(item.getItemId())
    	{
    	// Removes the first item equal to the text at position, then saves the joined list.
    	case 1:
    	{
    		String shortcut = (String) adapter.getItem((int)position);
    		adapter.remove(shortcut);
    		handled=true;
    		database.updateOption(shortcutId, "shorcut", joinItems(adapter));
    	}
    		break;
    	// Clearing selectedPosition makes addShortcut append instead of replacing.
    	case 2:
    		selectedPosition = -1;
    		showDialog(1);
    		handled= true;
    		break;
    	// Remembering the position lets onPrepareDialog preselect the item's keys and addShortcut
    	// replace the item.
    	case 3:
    		selectedPosition = position;
    		showDialog(1);
    		handled= true;
    		break;
    	// Only asks for confirmation here; ShortcutReloadListener does the reload.
    	case 4:
    		showDialog(2);
    		handled=true;
    		break;
    	default:
    		handled=false;
    		break;
    	}
    	return handled;
    }
    /**
     * Trims each part and joins the non-empty ones with "+" in argument order, so (" Ctrl", "",
     * null, "A") gives "Ctrl+A" and all-blank input gives "".
     */
    static String joinKeys(String ctrl1, String ctrl2, String ctrl3, String key)
    {
    	String shortcut = "";
    	if(ctrl1!=null)
    	{
    		ctrl1=ctrl1.trim();
    		if(ctrl1.length()>0)
    			shortcut = ctrl1;
    	}
    	if(ctrl2!=null)
    	{
    		ctrl2=ctrl2.trim();    		
    		if(ctrl2.length()>0)
    		{
    			shortcut= (shortcut.length()>0)? 
    				shortcut + '+' + ctrl2: ctrl2;
    		}
    	}
    	if(ctrl3!=null)
    	{
    		ctrl3=ctrl3.trim();    		
    		if(ctrl3.length()>0)
    		{
    			shortcut= (shortcut.length()>0)? shortcut + '+' + ctrl3: ctrl3;
    		}
    	}
    	if(key!=null)
    	{
    		key=key.trim();
    		if(key.length()>0)
    		{
    			shortcut= (shortcut.length()>0)? shortcut + '+' + key: key;
    		}
    	}
    	return shortcut;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	// Runs before each showing of dialog 1. The adapters built here are used only for position
    	// lookups and are not attached to the spinners.
    	if(id==1)
    	{
    		ArrayAdapter<CharSequence> ctrlAdapter = ArrayAdapter.createFromResource(
    				this, ResourceIds.getId(this, "array", "ctrl_keys"), android.R.layout.simple_spinner_item);
    		Spinner ctrlkey1 = (Spinner) dialog.findViewById(ResourceIds.getId(this, "id", "Spinner01"));
    		Spinner ctrlkey2 = (Spinner) dialog.findViewById(ResourceIds.getId(this, "id", "Spinner02"));
    		Spinner ctrlkey3 = (Spinner) dialog.findViewById(ResourceIds.getId(this, "id", "Spinner03"));
    		Spinner ctrlkey4 = (Spinner) dialog.findViewById(ResourceIds.getId(this, "id", "Spinner04"));
    		ArrayAdapter<CharSequence> keysAdapter = ArrayAdapter.createFromResource(
    				this, ResourceIds.getId(this, "array", "keys"), android.R.layout.simple_spinner_item);
    		if(selectedPosition==-1)
    		{
    			ctrlkey1.setSelection(-1);
    			ctrlkey2.setSelection(-1);
    			ctrlkey3.setSelection(-1);
    			ctrlkey4.setSelection(-1);
    			
    		}else
    		{
	    		// Splits the edited item on "+" into at most four tokens; a fifth or later token
	    		// is ignored.
	    		com.privitra.text.Tokenizer tokens = new com.privitra.text.Tokenizer(
	    				(String) adapter.getItem((int) selectedPosition), 
	    				'+');
	    		String key1=null, key2=null, key3=null, key4=null;
	    		if(tokens.hasMoreTokens())
	    			key1=tokens.nextToken();
				if(tokens.hasMoreTokens())
					key2 = tokens.nextToken();
				if(tokens.hasMoreTokens())
					key3 = tokens.nextToken();
				if(tokens.hasMoreTokens())
					key4=tokens.nextToken();
	    		// All four spinners are first set to position 0, so keys absent from this item do
	    		// not keep selections from an earlier edit.
	    		if (key1!=null && key1.length()>0)
	    		{
	    			ctrlkey1.setSelection(0);
		    		ctrlkey2.setSelection(0);
		    		ctrlkey3.setSelection(0);
		    		ctrlkey4.setSelection(0);
		    		
	    			// A token found in ctrl_keys goes to its own modifier spinner; otherwise it is
	    			// looked up in keys and put on the fourth spinner. So "Ctrl+A" selects Ctrl
	    			// first and A fourth.
	    			int ctrlpos = ctrlAdapter.getPosition(key1);
	    			if(ctrlpos!=-1)
	    			{
	    				ctrlkey1.setSelection(ctrlpos);
	    			}
	    			else
	    			{
	    				ctrlpos = keysAdapter.getPosition(key1);
	    	    		ctrlkey4.setSelection(ctrlpos);		        		
	    			}
	    					    			
	    			if(key2!=null)
	    			{
	    				ctrlpos = ctrlAdapter.getPosition(key2);
	    				if(ctrlpos>=0)
	    				{
	    					ctrlkey2.setSelection(ctrlpos);		        					        					
	    				}
	    				else
	    				{
	    					ctrlpos = keysAdapter.getPosition(key2);
	    		    		ctrlkey4.setSelection(ctrlpos);		        		
	    				}
	    			}
	    			
	    			if(key3!=null)
	    			{
	    				ctrlpos = ctrlAdapter.getPosition(key3);
	    				if(ctrlpos>=0)
	    				{
	    					ctrlkey3.setSelection(ctrlpos);	
	    				}
	    				else
	    				{
	    					ctrlpos = keysAdapter.getPosition(key3);
		    				ctrlkey4.setSelection(ctrlpos);
	    				}
	    			}
	    			// A fourth token is always treated as a plain key.
	    			if(key4!=null)
	    			{
	    				ctrlkey4.setSelection(keysAdapter.getPosition(key4));
	    			}
	    		}
    		} 		
    	}
    }
    
    @Override
    protected  Dialog 	onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	switch(id)
    	{
    	// The activity builds dialog 1 once and reuses it, so per-show state is set in
    	// onPrepareDialog. The three modifier spinners share one ctrl_keys adapter, and the fourth
    	// spinner uses keys.
    	case 1:
    	{
    		LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(ResourceIds.getId(this, "layout", "editkeys"), null);
            ArrayAdapter<CharSequence> ctrlAdapter = ArrayAdapter.createFromResource(
            		this, ResourceIds.getId(this, "array", "ctrl_keys"), android.R.layout.simple_spinner_item);
            ((Spinner) textEntryView.findViewById(ResourceIds.getId(this, "id", "Spinner01"))).setAdapter(ctrlAdapter);
            ((Spinner) textEntryView.findViewById(ResourceIds.getId(this, "id", "Spinner02"))).setAdapter(ctrlAdapter);
            ((Spinner) textEntryView.findViewById(ResourceIds.getId(this, "id", "Spinner03"))).setAdapter(ctrlAdapter);
            ArrayAdapter<CharSequence> keysAdapter = ArrayAdapter.createFromResource(
            		this, ResourceIds.getId(this, "array", "keys"), android.R.layout.simple_spinner_item);
            ((Spinner) textEntryView.findViewById(ResourceIds.getId(this, "id", "Spinner04"))).setAdapter(keysAdapter);
            String title = getResources().getString(ResourceIds.getId(this, "string", "menu_keys"));
            // The confirm listener keeps this inflated view so that it reads the same spinners
            // that onPrepareDialog sets.
            dialog = new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setTitle(title)            
            .setView(textEntryView)
            .setPositiveButton(ResourceIds.getId(this, "string", "confirm"), 
            		new ShortcutConfirmListener(this, textEntryView))
            .setNegativeButton(ResourceIds.getId(this, "string", "cancel"), new ShortcutCancelListener(this)).create()
            ;
    		break;	
    	}
    	// Dialog 2 warns before a reset; its cancel button has no listener, so it only dismisses
    	// the dialog.
    	case 2:
    	{
    		String title = getResources().getString(ResourceIds.getId(this, "string", "warn"));
    		dialog = new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle(title)
    		.setMessage(ResourceIds.getId(this, "string", "warn_key"))
    		.setNegativeButton(ResourceIds.getId(this, "string", "cancel"), null)
    		.setPositiveButton(ResourceIds.getId(this, "string", "confirm"), new ShortcutReloadListener(this))
    		.create();
    	}
    		break;
    	}
    	// Any id other than 1 or 2 returns null.
    	return dialog;
    }
    
    /**
     * Joins all adapter items in order with tabs, the inverse of the split in loadShortcuts; an
     * empty list gives "".
     */
    private static String joinItems(ArrayAdapter adapter)
    {
    	StringBuilder builder = new StringBuilder();
    	int count= adapter.getCount();
    	for(int i=0; i<count; i++)
    	{
    		if(i>0)
    			builder.append('\t');
    		builder.append((String) adapter.getItem(i));
    	}
    	return builder.toString();
    }
    
    static void addShortcut(ShortcutList list, String shortcut)
    {
    	// A shortcut already present anywhere in the list is rejected with the "existed" toast and
    	// nothing is saved. This also happens when an item is edited without changing it.
    	if(list.adapter.getPosition(shortcut)>=0)
		{
			Toast.makeText(list, ResourceIds.getId(list, "string", "existed"), Toast.LENGTH_SHORT).show();
		}
		else
		{				
			// An edited item is removed and the new text inserted at the same index, which keeps
			// the order. Either branch is followed by saving the whole list.
			if(list.selectedPosition>-1){  
				list.adapter.remove((String)list.adapter.getItem((int)list.selectedPosition));
				list.adapter.insert(shortcut, (int)list.selectedPosition);
			}
			else
			{
				list.adapter.add(shortcut);	
			}
			list.database.updateOption(list.shortcutId, "shorcut", ShortcutList.joinItems(list.adapter));
		}		
    }
    
}
