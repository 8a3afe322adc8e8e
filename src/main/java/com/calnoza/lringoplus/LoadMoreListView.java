/*
 * Extends ListView to request more rows when the user scrolls near the end. The constructor
 * inflates a footer holding a progress bar and registers the view as its own scroll listener. A
 * caller's listener set through setOnScrollListener is only stored and receives forwarded events.
 * onScroll decides whether to show the footer and call OnLoadMoreListener.onLoadMore. After
 * appending rows, the caller must call finishLoading and keep previousTotal above the current
 * count, or no further load is triggered.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public abstract class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    private LayoutInflater inflater;
    private RelativeLayout footerView;
    public ProgressBar progressBar;

    /**
     * Number of rows from the end at which a load is started.
     */
    public int visibleThreshold = 5;
    public int previousTotal = 0;
    /**
     * Set when a load is triggered and cleared only by finishLoading, so a continuing scroll
     * cannot start overlapping loads.
     */
    private boolean loading = false;

    private OnLoadMoreListener loadMoreListener;
    private OnScrollListener scrollListener;
    private int scrollState;

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }

    private void initFooter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = (RelativeLayout) inflater.inflate(R.layout.footer, this, false);
        progressBar = footerView.findViewById(R.id.progressBar);
        addFooterView(footerView);
        super.setOnScrollListener(this);
    }

    public void loadMore() {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    public void finishLoading() {
        loading = false;
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Both counts are reduced by two and clamped at zero before being forwarded and compared.
        int itemCount = totalItemCount-2;
        if (itemCount < 0) {
            itemCount = 0;
        }
        int visibleCount = visibleItemCount-2;
        if (visibleCount < 0) {
            visibleCount = 0;
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleCount, itemCount);
        }

        if (loadMoreListener != null) {
            // Hide the footer when nothing more is expected or the list has reached 300 items
            if (visibleCount == itemCount || previousTotal <= itemCount || itemCount >= 300) {
                progressBar.setVisibility(View.GONE);
                return;
            }
            // Example: 22 total and 7 visible give itemCount 20 and visibleCount 5. At
            // firstVisibleItem 12 with threshold 5, 12 + 5 + 5 = 22 reaches 20, so a load starts
            // if the list is scrolling and previousTotal exceeds 20.
            if (!loading && (firstVisibleItem + visibleCount + visibleThreshold) >= itemCount
                    && scrollState != SCROLL_STATE_IDLE && previousTotal > itemCount) {
                progressBar.setVisibility(View.VISIBLE);
                loading = true;
                loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
