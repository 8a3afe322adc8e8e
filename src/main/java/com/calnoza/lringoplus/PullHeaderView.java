package com.calnoza.lringoplus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * The header of PullToRefreshListView2. Its height follows the pull; pulled to the full height of
 * its content it is expanded and can refresh. A refresh runs the list's job on a worker thread;
 * collapsing returns the list to idle. The listener hears each change.
 */
public class PullHeaderView extends FrameLayout {

	public PullToRefreshListView2.HeaderViewChangedListener headerViewChangedListener;

	private final PullToRefreshListView2 listView;

	private boolean expanded = false;

	public PullHeaderView(Context context, PullToRefreshListView2 listView) {

		super(context);
		this.listView = listView;
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * The height at which the header counts as expanded: its content's own height.
	 */
	private int refreshHeight() {

		View content = getChildAt(0);
		if (content == null)
			return (int) (60 * getResources().getDisplayMetrics().density);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		content.measure(unspecified, unspecified);
		return Math.max(content.getMeasuredHeight(), 1);
	}

	public void setHeaderHeight(int height) {

		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = Math.max(height, 0);
		setLayoutParams(params);
		boolean nowExpanded = params.height >= refreshHeight();
		if (nowExpanded != expanded) {
			expanded = nowExpanded;
			if (headerViewChangedListener != null)
				headerViewChangedListener.onHeaderStateChanged(this, expanded);
		}
	}

	public boolean canRefresh() {

		return expanded;
	}

	/**
	 * Shows the header at its full height, ready to refresh.
	 */
	public void reset() {

		setHeaderHeight(refreshHeight());
	}

	public void runRefresh(Runnable job) {

		setHeaderHeight(refreshHeight());
		if (headerViewChangedListener != null)
			headerViewChangedListener.onHeaderExpanded(this);
		new Thread(job).start();
	}

	public void collapseTo(int height) {

		setHeaderHeight(height);
		if (headerViewChangedListener != null)
			headerViewChangedListener.onHeaderCollapsed(this);
		listView.setState(0);
	}
}
