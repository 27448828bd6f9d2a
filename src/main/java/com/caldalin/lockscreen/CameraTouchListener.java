/*
 * Adds no behaviour of its own, so every touch on the camera button runs
 * SlidePanelTouchListener.onTouch.
 */
package com.caldalin.lockscreen;

/** Dragging from the camera button drags the panel like the panel itself. */
class CameraTouchListener extends SlidePanelTouchListener {
	CameraTouchListener(LockScreenActivity activity) {
		super(activity);
	}
}
