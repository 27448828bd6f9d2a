/*
 * Reads the status, level and scale extras from each battery broadcast and reports three values to
 * the activity's updateBatteryState: whether it is charging, whether it is full, and a percentage.
 */
package com.caldalin.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryReceiver extends BroadcastReceiver {
	private final LockScreenActivity activity;

	BatteryReceiver(LockScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		// A full battery also counts as charging. The level is scaled to 0–100 with integer
		// division, so level 50 of scale 50 gives 50*100/50 = 100, and level 199 of scale 200
		// gives 99. Missing extras give 0%.
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
		activity.updateBatteryState(
				isFull || status == BatteryManager.BATTERY_STATUS_CHARGING,
				isFull, level * 100 / scale);
	}
}
