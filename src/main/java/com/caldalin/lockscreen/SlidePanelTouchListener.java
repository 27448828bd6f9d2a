/*
 * Shares drag state with the activity through its isSliding and dragOffset fields, which
 * RetryLayoutRunnable clears again.
 */
package com.caldalin.lockscreen;

import android.view.MotionEvent;
import android.view.View;

/** Drags the sliding panel with the finger; on lifting, the activity decides. */
class SlidePanelTouchListener implements View.OnTouchListener {
	private final LockScreenActivity activity;

	SlidePanelTouchListener(LockScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			activity.isSliding = true;
			// dragOffset holds the last raw Y seen, not the starting Y. Each move therefore passes
			// only the step since the previous event: going from 400 to 380 moves the panel by
			// -20.
			activity.dragOffset = event.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (activity.isSliding) {
				activity.moveSlidingPanel(event.getRawY() - activity.dragOffset);
				activity.dragOffset = event.getRawY();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel also ends the drag through onDragFinished, the same as a lift.
			if (activity.isSliding) {
				activity.onDragFinished(true);
			}
			return true;
		}
		// Other actions are not consumed.
		return false;
	}
}
