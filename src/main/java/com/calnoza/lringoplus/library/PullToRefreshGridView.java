package com.calnoza.lringoplus.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * A GridView that asks for more items when its last item comes into view, while it holds fewer
 * than the source has (totalCount), and that reports a pull down at its top or up at its end. Its
 * owner calls finishRefreshing() when a refresh is done and finishLoading() when a load of more
 * items is done.
 */
public class PullToRefreshGridView extends GridView implements RefreshableView, AbsListView.OnScrollListener {

	/** The number of items the source has in all. */
	public int totalCount = 0;
	private LastItemListener lastItemListener;
	private RefreshListener refreshListener;
	private boolean loading = false;
	private boolean refreshing = false;
	private float downY;
	private int pullDistance;

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
		setOnScrollListener(this);
	}

	public void setOnLastItemVisibleListener(LastItemListener listener) {
		lastItemListener = listener;
	}

	public void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	/** The refresh is done: a new pull may start another. */
	public void finishRefreshing() {
		refreshing = false;
	}

	/** The load of more items is done: reaching the last item may ask again. */
	public void finishLoading() {
		loading = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (lastItemListener != null && !loading && totalItemCount > 0 && totalItemCount < totalCount
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			lastItemListener.onLastItem();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && refreshListener != null && !refreshing) {
			float pulled = event.getY() - downY;
			if (pulled > pullDistance && atTop()) {
				refreshing = true;
				refreshListener.onPullDown(this);
			} else if (-pulled > pullDistance && atEnd()) {
				refreshing = true;
				refreshListener.onPullUp(this);
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean atTop() {
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean atEnd() {
		return getChildCount() == 0 || (getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
	}
}
