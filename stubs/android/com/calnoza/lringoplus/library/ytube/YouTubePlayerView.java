/*
 * Stand-in for the YouTube player view. The real one plays the video in YouTube's remote web
 * player, which can't run here: this plain view loads the given video id, shows it, and tells the
 * listener what a player tells it (ready, the video id, pauses).
 */
package com.calnoza.lringoplus.library.ytube;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import playeroptions.PlayerOptions;

public class YouTubePlayerView extends TextView {

	public enum PlayerState { UNSTARTED, PAUSED }

	public interface YouTubeListener {
		void onVideoId(String id);
		void onReady();
		void onError(String error);
		void onStateChange(PlayerState state);
		void onCurrentSecond(double time);
		void onDurationChanged(double duration);
		void onQualityInfo(String quality);
		void onQualityChange(String quality);
		void onPlaybackRateChange(String rate);
	}

	private YouTubeListener listener;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sizes the player to the screen's width at 16:9. */
	public void setAutoPlayerHeight(Activity activity) {
		getLayoutParams().height = activity.getResources().getDisplayMetrics().widthPixels * 9 / 16;
		requestLayout();
	}

	public void initialize(String videoId, PlayerOptions options, YouTubeListener listener) {
		this.listener = listener;
		setText("YouTube video " + videoId);
		listener.onReady();
		listener.onVideoId(videoId);
		listener.onStateChange(PlayerState.UNSTARTED);
	}

	public void pause() {
		if (listener != null) {
			listener.onStateChange(PlayerState.PAUSED);
		}
	}

	public void destroy() {
		listener = null;
	}
}
