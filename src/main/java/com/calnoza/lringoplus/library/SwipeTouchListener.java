/*
 * Feeds every touch to a GestureDetector and reports a fling that travels far enough, and more
 * across than up or down, as a swipe to the left or right.
 */
package com.calnoza.lringoplus.library;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a sideways fling on the view it listens to into onSwipeLeft or onSwipeRight.
 */
public class SwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private final GestureDetector gestureDetector;

	public SwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the detector keep getting the gesture, so that it
				// can report the fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The starting event may be null, and then nothing is reported.
				if (e1 == null) return false;
				float dx = e2.getX() - e1.getX();
				// For example, dx -150 with a height change of 40 counts as a left swipe, while dx
				// 80 is too short.
				if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) return false;
				if (dx > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * These do nothing until a subclass overrides them.
	 */
	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
