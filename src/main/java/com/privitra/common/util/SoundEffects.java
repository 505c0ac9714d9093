package com.privitra.common.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/** Click feedback of the session screen: play(n) plays the system sound effect n (0 is the key click). */
public final class SoundEffects {
	private AudioManager audioManager;

	public void attach(Activity activity) {
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	public void play(int effect) {
		audioManager.playSoundEffect(effect);
	}
}
