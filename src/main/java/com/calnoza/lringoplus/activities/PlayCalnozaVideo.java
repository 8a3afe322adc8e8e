/*
 * Plays a video full-screen from the "path" string extra in a VideoView with standard media
 * controls, closing with a toast if no extras arrive or setup throws. A spinner shows until the
 * player is prepared. The back button, lifecycle callbacks and saved-state callbacks suspend,
 * resume, stop and restore playback, with the position carried across recreation under the key
 * "Position".
 */
package com.calnoza.lringoplus.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.R;

public class PlayCalnozaVideo extends FragmentActivity {
    /**
     * Playback offset in milliseconds, read back in onRestoreInstanceState and passed straight to
     * seekTo.
     */
    private int position = 0;
    private ProgressBar progressBar;

    private VideoView videoView;
    /**
     * Filled from the "path" extra in onCreate; a missing key leaves it null, and it is parsed
     * with Uri.parse inside the try block.
     */
    private String videoPath = "";
    private MediaController mediaController;
    MediaPlayer mediaPlayer = null;
    private void finishActivity(){
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView so the layout is laid out without the
        // status bar from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.calnoza_video_player);
        Bundle extras = getIntent().getExtras();
        // With no extras there is nothing to play, so the activity toasts, finishes and returns
        // before any view is looked up; videoView then stays null, which is why onDestroy and
        // onResume check it.
        if (extras == null) {
            Toast.makeText(this, "Error playing video", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }else{
            videoPath = extras.getString("path");
        }
        if (mediaController == null) {
            mediaController = new MediaController(PlayCalnozaVideo.this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    return super.dispatchKeyEvent(event);
                }
            };
        }
        videoView = (VideoView) findViewById(R.id.videoview);
        progressBar = (ProgressBar) findViewById(R.id.prbProgress);
        ImageButton cancelPlaying = (ImageButton)findViewById(R.id.imgBack);
        try {
            cancelPlaying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });

            // The controller is attached before the URI so its controls bind to this view.
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(videoPath));
            // Calling start before preparation is allowed: VideoView records the request and
            // begins playback once the player is prepared.
            videoView.start();
            videoView.requestFocus();
            // The progress bar stays visible from layout inflation until this callback fires.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Hide the progress bar once the video is ready
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            // set listener for OnCompletion
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                /**
                 * Shows the controls again when the video has finished
                 */
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaController.show();
                }
            });

        } catch (Exception e) {
             finish();
            Toast.makeText(this, "Error playing video", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        // Guarded because the early-exit path in onCreate finishes before videoView is assigned.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // suspend releases the underlying player; onResume calls resume to reopen it.
        videoView.suspend();
        super.onPause();
    }

    public void onRestoreInstanceState(Bundle saveInstanceState) {
        super.onRestoreInstanceState(saveInstanceState);
        // Reads the offset stored by onSaveInstanceState under the same key and seeks there, e.g.
        // 42000 resumes 42 seconds in.
        position = saveInstanceState.getInt("Position");
        videoView.seekTo(position);
    }

    @Override
    protected void onResume() {
        if (videoView != null) {
            videoView.resume();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The current position is saved first, then playback is paused so it does not run on while
        // the activity is torn down.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }
}
