/*
 * Exercises the upload sources that the home screen opens as a dialog fragment tagged "media":
 * picture editing, camera, drawing and text, video recording, video files, video playback and
 * YouTube search. signIn registers a fake media-store provider and opens home for a user in Italy.
 * open asks home for a section and collects each result Bundle sent back under the caller's key
 * into handed. pick answers the picker a source started; the provider then serves the path of a
 * file made by image or video. Tests drive each source's views, then check handed and that media()
 * finds nothing once the source closes.
 */
package com.calnoza.lringoplus;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.PlayCalnozaVideo;
import com.calnoza.lringoplus.activities.YouTubePlayerActivity;
import com.calnoza.lringoplus.fragments.ImageEditFragment;
import com.calnoza.lringoplus.fragments.VideoRecordFragment;
import com.calnoza.lringoplus.fragments.YouTubeSearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends AppTestBase {

	/** The device's media store: a picked item's file path. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so every provider instance sees it; pick sets it just before delivering the
		 * picker's result, so the next query returns this path.
		 */
		static String path;

		/**
		 * Ignores the uri, selection and order: each query yields one row in which every requested
		 * column holds path, so the app reads the file path from whichever column it asks for.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			Arrays.fill(row, path);
			cursor.addRow(row);
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Every pick returns this Uri; its authority, media, is the one MediaStoreProvider is
	 * registered under in signIn.
	 */
	static final Uri PICKED = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1");

	HomeActivity home;
	/**
	 * Result Bundles from the upload sources, in the order they arrive; each test reads the first.
	 */
	final List<Bundle> handed = new ArrayList<Bundle>();

	@Before
	public void signIn() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Backend.User user = registered("u200001", "mia@example.org", "secret99", "Mia", "Rossi");
		user.country = "Italy";
		home = signedInHome(user);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens an upload source as a screen asks for it, and collects what is handed on to from. */
	DialogFragment open(String type, String details, String from) {
		// The listener is tied to home's lifecycle and keyed by from, the screen the result goes
		// back to, so only results for that screen are collected.
		home.getSupportFragmentManager().setFragmentResultListener(from, home, (key, result) -> handed.add(result));
		Bundle extras = new Bundle();
		extras.putString("details", details);
		home.openSection(type, extras);
		return media();
	}

	DialogFragment media() {
		// Idling first lets the fragment transaction started by openSection run before the tag
		// lookup; a null result means no source is showing.
		idle();
		return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("media");
	}

	/** Answers the picker that the screen started with the item at path. */
	void pick(String path) {
		pick(home, path);
	}

	/** Answers the photo picker that home started with the file at path. */
	static void pick(HomeActivity home, String path) {
		MediaStoreProvider.path = path;
		// Takes the latest activity started for result, so a pick must follow the step that
		// started the picker; it is answered with RESULT_OK and PICKED as data.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
		idle();
	}

	static File image(File file, int width, int height) throws Exception {
		// A new TYPE_INT_RGB image is all black; only its width and height matter here, and
		// ImageIO from the desktop JVM writes it as PNG.
		ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	static File image(int width, int height) throws Exception {
		return image(File.createTempFile("picture", ".png", context().getCacheDir()), width, height);
	}

	@Test
	public void pictureIsPickedEditedAndHandedToTheChat() throws Exception {
		DialogFragment editor = open("Upload Image", "Chatrrqqss<>ssqqrrImage", "Chat");
		pick(image(40, 30).getPath());
		View view = editor.getView();
		// Brightness raised, then taken back to none and confirmed: the picture stays as it was.
		ImageView picture = view.findViewById(R.id.imageView);
		// Bitmaps are compared by reference: a brightness change puts a new bitmap in the view,
		// while returning to zero and confirming restores the very object held before.
		Bitmap before = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		view.findViewById(R.id.buttonBrightness).performClick();
		Dialog brightness = latestDialog();
		SeekBar slider = brightness.findViewById(R.id.seekBar1);
		slider.setProgress(15);
		// setProgress does not report a finished drag, so onStopTrackingTouch is called by hand;
		// that is the point at which the bitmap changes.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap() != before);
		slider.setProgress(0);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		brightness.findViewById(R.id.buttonOk).performClick();
		idle();
		assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap() == before);
		view.findViewById(R.id.buttonBW).performClick();
		view.findViewById(R.id.buttonInvert).performClick();
		((ColorPickerView) view.findViewById(R.id.color_picker_view)).setColor(Color.RED, true);
		view.findViewById(R.id.buttonUpload).performClick();
		// Uploading closes the source, so no fragment tagged media remains.
		assertNull(media());
		assertEquals("Upload Image", handed.get(0).getString("type"));
		Bitmap sent = handed.get(0).getParcelable("bitmap");
		assertEquals(40, sent.getWidth());
		assertEquals(30, sent.getHeight());
	}

	@Test
	public void cameraAsksForItsPermissionThenTakesThePictureIntoTheFileProvider() throws Exception {
		DialogFragment editor = open("Upload Image", "Add New Feedrrqqss<>ssqqrrCamera", "Add New Feed");
		// Opening with the camera as source asks for CAMERA at once; Robolectric records the
		// request and also shows it as a started ACTION_REQUEST_PERMISSIONS intent.
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		// A denial gives a toast while the editor stays open, so the camera button can be pressed
		// again once the permission is granted.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		editor.getView().findViewById(R.id.buttonCamera).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The capture writes to a content Uri from the app's FileProvider; the test itself writes
		// a 64 by 48 photo at the editor's photoPath, as a camera app would.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.calnoza.lringoplus.fileprovider", output.getAuthority());
		File photo = image(new File(((ImageEditFragment) editor).photoPath), 64, 48);
		shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
		idle();
		// Once the result is handled the temporary file is gone, yet the upload below still
		// carries the 64-pixel width.
		assertTrue(!photo.exists());
		editor.getView().findViewById(R.id.buttonUpload).performClick();
		assertEquals(64, ((Bitmap) handed.get(0).getParcelable("bitmap")).getWidth());
	}

	@Test
	public void drawingTakesPenColourAndBrushAndIsHandedToThePost() {
		DialogFragment drawing = open("paint", "Add New Feed", "Add New Feed");
		View view = drawing.getView();
		drawingView canvas = view.findViewById(R.id.drawing);
		view.findViewById(R.id.pen_color_button).performClick();
		AlertDialog picker = (AlertDialog) latestDialog();
		((ColorPickerView) picker.findViewById(R.id.color_picker_view)).setColor(Color.BLUE, true);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Color.BLUE, canvas.paint.getColor());
		Dialog brushes = latestDialog();
		brushes.findViewById(R.id.large_brush).performClick();
		assertEquals(20f, canvas.paint.getStrokeWidth(), 0.01f);
		long now = SystemClock.uptimeMillis();
		// Down, move and up together make one stroke, recorded as a single path drawn on
		// drawCanvas.
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
		assertEquals(1, shadowOf(canvas.drawCanvas).getPathPaintHistoryCount());
		view.findViewById(R.id.save_button).performClick();
		assertNull(media());
		assertEquals("paint", handed.get(0).getString("type"));
		Bitmap sent = handed.get(0).getParcelable("bitmap");
		// The saved width is the canvas width times 3, then divided by 2 in integers: a 200-pixel
		// canvas gives 300, a 201-pixel one gives 301.
		assertEquals(canvas.getWidth() * 3 / 2, sent.getWidth());
	}

	@Test
	public void eraserSizesEraseAndBrushSizesPaintAgain() {
		View view = open("paint", "Chat", "Chat").getView();
		drawingView canvas = view.findViewById(R.id.drawing);
		view.findViewById(R.id.eraser_button).performClick();
		latestDialog().findViewById(R.id.small_brush).performClick();
		// While erasing, the paint has a transfer mode set; the small eraser sets width 5 but
		// leaves the last brush size at 20.
		assertTrue(canvas.paint.getXfermode() != null);
		assertEquals(5f, canvas.paint.getStrokeWidth(), 0.01f);
		assertEquals(20f, canvas.getLastBrushSize(), 0.01f);
		view.findViewById(R.id.paint_button).performClick();
		latestDialog().findViewById(R.id.huge_brush).performClick();
		// Back on the paint tool the transfer mode is cleared and the huge brush sets width 30.
		assertNull(canvas.paint.getXfermode());
		assertEquals(30f, canvas.paint.getStrokeWidth(), 0.01f);
	}

	@Test
	public void paintTextOpensTheTextToolAndItsStylesShowOverTheDrawing() {
		View view = open("painttext", "Add New Feed", "Add New Feed").getView();
		// The text tool opens by itself as a dialog; its input, style choice and add button fill
		// the preview view over the drawing.
		Dialog tool = latestDialog();
		((EditText) tool.findViewById(R.id.text_input)).setText("Ciao");
		tool.findViewById(R.id.italic).performClick();
		tool.findViewById(R.id.add_text_button).performClick();
		TextView overlay = view.findViewById(R.id.text_preview);
		assertEquals("Ciao", overlay.getText().toString());
		assertEquals(Typeface.ITALIC, overlay.getTypeface().getStyle());
		// Reopening the tool and choosing another style restyles the same preview view.
		view.findViewById(R.id.text_button).performClick();
		tool = latestDialog();
		tool.findViewById(R.id.bold_italic).performClick();
		tool.findViewById(R.id.add_text_button).performClick();
		assertEquals(Typeface.BOLD_ITALIC, overlay.getTypeface().getStyle());
	}

	@Test
	public void anOpenedPictureIsBoundedAndABackgroundColourReplacesIt() throws Exception {
		View view = open("paint", "Chat", "Chat").getView();
		view.findViewById(R.id.open_image_button).performClick();
		// The picked picture is shrunk with its shape kept: 400 by 200 loads as 100 by 50, a
		// quarter of each side.
		pick(image(400, 200).getPath());
		ImageView backdrop = view.findViewById(R.id.bmap_preview_bottom);
		Bitmap loaded = ((BitmapDrawable) backdrop.getDrawable()).getBitmap();
		assertEquals(100, loaded.getWidth());
		assertEquals(50, loaded.getHeight());
		view.findViewById(R.id.background_color_button).performClick();
		AlertDialog picker = (AlertDialog) latestDialog();
		((ColorPickerView) picker.findViewById(R.id.color_picker_view)).setColor(Color.YELLOW, true);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A background colour removes the picture, leaving a drawable with no bitmap, and shows
		// the colour as the view's background.
		assertNull(((BitmapDrawable) backdrop.getDrawable()).getBitmap());
		assertEquals(Color.YELLOW, ((ColorDrawable) backdrop.getBackground()).getColor());
	}

	/** A device with a back and a front camera, each with its low-quality camcorder profile and video sizes. */
	static void cameras() {
		// The recorder checks this feature flag as well as the registered cameras;
		// recorderWaitsForItsPermissionsAndNeedsACamera never calls cameras and gets the no-camera
		// toast.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Id 0 faces back and id 1 front, so the last opened id tells the default camera from
			// the switched one.
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
					30, CamcorderProfile.QUALITY_LOW, 2, 2, 256000, 30, 320, 240, 3, 64000, 44100, 1));
			Camera camera = Camera.open(id);
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("video-size-values", "640x480,320x240");
			camera.setParameters(parameters);
			camera.release();
		}
	}

	@Test
	public void recorderStartsOnTheBackCameraSwitchesCountsDownAndHandsTheVideoToTheChat() {
		cameras();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VideoRecordFragment.PERMISSIONS);
		// These cameras have no video sizes of their own: they record at their preview sizes.
		for (int id = 0; id < 2; id++) {
			Camera camera = Camera.open(id);
			camera.getParameters().remove("video-size-values");
			camera.release();
		}
		DialogFragment recorder = open("Upload Video", "Chat", "Chat");
		// The recorder opens camera 0, the back one, first; switching opens camera 1.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		View view = recorder.getView();
		view.findViewById(R.id.switch_camera_button).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		view.findViewById(R.id.record_button).performClick();
		// Five seconds of main-looper time bring the countdown in timer_text to 54 S.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("54 S", ((TextView) view.findViewById(R.id.timer_text)).getText().toString());
		view.findViewById(R.id.record_button).performClick();
		assertTrue(view.findViewById(R.id.play_back_layout).isShown());
		view.findViewById(R.id.save_button).performClick();
		assertNull(media());
		// The link is the saved file's path, ending in VID_, eight digits, an underscore, six
		// digits and .mp4.
		assertTrue(handed.get(0).getString("link").matches(".*/VID_\\d{8}_\\d{6}\\.mp4"));
	}

	@Test
	public void recordingStopsByItselfAfterSixtySeconds() {
		cameras();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VideoRecordFragment.PERMISSIONS);
		View view = open("Upload Video", "Chat", "Chat").getView();
		view.findViewById(R.id.record_button).performClick();
		// After 59 seconds the recording controls still show; two more pass the sixty-second
		// limit, and the recorder switches to playback on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(view.findViewById(R.id.recording_controls).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(view.findViewById(R.id.play_back_layout).isShown());
		assertTrue(!view.findViewById(R.id.recording_controls).isShown());
	}

	@Test
	public void recorderWaitsForItsPermissionsAndNeedsACamera() {
		// With none of its permissions granted, the recorder adds no fragment and asks for
		// VideoRecordFragment.PERMISSIONS.
		assertNull(open("Upload Video", "Chat", "Chat"));
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(Arrays.asList(VideoRecordFragment.PERMISSIONS), Arrays.asList(asked.requestedPermissions));
		int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		// One denial among the three results is enough for a toast and no recorder.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
		assertNull(media());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VideoRecordFragment.PERMISSIONS);
		// With every permission granted the recorder still needs a camera, and this test never
		// sets one up.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		// This device has no camera: the recorder says so and closes.
		assertNull(media());
		assertEquals("Sorry, your phone does not have a camera!", ShadowToast.getTextOfLatestToast());
	}

	static File video(long length) throws Exception {
		File file = File.createTempFile("clip", ".mp4", context().getCacheDir());
		RandomAccessFile content = new RandomAccessFile(file, "rw");
		// setLength gives the file its size without writing any content; the metadata shadow
		// reports a 320 by 240 video for the path.
		content.setLength(length);
		content.close();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		return file;
	}

	@Test
	public void videoFileIsPickedPreviewedAndHandedToThePost() throws Exception {
		View view = open("Upload Video File", "Add New Feed", "Add New Feed").getView();
		String path = video(200000).getPath();
		pick(path);
		// The picked path goes straight into the preview VideoView, and on upload into the link.
		assertEquals(path, shadowOf((VideoView) view.findViewById(R.id.videoView)).getVideoURIString());
		view.findViewById(R.id.video_upload_button).performClick();
		assertNull(media());
		assertEquals(path, handed.get(0).getString("link"));
	}

	@Test
	public void videoFileOverSixteenMegabytesIsRefusedAndThePickerOpensAgain() throws Exception {
		View view = open("Upload Video File", "Add New Feed", "Add New Feed").getView();
		// 16 × 1024 × 1024 + 1024 is 16,778,240 bytes, 1 KB over the 16,777,216-byte limit.
		pick(video(16L * 1024 * 1024 + 1024).getPath());
		view.findViewById(R.id.video_upload_button).performClick();
		assertEquals("Select video with size < 16MB", ShadowToast.getTextOfLatestToast());
		// After refusing, the source starts the picker again with ACTION_PICK_IMAGES and hands
		// nothing on.
		assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		assertTrue(handed.isEmpty());
		view.findViewById(R.id.video_cancel_button).performClick();
		assertNull(media());
	}

	@Test
	public void playVideoPlaysTheVideoTheBackendServesAndItsBackButtonCloses() throws Exception {
		backend.videos.put("v77", new byte[] {1, 2, 3});
		String path = app.serverUrl + "/gnv/v77";
		Bundle extras = new Bundle();
		extras.putString("details", path);
		home.openSection("Play Video", extras);
		PlayCalnozaVideo player = follow(home, PlayCalnozaVideo.class);
		VideoView video = player.findViewById(R.id.videoview);
		assertEquals(path, shadowOf(video).getVideoURIString());
		// Reading the URL directly shows the backend serves the stored bytes at that path.
		assertTrue(Arrays.equals(new byte[] {1, 2, 3}, new URL(path).openStream().readAllBytes()));
		// Robolectric never prepares the video, so the listener is fired by hand; that is what
		// hides the progress bar.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, player.findViewById(R.id.prbProgress).getVisibility());
		player.findViewById(R.id.imgBack).performClick();
		assertTrue(player.isFinishing());
		// Opened with no video, it says so and closes.
		ActivityController<PlayCalnozaVideo> none = Robolectric.buildActivity(PlayCalnozaVideo.class, new Intent()).create();
		assertEquals("Error playing video", ShadowToast.getTextOfLatestToast());
		assertTrue(none.get().isFinishing());
		none.destroy();
	}

	static List<String> videoIds(ListView list) {
		List<String> ids = new ArrayList<String>();
		// The adapter check runs on every step, so an empty list comes back until the search has
		// set an adapter.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			ids.add(((VideoItem) list.getAdapter().getItem(i)).getVideoId());
		}
		return ids;
	}

	@Test
	public void youTubeSearchOpensOnTheCountryFindsAQueryAndPlaysOrAddsAResult() {
		// The installed app's signing certificate and Picasso's provider, as a device has them.
		SigningInfo signing = new SigningInfo();
		shadowOf(signing).setSignatures(new Signature[] {new Signature("3082010a0282010100")});
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signingInfo = signing;
		// acquireContentProviderClient returns null for an unknown authority, so this line fails
		// at once if that provider is not registered.
		context().getContentResolver().acquireContentProviderClient("com.calnoza.lringoplus.com.squareup.picasso").close();
		DialogFragment search = open("youtube_search", "Add New Feed", "Add New Feed");
		final ListView list = search.getView().findViewById(R.id.searchlist);
		waitFor(() -> !videoIds(list).isEmpty());
		// The first search is made for the user's country, Italy, set in signIn.
		assertEquals(Arrays.asList("italyJazz01", "pastaRome01", "italyGuide1"), videoIds(list));
		EditText box = search.getView().findViewById(R.id.searchinput);
		box.setText("guitar lesson");
		// Enter in the search box starts a new search with its text.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> videoIds(list).get(0).equals("guitarLes01"));
		assertEquals(Arrays.asList("guitarLes01", "duetLive001"), videoIds(list));
		// ListView makes no child views until laid out; populateItems builds them so the rows'
		// views can be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.videoListImage).performClick();
		YouTubePlayerActivity player = follow(home, YouTubePlayerActivity.class);
		assertTrue(texts(player.findViewById(android.R.id.content)).contains("YouTube video guitarLes01"));
		player.findViewById(R.id.yt_close_button).performClick();
		assertTrue(player.isFinishing());
		// A row's add button hands its id as link, together with a thumbnail URL, to the caller
		// and closes the search.
		list.getChildAt(1).findViewById(R.id.searchAddButton).performClick();
		assertNull(media());
		assertEquals("duetLive001", handed.get(0).getString("link"));
		assertTrue(handed.get(0).getString("thumbnailUrl").endsWith("/youtube/vi/duetLive001/mqdefault.png"));

		// Closed while its first search still runs, the dialog takes no results.
		open("youtube_search", "Add New Feed", "Add New Feed").dismiss();
		// The condition holds once no live thread's class name starts with
		// YouTubeSearchFragment's, which covers its nested and anonymous classes; idle then runs
		// whatever they posted to the main looper.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(YouTubeSearchFragment.class.getName())));
		idle();
		assertNull(media());
	}
}
