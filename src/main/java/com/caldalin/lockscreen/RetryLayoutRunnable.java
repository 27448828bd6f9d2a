/*
 * Puts the sliding panel back at the top-left at its measured size and clears the activity's
 * isSliding flag, which ends a drag that did not unlock.
 */
package com.caldalin.lockscreen;

class RetryLayoutRunnable implements Runnable {
	private final LockScreenActivity activity;

	RetryLayoutRunnable(LockScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.slidingPanel.layout(0, 0,
				activity.slidingPanel.getMeasuredWidth(),
				activity.slidingPanel.getMeasuredHeight());
		activity.isSliding = false;
	}
}
