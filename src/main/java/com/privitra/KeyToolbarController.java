/*
 * Drives a small key toolbar. Ctrl and Alt are sticky toggles: each click flips the state, swaps
 * the image between the on and off resources and passes the new state to the listener. Esc, Tab
 * and Delete each send a fixed key name. setListener must be called before the first click,
 * because onClick calls the listener without a null check.
 */
package com.privitra;

import android.view.View;
import android.widget.ImageView;

/**
 * Ctrl / Alt toggles + Esc / Tab / Del keys, with highlight drawables that swap
 * when keys are held down.
 */
public final class KeyToolbarController implements View.OnClickListener {
	private ImageView altButton;
	private ImageView tabButton;
	private ImageView escButton;
	private ImageView ctrlButton;
	private ImageView deleteButton;
	private int altOnRes;
	private int altOffRes;
	private int ctrlOnRes;
	private int ctrlOffRes;
	private boolean altDown;
	private boolean ctrlDown;
	private KeyInputListener listener;

	public void setListener(KeyInputListener listener) {
		this.listener = listener;
	}

	/**
	 * Each view must be an ImageView, or the casts throw; the controller registers itself as the
	 * click handler on all five.
	 */
	public KeyToolbarController(int ctrlOffResId, int altOffResId, int ctrlOnResId, int altOnResId,
			View ctrlView, View altView, View escView, View tabView, View deleteView) {
		this.ctrlButton = (ImageView) ctrlView;
		this.altButton = (ImageView) altView;
		this.altOffRes = altOffResId;
		this.altOnRes = altOnResId;
		this.ctrlOffRes = ctrlOffResId;
		this.ctrlOnRes = ctrlOnResId;

		this.escButton = (ImageView) escView;
		this.tabButton = (ImageView) tabView;
		this.deleteButton = (ImageView) deleteView;
		this.ctrlButton.setOnClickListener(this);
		this.altButton.setOnClickListener(this);
		this.escButton.setOnClickListener(this);
		this.tabButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == this.ctrlButton) {
			ctrlDown = !ctrlDown;
			int res = ctrlDown ? ctrlOnRes : ctrlOffRes;
			ctrlButton.setImageResource(res);

			listener.setCtrlDown(ctrlDown);
		} else if (view == this.altButton) {
			altDown = !altDown;
			int res = altDown ? altOnRes : altOffRes;
			altButton.setImageResource(res);

			listener.setAltDown(altDown);
		} else {
			String keyName = null;
			if (view == this.escButton) {
				keyName = "ESCAPE";
			} else if (view == this.tabButton) {
				keyName = "TAB";
			} else if (view == this.deleteButton) {
				keyName = "DELETE";
			}
			// keyName stays null for a view that is none of the five buttons, and such clicks are
			// ignored.
			if (keyName != null) {
				listener.sendKey(keyName);
			}
		}

	}
}
