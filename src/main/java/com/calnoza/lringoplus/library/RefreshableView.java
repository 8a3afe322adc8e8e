package com.calnoza.lringoplus.library;

/**
 * A view that can be pulled to refresh and that tells when its last item comes into view.
 */
public interface RefreshableView {

	public interface LastItemListener {
		public void onLastItem();
	}

	/** Pulled down at the top, or up at the end. */
	public interface RefreshListener {
		public void onPullDown(RefreshableView refreshView);
		public void onPullUp(RefreshableView refreshView);
	}
}
