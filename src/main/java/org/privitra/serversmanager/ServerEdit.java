/*
 * Form for adding or editing one saved server row. onCreate binds the views, opens the database,
 * then either loads the row named by "_id" or fills defaults, and wires the listeners. While the
 * user types, setBtnStatus keeps the auto title and the save button's state current. Dialog 1
 * offers the resolutions, and ResolutionChoiceListener hands the choice back through
 * setResolution. onClick packs the check boxes into one sound value, inserts or updates the row
 * with fixed protocol "RDP", and finishes with RESULT_OK.
 */
package org.privitra.serversmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.privitra.ServerDatabase;
import com.privitra.common.util.ResourceIds;

/**
 * Adds a server (started without extras) or edits the row given by the long extra "_id". The check
 * boxes are the option bits of the "sound" column; the NLA box is on while bit 0x200 is clear.
 */
public class ServerEdit extends Activity implements View.OnClickListener {
	/**
	 * OPTIONS and BITS are parallel, 13 entries each: the box "opt_" + OPTIONS[i] stands for
	 * BITS[i], and load()'s on[] array must list the bits in the same order.
	 */
	private static final String[] OPTIONS = { "console", "clipboard", "drives", "sound_here", "sound_off", "slow",
			"microphone", "light", "session", "nla", "scale", "cred", "swap" };
	private static final int[] BITS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000 };

	EditText serverName, serverAddress, userName, programPath, workingDirectory;
	/** The title still follows user@host; ServerEditTextWatcher sets it before each change. */
	boolean autoName;
	private EditText port, password, domain;
	private Button resolutionButton, save;
	private Spinner keyboard, color, orientation;
	private final CheckBox[] options = new CheckBox[OPTIONS.length];
	/**
	 * A new server keeps "0x0". asHost and vmid are only carried from the loaded row back into the
	 * update; for a new server they stay null.
	 */
	private String resolution = "0x0", asHost, vmid;
	/**
	 * -1 means a new server and selects insertServer on save.
	 */
	private long rowId;
	private ServerDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(id("layout", "serveredit"));
		serverName = (EditText) findViewById(id("id", "server_name"));
		serverAddress = (EditText) findViewById(id("id", "server_address"));
		port = (EditText) findViewById(id("id", "server_port"));
		userName = (EditText) findViewById(id("id", "user_name"));
		password = (EditText) findViewById(id("id", "password"));
		domain = (EditText) findViewById(id("id", "domain"));
		programPath = (EditText) findViewById(id("id", "program_path"));
		workingDirectory = (EditText) findViewById(id("id", "working_directory"));
		resolutionButton = (Button) findViewById(id("id", "resolution"));
		keyboard = (Spinner) findViewById(id("id", "keyboard"));
		color = (Spinner) findViewById(id("id", "color"));
		orientation = (Spinner) findViewById(id("id", "orientation"));
		save = (Button) findViewById(id("id", "save"));
		for (int i = 0; i < OPTIONS.length; i++)
			options[i] = (CheckBox) findViewById(id("id", "opt_" + OPTIONS[i]));
		database = ServerDatabase.getInstance(getApplicationContext());
		database.open();
		rowId = getIntent().getLongExtra("_id", -1);
		if (rowId >= 0) {
			load();
		} else {
			// With no row, the defaults are port 3389, the colour entry whose value is 16 (if
			// listed), and the NLA box (index 9) checked, which saves with bit 0x200 clear.
			port.setText("3389");
			select(color, "color_values", 16);
			options[9].setChecked(true);
		}
		// Shows the resolution load() read, or "0x0".
		resolutionButton.setText(resolution);
		serverAddress.addTextChangedListener(new ServerEditTextWatcher(this));
		userName.addTextChangedListener(new ServerEditTextWatcher(this));
		password.setOnFocusChangeListener(new ServerSaveHintFocusListener(this));
		programPath.setOnFocusChangeListener(new ProgramFilesPathFocusListener(this));
		workingDirectory.setOnFocusChangeListener(new PathDirectoryFocusListener(this));
		resolutionButton.setOnClickListener(new ShowResolutionDialogClickListener(this));
		save.setOnClickListener(this);
		// Runs once now so that a new server, whose host is empty, starts with save disabled.
		setBtnStatus();
	}

	private void load() {
		// The cursor is closed before the check boxes are set; index 9 takes the inverted 512 bit,
		// matching the NLA rule in onClick.
		Cursor c = database.queryServerById(rowId);
		serverName.setText(ServerDatabase.getTitle(c));
		serverAddress.setText(ServerDatabase.getHost(c));
		port.setText(ServerDatabase.getPort(c));
		userName.setText(ServerDatabase.getUser(c));
		password.setText(ServerDatabase.getPassword(c));
		domain.setText(ServerDatabase.getPre1(c));
		programPath.setText(ServerDatabase.getPath(c));
		workingDirectory.setText(ServerDatabase.getPre3(c));
		resolution = ServerDatabase.getResolution(c);
		asHost = ServerDatabase.getPre2(c);
		vmid = ServerDatabase.getPre4(c);
		select(keyboard, "keyboard_values", ServerDatabase.getKeyboardLayout(c));
		select(color, "color_values", ServerDatabase.getColorDepth(c));
		select(orientation, "orientation_values", ServerDatabase.getInt2(c));
		boolean[] on = { ServerDatabase.isSoundBit1(c), ServerDatabase.isSoundBit2(c), ServerDatabase.isSoundBit4(c),
				ServerDatabase.isSoundBit8(c), ServerDatabase.isSoundBit16(c), ServerDatabase.isSoundBit32(c),
				ServerDatabase.isSoundBit64(c), ServerDatabase.isSoundBit128(c), ServerDatabase.isSoundBit256(c),
				ServerDatabase.isSoundBit512Clear(c), ServerDatabase.isSoundBit1024(c), ServerDatabase.isSoundBit2048(c),
				ServerDatabase.isSoundBit4096(c) };
		c.close();
		for (int i = 0; i < on.length; i++)
			options[i].setChecked(on[i]);
	}

	/** The title follows user@host while autoName holds; saving needs a host (NOT NULL column). */
	void setBtnStatus() {
		String host = serverAddress.getText().toString();
		String name = userName.getText().toString() + "@" + host;
		// With autoName on, user "bob" and host "srv" give the title "bob@srv". setText is skipped
		// when the title already matches.
		if (autoName && !name.equals(serverName.getText().toString()))
			serverName.setText(name);
		// Only the host decides this: an empty user still allows saving, with the title "@srv".
		save.setEnabled(host.length() > 0);
	}

	void showHint(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/** "WxH", or "0x0" to fit the device. */
	static void setResolution(ServerEdit edit, String res) {
		// Stores the value, relabels the button, then refreshes the title and save state.
		edit.resolution = res;
		edit.resolutionButton.setText(res);
		edit.setBtnStatus();
	}

	/** Puts the cursor after text set by a listener. */
	static void selectEnd(EditText text) {
		text.setSelection(text.getText().length());
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Only dialog id 1, which the resolution button opens, is built here.
		if (dialogId != 1)
			return super.onCreateDialog(dialogId);
		// The same array goes to the dialog and the listener, so the listener's which indexes the
		// labels shown.
		String[] choices = getResources().getStringArray(id("array", "resolutions"));
		return new AlertDialog.Builder(this).setItems(choices, new ResolutionChoiceListener(this, choices)).create();
	}

	@Override
	public void onClick(View v) {
		int sound = 0;
		// A bit is set when its box differs from "is the 0x200 bit". All boxes clear gives 0x200;
		// only NLA checked gives 0; console and NLA checked gives 0x1.
		for (int i = 0; i < BITS.length; i++)
			if (options[i].isChecked() != (BITS[i] == 0x200))
				sound |= BITS[i];
		String title = serverName.getText().toString(), host = serverAddress.getText().toString();
		String portText = port.getText().toString(), user = userName.getText().toString();
		String pwd = password.getText().toString(), path = programPath.getText().toString();
		String dom = domain.getText().toString(), folder = workingDirectory.getText().toString();
		// Each spinner position indexes its int array, so spinner entries and value arrays must
		// line up one to one.
		int card = value(keyboard, "keyboard_values"), depth = value(color, "color_values");
		int turn = value(orientation, "orientation_values");
		database.open();
		// An existing row is overwritten in place; otherwise a new row is added.
		if (rowId >= 0)
			database.updateServer(rowId, title, host, portText, resolution, "RDP", user, pwd, sound, card, path, depth,
					dom, asHost, folder, turn, vmid);
		else
			database.insertServer(title, host, portText, resolution, "RDP", user, pwd, sound, card, path, depth, dom,
					asHost, folder, turn, vmid);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Selects the index of each match, so the last duplicate wins. With no match the spinner keeps
	 * its current selection.
	 */
	private void select(Spinner spinner, String values, int value) {
		int[] all = getResources().getIntArray(id("array", values));
		for (int i = 0; i < all.length; i++)
			if (all[i] == value)
				spinner.setSelection(i);
	}

	private int value(Spinner spinner, String values) {
		return getResources().getIntArray(id("array", values))[spinner.getSelectedItemPosition()];
	}

	private int id(String type, String name) {
		// Resource ids are looked up by type and name at run time through ResourceIds.
		return ResourceIds.getId(this, type, name);
	}
}
