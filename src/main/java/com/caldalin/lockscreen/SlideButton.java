/*
 * A SeekBar that listens to its own events. Only lifting the finger matters: the progress at that
 * moment decides whether the listener gets onUnlock or onSlideCancelled.
 */
package com.caldalin.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** Slid to its end it unlocks; let go before that, it goes back to its start. */
public class SlideButton extends SeekBar implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Must be set before the user lets go, because onStopTrackingTouch calls it without a null
	 * check.
	 */
	private SlideListener slideListener;

	public SlideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSeekBarChangeListener(this);
	}

	void setSlideListener(SlideListener listener) {
		slideListener = listener;
	}

	void reset() {
		setProgress(0);
	}

	void setActive(boolean active) {
		setEnabled(active);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only the exact maximum counts. With max 100, letting go at 99 resets the progress to 0
		// and cancels.
		if (getProgress() == getMax()) {
			slideListener.onUnlock();
		} else {
			reset();
			slideListener.onSlideCancelled();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}
}
