/*
 * Adds a pull-down refresh header to a list that can load more items. dispatchTouchEvent tracks
 * one active pointer and moves a small state value from idle (0) to at-top (1) to pulling (2).
 * While pulling, it grows the header by five ninths of each finger movement and keeps those events
 * from the list. On release or cancel, startRefresh asks the header whether a refresh may start,
 * passes the UpdateTask hooks to the header's runRefresh and enters state 3, during which every
 * touch goes straight to the list. The end of the refresh is posted back to the view, where the
 * header collapses and onPostExecute runs.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;

public class PullToRefreshListView2 extends LoadMoreListView {

	/**
	 * Hooks around one refresh: onPreExecute runs just before runRefresh is called,
	 * runInBackground runs inside the Runnable given to it, and onPostExecute runs after the
	 * collapse that is posted back to the view.
	 */
	public static interface UpdateTask {

		void onPreExecute();

		void runInBackground();

		void onPostExecute();
	}

	/**
	 * Handed to the header view by setOnHeaderViewChangedListener rather than kept in this list.
	 */
	public static interface HeaderViewChangedListener {

		void onHeaderCollapsed(View headerView);

		void onHeaderExpanded(View headerView);

		void onHeaderStateChanged(View headerView, boolean isExpanded);
	}



	/**
	 * Y of the tracked pointer at the last handled event; each move measures its delta from here
	 * and then overwrites it.
	 */
	private float lastMotionY;

	/**
	 * Set to -1 after an up or cancel, which makes later moves skip the pull logic until the next
	 * down.
	 */
	private int activePointerId;

	/**
	 * Read only by onMeasure, through isExpanded.
	 */
	private boolean expanded = false;

	// 0: idle, 1: list is at the top, 2: pulling the header, 3: refreshing
	private int state;

	protected PullHeaderView headerView;

	/**
	 * The header is passed as parent so the layout's params resolve against it, but attachToRoot
	 * is false, so the view is added explicitly on the next line.
	 */
	public void setContentView(int contentViewResId) {

		View contentView = LayoutInflater.from(getContext()).inflate(
				contentViewResId, headerView, false);
		headerView.addView(contentView);
	}

	public void setContentView(View contentView) {

		headerView.addView(contentView);
	}

	public PullToRefreshListView2(Context context, AttributeSet attrs) {

		super(context, attrs);
		initHeaderView();
	}

	private void initHeaderView() {

		Context context = getContext();
		headerView = new PullHeaderView(context, this);
		// Registered as a non-selectable list header with no associated data.
		this.addHeaderView(headerView, null, false);
		state = 0;
	}


	/**
	 * An empty list returns true without touching state, so no pull can start from it. Otherwise,
	 * true requires the first visible row to be position 0 with its top at the list's top edge,
	 * and only then is state promoted to 1. A false result never resets state; dispatchTouchEvent
	 * does that itself.
	 */
	private boolean isAtTop() {

		if (getChildCount() == 0)
			return true;
		int position = this.getFirstVisiblePosition();
		if (this.getChildAt(0).getTop() == 0 && position == 0) {
			state = 1;
			return true;
		}
		return false;
	}

	private void handlePointerUp(MotionEvent ev) {

		// When the lifted pointer is the tracked one, tracking moves to index 1 if index 0 went up
		// and to index 0 otherwise. lastMotionY takes that pointer's Y, so the next delta does not
		// jump.
		final int pointerIndex = MotionEventCompat.getActionIndex(ev);
		final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		if (pointerId == activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			lastMotionY = MotionEventCompat.getY(ev, newPointerIndex);
			activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
		}
	}

	private void setHeaderHeight(int height) {

		headerView.setHeaderHeight(height);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// While refreshing, the list handles all events itself
		if (state == 3) {
			return super.dispatchTouchEvent(event);
		}

		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			activePointerId = MotionEventCompat.getPointerId(event, 0);
			lastMotionY = event.getY();
			// This only promotes state to 1 and never lowers it.
			isAtTop();
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(event);
			// A new finger takes over tracking, and its Y becomes the base for later deltas.
			lastMotionY = MotionEventCompat.getY(event, index);
			activePointerId = MotionEventCompat.getPointerId(event, index);
		}
			break;

		case MotionEvent.ACTION_MOVE:
			// With no tracked pointer since the last up or cancel, the move is left entirely to
			// the list.
			if (activePointerId == -1) {

				break;
			}

			// state change according to current state
			if (state == 0) {
				isAtTop();
			}
			if (state == 1) {
				final int activePointerIndex = MotionEventCompat.findPointerIndex(event,
						activePointerId);
				final float y = MotionEventCompat.getY(event, activePointerIndex);
				// Example: a move from y 200 to y 209 gives deltaY 9.
				int deltaY = (int) (y - lastMotionY);
				lastMotionY = y;

				// Judge direction: down or up
				if (deltaY > 0) {
					// pulling down at the top, start dragging the header
					state = 2;
					// 1) change the action to CANCEL, so that the ListView
					// will not be moved
					event.setAction(MotionEvent.ACTION_CANCEL);
					// 2) let super handle the event.
					super.dispatchTouchEvent(event);
				} else {
					// A move upward, or no move at all, at the top goes back to idle so the list
					// scrolls normally.
					state = 0;
				}
			}
			// Also reached in the same event that switched to 2. That event's lastMotionY was just
			// overwritten, so its delta is 0 and the header starts growing on the following move.
			if (state == 2) {
				final int activePointerIndex = MotionEventCompat.findPointerIndex(event,
						activePointerId);
				final float y = MotionEventCompat.getY(event, activePointerIndex);
				int deltaY = (int) (y - lastMotionY);
				lastMotionY = y;

				// Damps the finger: a 9-pixel pull adds 5 pixels to the header, while -9 removes
				// 5. Integer division truncates, so a 1-pixel move adds nothing.
				setHeaderHeight(headerView.getHeight() + deltaY * 5 / 9);

				return true; // don't let super handle the event
			}

			break;
		case MotionEvent.ACTION_POINTER_UP:
			handlePointerUp(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the pointer stops further moves from pulling until a new down.
			activePointerId = -1;
			if (state == 2) {
				// A released pull always goes through startRefresh, which either starts a refresh
				// or collapses the header.
				startRefresh();
				break;
			}
			break;
		default:
			break;
		}

		return super.dispatchTouchEvent(event);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public PullHeaderView getListHeaderView() {
		return headerView;
	}

	/**
	 * Ignored during a refresh. Otherwise it scrolls to the top, resets the header and tries a
	 * refresh, which collapses the header instead when canRefresh says no.
	 */
	public void resetHeader() {
		if (state == 3)
			return;
		this.setSelectionFromTop(0, 0);
		headerView.reset();
		startRefresh();
	}

	public void startRefresh() {
		if (headerView.canRefresh()) {
			if (updateTask != null)
				updateTask.onPreExecute();
			headerView.runRefresh(new Runnable() {

				@Override
				public void run() {

					// Example: a background job that takes 120 ms is followed by a further 380 ms
					// sleep.
					long startTime = System.currentTimeMillis();
					if (updateTask != null)
						updateTask.runInBackground();
					long takenTime = System.currentTimeMillis() - startTime;
					// keep the refresh visible for at least half a second
					if (takenTime < 500) {
						try {
							Thread.sleep(500
									- takenTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The collapse and onPostExecute touch views, so they are posted to this
					// view's message queue rather than run here.
					PullToRefreshListView2.this.post(new Runnable() {

						@Override
						public void run() {

							headerView.collapseTo(0);
							if (updateTask != null)
								updateTask.onPostExecute();
						}
					});
				}
			});
			// Set after runRefresh has been handed the job. Nothing in this class moves state back
			// out of 3; setState lets other code in the package do so.
			state = 3;
		} else {
			headerView.collapseTo(0);
		}
	}

	/**
	 * When expanded, the list is measured at the full height of its content.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (isExpanded()) {
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
							MeasureSpec.AT_MOST));
			ViewGroup.LayoutParams params = getLayoutParams();
			// The measured height is written into the layout params so the parent lays the list
			// out at its full content height.
			params.height = getMeasuredHeight();
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setOnHeaderViewChangedListener(
			HeaderViewChangedListener headerViewChangedListener) {
		headerView.headerViewChangedListener = headerViewChangedListener;
	}

	private UpdateTask updateTask;

	public void setOnUpdateTask(UpdateTask job) {
		this.updateTask = job;
	}

	/**
	 * Package-private, so only classes in this package can change the pull state from outside.
	 */
	void setState(int state) {

		this.state = state;
	}
}
