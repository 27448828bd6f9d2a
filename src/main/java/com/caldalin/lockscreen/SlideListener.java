/*
 * Receives SlideButton's result when the finger lifts: onUnlock at the end of the track,
 * onSlideCancelled anywhere else.
 */
package com.caldalin.lockscreen;

public interface SlideListener {
	void onUnlock();

	void onSlideCancelled();
}
