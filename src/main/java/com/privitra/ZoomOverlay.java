/*
 * Controls an overlay of zoom, shortcut-key and keyboard buttons that hides itself after a short
 * idle period. show makes it visible and starts or restarts a CountdownTimer. When the timer fires
 * on its own thread, onTimeout posts this object to the view's UI thread, where run makes the
 * overlay invisible. The constructor looks up the button views by resource name, and
 * setButtonListener gives all six the same click listener.
 */
package com.privitra;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.privitra.common.util.ResourceIds;
import com.privitra.util.CountdownTimer;
import com.privitra.util.TimerCallback;

public final class ZoomOverlay implements TimerCallback, Runnable{
	private View view;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private ImageView zoom1xButton;
	private ImageView zoomFitButton;
	private ImageView shortkeysButton;
	private ImageView keyboardButton;
	
	private CountdownTimer  hideTimer;
	/**
	 * Shared by all instances and read only when a timer is created, so a later change affects
	 * only timers created after it.
	 */
	public static long hideDelayMs = 850;
	
	public ZoomOverlay(View view){
		this.view = view;
		
		final Context context = this.view.getContext();

        this.zoomInButton = (ImageView)this.view.findViewById(
                ResourceIds.getId(context, "id", "zoomIn"));
        this.zoomOutButton = (ImageView)this.view.findViewById(
                ResourceIds.getId(context, "id", "zoomOut")); //$NON-NLS-1$ //$NON-NLS-2$
        this.zoom1xButton = (ImageView)this.view.findViewById(
                ResourceIds.getId(context, "id", "zoom1x")); //$NON-NLS-1$ //$NON-NLS-2$
        this.zoomFitButton = (ImageView)this.view.findViewById(
                ResourceIds.getId(context, "id", "zoomFit")); //$NON-NLS-1$ //$NON-NLS-2$
        this.shortkeysButton = (ImageView)this.view.findViewById(
        		ResourceIds.getId(context, "id", "shortkeys")); //$NON-NLS-1$ //$NON-NLS-2$
        this.keyboardButton = (ImageView)this.view.findViewById(
                ResourceIds.getId(context, "id", "btnkbd")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * The first call creates and starts the timer, and later calls reset it, so the overlay stays
	 * up until hideDelayMs after the most recent show.
	 */
	public final void show(){
		if(view.getVisibility()==View.INVISIBLE){
			view.setVisibility(View.VISIBLE);
		}
		
		if(hideTimer==null) {			
			hideTimer = new CountdownTimer(ZoomOverlay.hideDelayMs, this);
			
			hideTimer.start();
		} else 
			hideTimer.reset();
	}

	/**
	 * Called from the timer rather than the UI thread, so the hide is posted to the view.
	 */
	@Override
	public final void onTimeout() {
		// switch to UI thread
		view.post(this);
	}
	
	@Override
	public final void run() { // UI thread
		// hide's it
		view.setVisibility(View.INVISIBLE);
	}
	
	public final void setButtonListener(View.OnClickListener listener){
		zoomInButton.setOnClickListener(listener);
		zoomOutButton.setOnClickListener(listener);
		zoom1xButton.setOnClickListener(listener);
		zoomFitButton.setOnClickListener(listener);
		shortkeysButton.setOnClickListener(listener);
		keyboardButton.setOnClickListener(listener);
	}
	
	/**
	 * Interrupts the timer only while its thread is still alive.
	 */
	public final void stopHideTimer(){
		if(hideTimer!=null && hideTimer.isAlive()){
			hideTimer.interrupt();
		}
	}
	
	/**
	 * GONE also frees the buttons' layout space, unlike the INVISIBLE used to hide the whole
	 * overlay.
	 */
	public final void setZoomControlsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		
		zoomInButton.setVisibility(visibility);
		zoomOutButton.setVisibility(visibility);
		zoom1xButton.setVisibility(visibility);
		zoomFitButton.setVisibility(visibility);
	}
	
	public final void setShortkeysVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		
		shortkeysButton.setVisibility(visibility);
	}
	
	public final void setKeyboardButtonVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		
		keyboardButton.setVisibility(visibility);			
	}
}
