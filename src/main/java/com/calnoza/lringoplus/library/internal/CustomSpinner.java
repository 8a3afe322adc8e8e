package com.calnoza.lringoplus.library.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells its listener when its list opens and when it closes again, which it
 * knows by its window getting the focus back.
 */
public class CustomSpinner extends Spinner {

	public interface SpinnerEventsListener {
		void onSpinnerOpened();

		void onSpinnerClosed();
	}

	private SpinnerEventsListener listener;
	private boolean opened = false;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpinnerEventsListener(SpinnerEventsListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		opened = true;
		if (listener != null) listener.onSpinnerOpened();
		return super.performClick();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (opened && hasFocus) {
			opened = false;
			if (listener != null) listener.onSpinnerClosed();
		}
	}
}
