/*
 * setLockView must come before lock(). lock() adds that view as a full-screen, non-focusable,
 * translucent overlay window and then disables the system keyguard. unlock() removes the view and
 * re-enables the keyguard. The locked flag makes repeated calls do nothing, so the view is never
 * added or removed twice.
 */
package com.caldalin.lockscreen;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the lock view over everything in its own full-screen window and holds
 * the system keyguard off while locked.
 */
class KeyguardLock {
	private final WindowManager windowManager;
	private final KeyguardManager.KeyguardLock systemLock;
	/**
	 * unlock() removes whatever view is set at that moment, so the view should stay the same while
	 * locked.
	 */
	private View lockView;
	private boolean locked;

	KeyguardLock(Context context) {
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		systemLock = ((KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("lockscreen");
	}

	void setLockView(View view) {
		lockView = view;
	}

	void lock() {
		if (locked) {
			return;
		}
		// FLAG_NOT_FOCUSABLE keeps key input away from this window. FLAG_LAYOUT_IN_SCREEN with
		// MATCH_PARENT lets the window cover the whole screen.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(lockView, params);
		systemLock.disableKeyguard();
		locked = true;
	}

	void unlock() {
		if (!locked) {
			return;
		}
		windowManager.removeView(lockView);
		systemLock.reenableKeyguard();
		locked = false;
	}
}
