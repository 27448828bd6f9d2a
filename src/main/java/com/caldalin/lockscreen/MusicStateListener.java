/*
 * Callback for play state: showOrHide gets the broadcast's playing flag and musicName gets its
 * track.
 */
package com.caldalin.lockscreen;

public interface MusicStateListener {
	void stateChanged(boolean showOrHide, String musicName);
}
