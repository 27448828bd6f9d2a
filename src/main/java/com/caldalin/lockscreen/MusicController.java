/*
 * A TextView that shows the current track and passes the play state to a single
 * MusicStateListener. Live broadcasts arrive through musicReceiver only between
 * registMusicStateListener and unRegistMusicStateListener, and those calls must be paired.
 * requestRefreshStatus reads the last sticky broadcast once and keeps no receiver. Both paths end
 * in report.
 */
package com.caldalin.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

/** Follows the music player's state broadcasts and tells its listener. */
public class MusicController extends TextView {
	/**
	 * True while musicReceiver is registered. The test reads it to check that stopping unregisters
	 * the receiver.
	 */
	boolean registed;
	private MusicStateListener musicStateListener;
	private final BroadcastReceiver musicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			report(intent);
		}
	};

	public MusicController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A new filter is built on each call, and both actions lead to the same report.
	 */
	private static IntentFilter musicFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.music.playstatechanged");
		filter.addAction("com.android.music.metachanged");
		return filter;
	}

	private void report(Intent intent) {
		// A missing "track" extra gives null, which setText shows as empty text. A missing
		// "playing" extra counts as not playing.
		String track = intent.getStringExtra("track");
		setText(track);
		if (musicStateListener != null) {
			musicStateListener.stateChanged(
					intent.getBooleanExtra("playing", false), track);
		}
	}

	void setMusicStateListener(MusicStateListener listener) {
		musicStateListener = listener;
	}

	void registMusicStateListener() {
		getContext().registerReceiver(musicReceiver, musicFilter());
		registed = true;
	}

	void unRegistMusicStateListener() {
		getContext().unregisterReceiver(musicReceiver);
		registed = false;
	}

	/** Reports the player's last (sticky) broadcast, if it sent one. */
	void requestRefreshStatus() {
		// Registering a null receiver only returns the latest sticky intent that matches the
		// filter, or null if none was sent.
		Intent last = getContext().registerReceiver(null, musicFilter());
		if (last != null) {
			report(last);
		}
	}
}
