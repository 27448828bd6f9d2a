/*
 * Ignores the intent's contents: any broadcast it is registered for makes the activity redraw its
 * clock and date through updateTimeDisplay.
 */
package com.caldalin.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TimeChangeReceiver extends BroadcastReceiver {
	private final LockScreenActivity activity;

	TimeChangeReceiver(LockScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.updateTimeDisplay();
	}
}
