/*
 * Configures the inherited pull-to-refresh list with the refreshlistview layout, a fixed header
 * background color and a header listener. The listener keeps the header's text, arrow and progress
 * bar in step with the pull. Expansion shows the updating text with the progress bar and hides the
 * arrow, while collapse restores the start text with the arrow. A state change swaps between
 * release and pull text and plays an up or down arrow animation.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshListView2 {
        public PullToRefreshListView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            setContentView(R.layout.refreshlistview);
            headerView.setBackgroundColor(getResources().getColor(R.color.default_background));
            setOnHeaderViewChangedListener(new PullToRefreshListView2.HeaderViewChangedListener() {
                @Override
                public void onHeaderExpanded(View headerView) {
                    TextView headerTextView = (TextView) headerView.findViewById(R.id.listview_header_text);
                    ImageView headerArrowImageView = (ImageView) headerView.findViewById(R.id.listview_header_arrow);
                    ProgressBar headerProgressBar = (ProgressBar) headerView.findViewById(R.id.listview_header_progressbar);
                    // Each callback looks the three views up again inside the header it receives
                    // rather than caching them.
                    headerProgressBar.setVisibility(View.VISIBLE);
                    headerTextView.setText(R.string.listview_header_updating);
                    // The arrow's pull animation is cleared here; onHeaderCollapsed only makes it
                    // visible again and starts no animation.
                    headerArrowImageView.clearAnimation();
                    headerArrowImageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onHeaderCollapsed(View headerView) {
                    TextView headerTextView = (TextView) headerView.findViewById(R.id.listview_header_text);
                    ImageView headerArrowImageView = (ImageView) headerView.findViewById(R.id.listview_header_arrow);
                    ProgressBar headerProgressBar = (ProgressBar) headerView.findViewById(R.id.listview_header_progressbar);
                    headerTextView.setText(R.string.listview_header_start_up);
                    headerProgressBar.setVisibility(View.INVISIBLE);
                    // Text and arrow are made visible explicitly, undoing the hidden arrow left by
                    // onHeaderExpanded.
                    headerTextView.setVisibility(View.VISIBLE);
                    headerArrowImageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onHeaderStateChanged(View headerView, boolean isReleaseAction) {
                    TextView headerTextView = (TextView) headerView.findViewById(R.id.listview_header_text);
                    ImageView headerArrowImageView = (ImageView) headerView.findViewById(R.id.listview_header_arrow);
                    Animation pullAnimation = null;
                    // When isReleaseAction is true the header shows the release text with the up
                    // animation, otherwise the pull text with the down animation; a fresh
                    // animation is loaded on every change.
                    if (isReleaseAction) {
                        pullAnimation = AnimationUtils.loadAnimation(context, R.anim.activity_to_up_and_10ms);
                        headerTextView.setText(R.string.listview_header_release);
                    } else {
                        headerTextView.setText(R.string.listview_header_start_up);
                        pullAnimation = AnimationUtils.loadAnimation(context, R.anim.activity_to_down_and_10ms);
                    }
                    headerArrowImageView.startAnimation(pullAnimation);
                }
            });
        }
    }
