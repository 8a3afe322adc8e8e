/*
 * Shows a full-screen dialog with a live camera preview, records up to 60 seconds of video with
 * MediaRecorder, then switches to a playback view where the clip can be replayed, discarded or
 * saved. onCreateView wires the buttons and calls setupPreview, which opens a camera through
 * openCamera and picks preview and video sizes. The record button prepares a recorder on the
 * unlocked camera and starts the one-second timer; a second press or the timer running out stops
 * it, relocks the camera and loads the file into the VideoView. Saving hands the path and a
 * thumbnail to the hosting activity through RecordCallbacks, which that activity must implement.
 * Pausing releases everything and closes the dialog unless skipCleanup is set.
 */
package com.calnoza.lringoplus.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.CameraPreview;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class VideoRecordFragment extends DialogFragment {

	// REQUIRED PERMISSIONS
	public static final String PERMISSIONS[] = new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	// VIDEO VARIABLES
	private MediaRecorder mediaRecorder;
	private RelativeLayout cameraContainer;
	/**
	 * Static, so a single camera handle is shared by every instance of this fragment; it is null
	 * whenever no camera is open.
	 */
	static Camera camera;
	private int cameraId;
	/**
	 * Holds the facing of the last camera found by findBackCameraId or findFrontCameraId;
	 * openCamera opens the opposite facing, so the initial true makes the first open pick the back
	 * camera. It also picks the recorder's orientation hint.
	 */
	private boolean isFrontCamera = true;
	private CameraPreview cameraPreview;
	private ImageButton recordButton, playButton, discardButton,
	saveButton, switchCameraButton;
	private VideoView videoView;
	private String videoPath;
	private TextView timerText;
	/**
	 * Set by openCamera; if it stays null, prepareMediaRecorder refuses to record.
	 */
	private Camera.Size videoSize;

	// LAYOUT AND LOGIC VARIABLES
	// Reference to the hosting Activity
	private FragmentActivity hostActivity;
	// Context of the hosting Activity
	private Context appContext;
	// Point to the root of all visible components
	View rootView;
	private LinearLayout liveLayout, recordingControls, playbackLayout;
	private String fromSource, typeSource;
	private Handler handler;
	private boolean isRecording = false;
	private int elapsedSeconds = 0;
	/**
	 * Counted in timer ticks of one second each, so recording stops about 60 seconds after it
	 * starts.
	 */
	private final int maxSeconds = 60;
	private DialogFragment dialog = this;
    public static Global_objects app;

	// Callbacks (from the activity that creates this fragment)
	private RecordCallbacks callbacks = emptyCallbacks;

	public VideoRecordFragment() {
	}

    private List pendingItems = new ArrayList();
	/**
	 * When skipCleanup is true, onPause returns early and keeps the camera, recorder and dialog
	 * alive.
	 */
	boolean isActive = true, isPaused = false, skipCleanup=false;
    
    /**
     * Tears down the whole session: frees the camera, notifies the host and dismisses the dialog,
     * stops the timer and drops every handle. The timer must be removed before handler is set to
     * null, because removeCallbacks needs the handler.
     */
    private void releaseResources() {
        releaseCamera();
        dismissDialog();
        isRecording=false;
        handler.removeCallbacks(timerTask);
        recordingFlag=false;
        elapsedSeconds = 0;
        rootView=null;
        cameraPreview=null;
        mediaRecorder=null;
        camera=null;
        handler=null;
    }
    
	/**
	 * Returns the first back-facing camera id and marks the fragment as using the back camera;
	 * returns -1 without touching isFrontCamera if there is none.
	 */
	private int findBackCameraId(){
		int numberOfCameras= Camera.getNumberOfCameras();
		for(int i=0;i<numberOfCameras;i++){
			CameraInfo info=new CameraInfo();
			Camera.getCameraInfo(i, info);
			if(info.facing==CameraInfo.CAMERA_FACING_BACK){
				isFrontCamera=false;
				return i;
			}
		}

		return -1;
	}

	/**
	 * Mirror of findBackCameraId for the front-facing camera.
	 */
	private int findFrontCameraId(){
		int numberOfCameras= Camera.getNumberOfCameras();
		for(int i=0;i<numberOfCameras;i++){
			CameraInfo info=new CameraInfo();
			Camera.getCameraInfo(i, info);
			if(info.facing==CameraInfo.CAMERA_FACING_FRONT){
				isFrontCamera=true;
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the first size, in list order, whose pixel count is at most maxSize, and falls back
	 * to the first entry. Example with maxSize 76800: 1920x1080 (2073600) and 640x480 (307200) are
	 * skipped and 320x240 (76800) is taken. An empty list throws at get(0).
	 */
	private Camera.Size chooseVideoSize(List choices, int maxSize) {
		Camera.Size videoSize = (Camera.Size) choices.get(0);
		for (Iterator it = choices.iterator(); it.hasNext();) {
			Camera.Size size = (Camera.Size) it.next();

			if (maxSize >= size.height * size.width) {
				videoSize = size;
				break;
			}
		}

		return videoSize;
	}

	/**
	 * Two passes: first among sizes whose width/height ratio lies within 0.2 of the surface ratio,
	 * then, if none qualify, among all sizes; each pass keeps the size whose height is nearest the
	 * surface height. Example: for a 1080x1920 surface (ratio 0.5625), a 1280x720 size (ratio
	 * 1.78) fails the first pass, and the second pass prefers the height closest to 1920.
	 */
	private Camera.Size choosePreviewSize(List choices,
			int surfaceWidth, int surfaceHeight) {
		// Allowed difference between the view and camera aspect ratios.
		final double ASPECT_TOLERANCE = 0.2;
		if (choices == null)
			return null;

		// Start with max value and refine as we iterate over available preview
		// sizes. This is the minimum difference between view and camera height.
		double minDiff = Double.MAX_VALUE;

		// Target view height
		int targetHeight = surfaceHeight;

		// Try to find a preview size that matches aspect ratio and has the
		// smallest diff from target
		// height
		Camera.Size optimalSize = null;
		double
		targetRatio =((double) surfaceWidth)/surfaceHeight;
		for (Iterator it = choices.iterator(); it.hasNext();) {
			Camera.Size size = (Camera.Size) it.next();

			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;

			// The strict comparison keeps the earliest size when two are equally close.
			if ( Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff=Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Iterator it = choices.iterator(); it.hasNext();) {
				Camera.Size size = (Camera.Size) it.next();

				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Requires both the camera system feature and at least one camera reported by Camera.
	 */
	private boolean hasCamera(Context context) {
		int cameraCount = Camera.getNumberOfCameras();
		if(context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA) && cameraCount>0){
			return true;
		}

		return false;
	}

	/**
	 * MediaRecorder accepts its settings only in a fixed order: camera, then sources, then output
	 * format, then size, rates and encoders, then the output file, and only then prepare.
	 * Reordering these calls makes it throw IllegalStateException.
	 */
	private boolean prepareMediaRecorder() {
		// No camera or video size was found when the camera opened: nothing to record with.
		if (camera == null || videoSize == null) return false;
		// The name carries the current local time to the second, in the form
		// VID_yyyyMMdd_HHmmss.mp4.
		String videoFileName = "VID_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
				+ ".mp4";

		videoPath = getActivity().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES) + File.separator + videoFileName;
        
        // Makes sure the folder at app.picturesPath exists; the recording itself is written under
        // getExternalFilesDir as built above.
        File mediaFolder = new File( app.picturesPath);
        if (!mediaFolder.isDirectory()) {
            mediaFolder.mkdirs();
        }
        
		mediaRecorder = new MediaRecorder();

		// The camera must be unlocked before MediaRecorder can drive it; releaseMediaRecorder
		// locks it again afterwards.
		camera.unlock();
		mediaRecorder.setCamera(camera);

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

		// Stored as rotation metadata in the file, 270 degrees for the front camera and 90 for the
		// back one, so players show the clip upright.
		mediaRecorder.setOrientationHint(isFrontCamera ? 270 : 90);

		// The low-quality profile supplies the container, codecs and audio settings; its frame
		// size is overwritten with the chosen videoSize, and the frame rate and video bitrate are
		// fixed at 30 fps and 250000 bits per second.
		CamcorderProfile profile = CamcorderProfile.get(cameraId,
				CamcorderProfile.QUALITY_LOW);

		mediaRecorder.setOutputFormat(profile.fileFormat);
		mediaRecorder.setVideoFrameRate(30);
		profile.videoFrameWidth = videoSize.width;
		profile.videoFrameHeight = videoSize.height;
		mediaRecorder.setVideoSize(profile.videoFrameWidth,
				profile.videoFrameHeight);
		mediaRecorder.setVideoEncodingBitRate(250000);
		mediaRecorder.setVideoEncoder(profile.videoCodec);

		mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
		mediaRecorder.setAudioChannels(profile.audioChannels);
		mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
		mediaRecorder.setAudioEncoder(profile.audioCodec);

		mediaRecorder.setOutputFile(videoPath);

		// On either failure the recorder is released and the camera relocked before returning
		// false, and the caller then ends the session.
		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			releaseMediaRecorder();
			return false;
		}

		return true;
	}

	/**
	 * Safe to call repeatedly; the null check makes a second call do nothing.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Reset, then release, then lock the camera back so the app can use it for preview again. A
	 * non-null recorder here assumes the camera it was given is still open.
	 */
	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
		}
	}

	public void showRecordingLayout() {
		cameraPreview.setVisibility(View.VISIBLE);
		liveLayout.setVisibility(View.VISIBLE);
		playbackLayout.setVisibility(View.GONE);
		videoView.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
	}

	public void showPlaybackLayout() {
		playbackLayout.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		cameraPreview.setVisibility(View.GONE);
		liveLayout.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Ignored while a recording runs. Otherwise it closes the current camera and lets openCamera
	 * open the one facing the other way.
	 */
	OnClickListener switchCameraListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(recordingFlag)
				return;
			if(Camera.getNumberOfCameras()>1){
				releaseCamera();
				openCamera();
		
			} else {
				Toast.makeText(appContext,
						"Sorry, your phone has only one camera!",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Opens the camera facing away from the last one found, sizes its preview to the display and
	 * hands it to CameraPreview through restartPreview, then picks a recording size. If no camera
	 * of that facing exists, cameraId stays -1 and no camera is opened.
	 */
	public void openCamera(){
		
		try {

			if(isFrontCamera) {
				cameraId = findBackCameraId();
				if (cameraId >= 0) {
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(cameraId, info);
					camera = Camera.open(cameraId);
					Camera.Parameters params = camera.getParameters();

					List supportedPreviewSize = params
							.getSupportedPreviewSizes();
					List supportedVideoSizes = params
							.getSupportedVideoSizes();

					Camera.Size previewSize = choosePreviewSize(
							params.getSupportedPreviewSizes(),
							hostActivity.getResources()
							.getDisplayMetrics().widthPixels,
							hostActivity.getResources()
							.getDisplayMetrics().heightPixels);

					params.setPreviewSize(previewSize.width,
							previewSize.height);
					camera.setParameters(params);

					cameraPreview.restartPreview(camera);
				}
			} else {
				cameraId = findFrontCameraId();
				if (cameraId >= 0) {
					camera = Camera.open(cameraId);
					Camera.Parameters params = camera.getParameters();

					List supportedPreviewSize = params
							.getSupportedPreviewSizes();
					List supportedVideoSizes = params
							.getSupportedVideoSizes();

					Camera.Size previewSize = choosePreviewSize(
							params.getSupportedPreviewSizes(),
							hostActivity.getResources()
							.getDisplayMetrics().widthPixels,
							hostActivity.getResources()
							.getDisplayMetrics().heightPixels);

					params.setPreviewSize(previewSize.width,
							previewSize.height);
					// Sent only to the front camera as a raw parameter string.
					params.set("orientation", "portrait");
					camera.setParameters(params);
					
					cameraPreview.restartPreview(camera);
				}
			}
			// 320 x 240 pixels, used for both front and back camera
			int size=76800;
			
			// A camera with no separate video sizes (null) records at its preview sizes.
			videoSize = chooseVideoSize(camera.getParameters().getSupportedVideoSizes() != null ?
					camera.getParameters().getSupportedVideoSizes() : camera.getParameters().getSupportedPreviewSizes(), size);

		} catch (Exception e) {
			// Any failure while opening or configuring ends here; releaseMediaRecorder does
			// nothing unless a recorder exists.
			releaseMediaRecorder();
		}
	}

	/**
	 * Hides the play button while playing; the completion listener in setupVideoPlayer rewinds and
	 * shows it again.
	 */
	OnClickListener playListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			playButton.setVisibility(View.GONE);
			videoView.seekTo(0);
			videoView.start();
		}
	};

	/**
	 * Returns to the live preview on the still-open camera and deletes the recorded file; deletion
	 * errors are ignored.
	 */
	OnClickListener discardListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showRecordingLayout();
			try {
				new File(videoPath).delete();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Stops the timer, builds a micro thumbnail from the saved file and reports it to the host
	 * with the "from" argument and the fixed label "paint". A media scan is then requested for the
	 * file URI. dismissDialog also calls onCancelled, so after a save the host receives
	 * onVideoSaved and then onCancelled.
	 */
	OnClickListener saveListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			isRecording = false;
			handler.removeCallbacks(timerTask);
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Video.Thumbnails.MICRO_KIND);
            callbacks.onVideoSaved(fromSource, "paint", videoPath, thumb);
            
            getActivity().sendBroadcast(new Intent(
    				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+videoPath)));
            
			dismissDialog();
			recordingFlag = false;
			elapsedSeconds = 0;
		}
	};

	/**
	 * Every close through this method reports onCancelled first, including closes after a save,
	 * after a failure and on pause.
	 */
	public void dismissDialog() {
        callbacks.onCancelled();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * True only between a successful start() and the stop; it decides which branch the record
	 * button takes, blocks camera switching and makes onPause delete a partial file.
	 */
	boolean recordingFlag=false;
	
	/**
	 * Toggles between starting and stopping. Stopping finishes the file, relocks the camera, loads
	 * the clip into the player and shows the playback view. Starting hides the switch button,
	 * shows the countdown and prepares the recorder; a failed prepare closes the whole dialog.
	 */
	OnClickListener recordListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (recordingFlag) {
				switchCameraButton.setVisibility(View.VISIBLE);
				recordingControls.setVisibility(View.GONE);
				// idle icon
				recordButton
						.setImageDrawable(hostActivity.getResources()
								.getDrawable(
										R.drawable.ic_record));

				mediaRecorder.stop();
				releaseMediaRecorder();
				setupVideoPlayer();
				showPlaybackLayout();
				isRecording = false;
				handler.removeCallbacks(timerTask);
				recordingFlag = false;
				elapsedSeconds = 0;
			} else {
				switchCameraButton.setVisibility(View.GONE);
				recordingControls.setVisibility(View.VISIBLE);
				timerText.setText("");
				// recording icon
				recordButton
						.setImageDrawable(hostActivity.getResources()
								.getDrawable(
										R.drawable.ic_recording));

				if(!prepareMediaRecorder()){

					Toast.makeText(
							appContext,
							"Fail in prepareMediaRecorder()!\n - Ended -",
							Toast.LENGTH_LONG).show();
					releaseResources();
					return;
				}
				// The timer starts before start() is called. recordingFlag turns true only if
				// start() succeeds; a failed start stops it again.
				isRecording = true;
				handler.post(timerTask);
				// The click handler already runs on the UI thread, so runOnUiThread runs this at
				// once rather than queueing it.
				hostActivity.runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	try{
								mediaRecorder.start();
								recordingFlag=true;
					    	}catch(Exception ex){
					    		recordingFlag=false;
					    		// A recorder that cannot start is released and the dialog closes, as when
					    		// preparing fails.
					    		releaseMediaRecorder();
					    		Toast.makeText(appContext, "Fail in start()!\n - Ended -", Toast.LENGTH_LONG).show();
					    		releaseResources();
					    	}
					    }
					});
			}
		}
	};

	// Countdown of the remaining recording time, stops recording when it runs out
	private Runnable timerTask = new Runnable() {
		// Each tick adds one second, reposts itself a second later and shows the seconds left.
		// Traced: the first run, posted at the start, sets elapsedSeconds to 1 and shows "59 S";
		// the sixtieth shows "0 S"; the sixty-first, about 60 seconds in, takes the else branch
		// and stops the recording the same way as the record button.
		public void run() {
			if (elapsedSeconds < maxSeconds) {
				elapsedSeconds++;
				handler.postDelayed(this, 1000);
				timerText.setText((maxSeconds - elapsedSeconds) + " S");
			} else {
				isRecording = false;
				handler.removeCallbacks(timerTask);
				
				switchCameraButton.setVisibility(View.VISIBLE);
				recordingControls.setVisibility(View.GONE);
				// idle icon
				recordButton
						.setImageDrawable(hostActivity.getResources()
								.getDrawable(
										R.drawable.ic_record));
				mediaRecorder.stop();
				releaseMediaRecorder();
				showPlaybackLayout();
				setupVideoPlayer();

				recordingFlag = false;
				elapsedSeconds = 0;
			}
		}
	};

	/**
	 * The preview view is created with whatever camera is currently held, which may be null, and
	 * inserted at index 0 so it sits beneath the container's other children; openCamera then
	 * passes it the real camera through restartPreview.
	 */
	public void setupPreview() {
		cameraPreview = new CameraPreview(appContext, camera);
		cameraPreview.setKeepScreenOn(true);
		cameraContainer.addView(cameraPreview, 0);

		if (camera == null) {
			openCamera();
		}

		showRecordingLayout();
	}

	/**
	 * Called after the recorder has finished writing, so the file is complete when the VideoView
	 * loads it.
	 */
	public void setupVideoPlayer() {
		try {
			videoView.setVideoURI(Uri.parse(videoPath));
		} catch (Exception e) {
		}
		videoView.requestFocus();
		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeking to 1 ms makes the view draw the first frame instead of staying blank
				// until play is pressed.
				videoView.seekTo(1);
			}
		});

		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.seekTo(0);
				playButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Implemented by the hosting activity. onVideoSaved receives the "from" argument, a class
	 * label, the file path and a thumbnail; onCancelled is called on every dismissal and when no
	 * camera is available.
	 */
	public static interface RecordCallbacks {
		public void onVideoSaved(String source, String cls, String videoPath, Bitmap thumb);

		public void onCancelled();
	}

	private static RecordCallbacks emptyCallbacks = new RecordCallbacks() {
		@Override
		public void onVideoSaved(String source, String cls, String videoPath, Bitmap thumb) {
		}

		@Override
		public void onCancelled() {
		}
	};

	/**
	 * Throws unless the host implements RecordCallbacks, so callbacks never needs a type check
	 * later.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (!(context instanceof RecordCallbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		callbacks = (RecordCallbacks) context;
	}

	/**
	 * Reads the "from" and "type" arguments, so the fragment must be created with an arguments
	 * bundle holding them; "from" is passed back in onVideoSaved.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        app = (Global_objects) getActivity().getApplication();
        app.loadSession();
		appContext = getActivity();
		hostActivity = getActivity();
		fromSource = getArguments().getString("from");
		typeSource = getArguments().getString("type");

        this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        
	}

	/**
	 * Inflated without a parent because the dialog supplies the window, which is why the lint
	 * warning is suppressed. The handler is created on the main thread before setupPreview, so the
	 * timer ticks run there.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_video_record, null);

		cameraContainer = (RelativeLayout) rootView
				.findViewById(R.id.camera_preview);
		liveLayout = (LinearLayout) rootView.findViewById(R.id.live_layout);
		recordingControls = (LinearLayout) rootView
				.findViewById(R.id.recording_controls);
		playbackLayout = (LinearLayout) rootView
				.findViewById(R.id.play_back_layout);
		recordButton = (ImageButton) rootView.findViewById(R.id.record_button);
		playButton = (ImageButton) rootView.findViewById(R.id.play_button);
		discardButton = (ImageButton) rootView
				.findViewById(R.id.discard_button);
		saveButton = (ImageButton) rootView.findViewById(R.id.save_button);
		videoView = (VideoView) rootView
				.findViewById(R.id.video_preview);

		recordButton.setOnClickListener(recordListener);
		switchCameraButton = (ImageButton) rootView
				.findViewById(R.id.switch_camera_button);
		switchCameraButton.setOnClickListener(switchCameraListener);
		playButton.setOnClickListener(playListener);
		discardButton.setOnClickListener(discardListener);
		saveButton.setOnClickListener(saveListener);

		timerText = (TextView) rootView.findViewById(R.id.timer_text);
		handler = new Handler();

		setupPreview();
		return rootView;
	}

	/**
	 * Cancels pending tasks and frees the camera; any exception here is swallowed so teardown
	 * never crashes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {

			app.utils.cancelTasks(pendingItems);

			releaseCamera();

			rootView=null;
			cameraPreview=null;
			mediaRecorder=null;
			camera=null;
			handler=null;
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps back to the no-op callbacks so late calls do not reach a detached activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = emptyCallbacks;
	}

	/**
	 * Unless skipCleanup is set, leaving the screen ends the session: a recording in progress is
	 * stopped without saving, its partial file is deleted, and releaseResources closes the dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (skipCleanup)
			return;
		
		try {

			app.utils.cancelTasks(pendingItems);

			if (recordingFlag) {
				releaseMediaRecorder();
				new File(videoPath).delete();
			}

			releaseResources();

		} catch (Exception e) {

		}
	}

	/**
	 * Without a camera the host is told the recording was cancelled; otherwise nothing happens
	 * here, since setup runs in onCreateView.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (hasCamera(appContext) == false) {
			Toast.makeText(appContext, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
			callbacks.onCancelled();
			return;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
