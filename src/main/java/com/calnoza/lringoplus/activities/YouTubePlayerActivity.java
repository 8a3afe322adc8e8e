/*
 * Plays one video full screen in an embedded player, taking the video id and a key from the
 * launching intent's extras. onCreate sets up the window, layout, close button and player options,
 * then starts the player. The lifecycle methods pause the player when the activity leaves the
 * foreground and release it when the activity is destroyed.
 */
package com.calnoza.lringoplus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.library.ytube.YouTubePlayerView;

import playeroptions.PlaybackQuality;
import playeroptions.PlayerOptions;

public class YouTubePlayerActivity extends AppCompatActivity {

    private String videoId;

    private YouTubePlayerView playerView;
    private ImageButton closeButton;

    private Global_objects globals = null;

    private String apiKey = null;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        globals = ((Global_objects) this.getApplication());

        setContentView(R.layout.activity_youtube_player);

        Bundle extras = getIntent().getExtras();

        // Without extras, videoId stays null and is still passed to initialize below.
        if (extras != null) {
            videoId = extras.getString("VIDEO_ID");
            apiKey = extras.getString("KEY");
        }

        playerView = findViewById(R.id.player_view);
        playerView.setAutoPlayerHeight(this);

        closeButton = findViewById(R.id.yt_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                close();
            }
        });

        // Options are built before initialize so the player starts with controls set to 0, volume
        // 20 and small playback quality.
        PlayerOptions options = new PlayerOptions();
        options.setControls(0);
        options.setVolume(20);
        options.setPlaybackQuality(PlaybackQuality.small);

        // Every listener callback is empty, so player events, errors included, are ignored by this
        // activity.
        playerView.initialize(videoId, options, new YouTubePlayerView.YouTubeListener() {

            @Override public void onVideoId(String id) {}
            @Override public void onReady() {}
            @Override public void onError(String error) {}
            @Override public void onStateChange(YouTubePlayerView.PlayerState state) {}
            @Override public void onCurrentSecond(double time) {}
            @Override public void onDurationChanged(double duration) {}
            @Override public void onQualityInfo(String quality) {}
            @Override public void onQualityChange(String quality) {}
            @Override public void onPlaybackRateChange(String rate) {}

        });
    }



    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity goes away.
        playerView.destroy();
    }

    @Override
    protected  void onPause() {
        super.onPause();
        // Playback is paused on every pause, and nothing in this class resumes it afterwards.
        playerView.pause();
    }

    private void close() {
        this.finish();
    }

}
