/*
 * A dialog that opens a video picker as soon as its view is created, turns the chosen content URI
 * into a file path through the media store, and previews that file in a VideoView with a replay
 * button. When the user taps upload, the file size is checked against 16384 KB. A file within the
 * limit gets a mini thumbnail, and its path goes to the host through UploadCallbacks before the
 * dialog is dismissed; a larger file reopens the picker. The host activity must implement
 * UploadCallbacks: onAttach enforces this, and onDetach swaps in a no-op so later calls do
 * nothing. Separately, a server reply passed to onResult may carry a getVideoUploadURL answer;
 * this starts an UploadTask that posts the file as multipart form data. videoPath and
 * uploadFilePath are written by the picker handlers and read by the preview, upload and task code.
 */
package com.calnoza.lringoplus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Dialog fragment that lets the user pick and preview a video and hands it to the host activity
 */
public class VideoUploadFragment extends DialogFragment implements ResultCallback {

	////////////////////////////////////////////////////////////////////////////////////////////
	//                                 INTERNAL VARIABLES                                     //
	////////////////////////////////////////////////////////////////////////////////////////////
	public static Global_objects globals;
	/**
	 * Set to the host activity in onCreate.
	 */
	private Context activityContext;
	/**
	 * Used as the Toast context when a video is too large.
	 */
	private FragmentActivity hostActivity;

	// list to keep track of all disposable resources created in this object, so we don't leave any memory behind
	private List pendingItems =  new ArrayList();

	boolean uploadInProgress = false;

	private final int maxDuration = 60;




	////////////////////////////////////////////////////////////////////////////////////////////
	//                                     UI OBJECTS                                         //
	////////////////////////////////////////////////////////////////////////////////////////////
	private LinearLayout controlsLayout;

	// dialog buttons
	private ImageButton replayButton;
	private ImageButton cancelButton;
	private ImageButton uploadButton;
	private VideoView videoView;




	////////////////////////////////////////////////////////////////////////////////////////////
	//                                    INNER CLASSES                                       //
	////////////////////////////////////////////////////////////////////////////////////////////
	private class UploadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Built by onUploadComplete from the server's reply as serverUrl + "/gnv/" + the returned
		 * ID.
		 */
		String url;
		/**
		 * Local path taken from params[1]; it is kept so the task holds the path it uploaded.
		 */
		String filePath;
		Uri fileUri;

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; params[0] must be the upload URL and params[1] the local
			// file path, the order parseUploadResponse passes them in.
			return uploadFile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread once the background upload returns its response text.
			onUploadComplete(result);
		}

		/**
		 * Builds a multipart POST with the file plus the URI-encoded user and session ids, sends
		 * it, and returns the response body as one string.
		 */
		protected String uploadFile(String... params) {
			String responseStr = "";

			String uploadUrl = params[0];
			this.filePath = params[1];
			this.fileUri = Uri.parse("file://" + this.filePath);
			File file = null;

			try
			{
				// A path that does not form a valid URI leaves file null.
				file = new File(new URI(fileUri.toString()));
			}
			catch (URISyntaxException e) {}


			FileBody fileToUpload = new FileBody(file, "multipart/form-data");

			// Browser-compatible mode writes the part headers the way a web form upload does.
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntity.addPart("file", fileToUpload);

			try {
				// The ids go in as form fields "UN" and "sec", URI-encoded first so reserved
				// characters survive.
				multipartEntity.addPart("UN", new StringBody(Uri.encode(globals.userId)));
				multipartEntity.addPart("sec", new StringBody(Uri.encode(globals.sessionId)));
			} catch (UnsupportedEncodingException e) {}

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uploadUrl);
			httppost.setHeader("123","123");

			try
			{
				httppost.setEntity(multipartEntity);
				// This is a blocking network call, which is why it runs in doInBackground.
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity responseEntity = response.getEntity();
				InputStream is = responseEntity.getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				// Lines are joined with no separator, so newlines in the reply are lost; if an
				// exception occurs, the text read so far (possibly "") is returned.
				while ((line = br.readLine()) != null)
				{
					responseStr = responseStr + line;
				}

			}
			catch (Exception e) {}

			return responseStr;
		}




		/**
		 * The reply is wrapped in a <root> element so it parses even with several top-level
		 * elements; a reply of "<ID>42</ID>" yields url = serverUrl + "/gnv/42".
		 */
		protected void onUploadComplete(String result)
		{
			String xml = result;

			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;
				db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader("<root>"+xml+"</root>"));
				Document doc = db.parse(is);

				Element docRoot = doc.getDocumentElement();

				url = globals.serverUrl + "/gnv/" + getElementText(docRoot, "ID");
			}
			catch (Exception e){}
		}
	}

	/**
	 * Shared stand-by target so callbacks is never null before onAttach or after onDetach.
	 */
	private static UploadCallbacks noOpCallbacks = new UploadCallbacks() {
		@Override
		public void onUpload(String from, String type, String link, Bitmap thumbnail) {
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * Interface for callbacks to be sent back to calling activity
	 */
	public interface UploadCallbacks {
        /**
         * from echoes the "from" argument, type names the media kind, link is the local path, and
         * thumbnail is a preview frame.
         */
        void onUpload(String from, String type, String link, Bitmap thumbnail);
        void onCancel();
    }

	/**
	 * Replaced with the host activity in onAttach and reset in onDetach.
	 */
	private UploadCallbacks callbacks = noOpCallbacks;

	/**
	 * Read from the "from" argument and passed back unchanged in onUpload.
	 */
	private String fromSource;
	/**
	 * Read from the "type" argument.
	 */
	private String mediaType;
	/**
	 * Set in onCreateView; the picker handlers use it to query the content resolver.
	 */
	private Context appContext;

	/**
	 * Absolute file path of the chosen video, read from the media store's DATA column.
	 */
	private String videoPath;
	private String uploadFilePath;

	/**
	 * Lets dismissDialog dismiss this fragment.
	 */
	private DialogFragment selfFragment = this;
	

	View rootView;


	/**
	 * Result handler for the system photo picker; a null uri means nothing was picked, so the user
	 * sees a toast instead.
	 */
	private void handleSelectedUri(Uri uri) {
	 	if (uri != null) {
			// Only the DATA column is projected, so column index 0 below is the file path.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = appContext.getContentResolver().query(uri, filePathColumn, null, null, null);
			cursor.moveToFirst();
			videoPath = cursor.getString(0);
			uploadFilePath = videoPath;

			// The controls are made visible first, then the chosen file is loaded into the player.
			showControls();
			loadVideo();
		} else {
			Toast.makeText(appContext, "Error loading file!", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Tells the host the dialog is closing, then dismisses it.
	 */
	public void dismissDialog() {

		callbacks.onCancel();

		// close this fragment so it doesn't reappear
		if (selfFragment != null)
		{
			selfFragment.dismiss();
		}
	}

	/**
	 * Retrieves the inner text of an XML node
	 * @param node
	 * @return String with inner text, or empty string if no inner text found
	 */
	public final String getNodeText(Node node)
	{		
		// set default value
		String result = "";
		// Returns the value of the first direct text child; for <ID>42</ID> this is "42". A null
		// node, a node with no children, or one with only element children gives "".
		if (node != null && node.hasChildNodes()) {
			Node child = node.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.TEXT_NODE) {
					result = child.getNodeValue();
					return result;
				}
				child = child.getNextSibling();
			}
		}


		return result;	  
	}

	/**
	 * Receives the server response to the upload request
	 */
	@Override
	public void onResult(Object result) {
		// The result is cast to String, so any other object type throws ClassCastException here.
		parseUploadResponse((String)result);
	}

	/**
	 * Helper to retrieve a string value from a given XML document
	 * @param documentRoot
	 * @param tag
	 * @return text inside tag, or empty string if not found
	 */
	public String getElementText(Element documentRoot, String tag)
	{
		// getElementsByTagName searches all descendants; item(0) is the first match in document
		// order, or null when none exists, which getNodeText turns into "".
		NodeList nodes = documentRoot.getElementsByTagName(tag);
		return getNodeText(nodes.item(0));
	}



	/**
	 * Opens the video picker to let the caller select a video to upload
	 */
	public void pickVideo()
	{
		// Where the system photo picker exists, it is launched for videos only, and the early
		// return keeps the fallback picker from opening as well.
		if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getActivity())){
			mediaPickerLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
			return;
		}

		Intent videoPickerIntent = new Intent();
		videoPickerIntent.setType("video/*");
		videoPickerIntent.setAction(Intent.ACTION_PICK);
		videoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		pickerLauncher.launch(Intent.createChooser(videoPickerIntent, "Select Video"));		
	}

	
	public void parseUploadResponse(String result)
	{
		// A reply that is exactly "error", in any letter case, is ignored.
		if (!result.equalsIgnoreCase("error"))
		{
			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;
				db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				// Wrapping in <root> gives the reply a single document element.
				is.setCharacterStream(new StringReader("<root>" + result + "</root>"));
				Document doc = db.parse(is);

				NodeList nodes;

				Element docRoot = doc.getDocumentElement();

				String requestId = getElementText(docRoot, "requestId");
				if (requestId.equalsIgnoreCase("getVideoUploadURL"))
				{
					// The first VideoLink element's first child holds the URL-encoded upload
					// address, which is decoded before use.
					nodes = doc.getElementsByTagName("VideoLink");
					Node getVideoUploadURLResponseElement = nodes.item(0);
					String uploadvideoURL = Uri.decode(getVideoUploadURLResponseElement.getFirstChild().getNodeValue());

					// The argument order matches uploadFile: params[0] is the URL and params[1] is
					// the file path.
					AsyncTask upload = new UploadTask().execute(uploadvideoURL, uploadFilePath);
				}

			}
			catch (Exception e){}
		}

	}

	public void loadVideo()
	{
		try {
			// A plain file path parses into a Uri with no scheme, which VideoView accepts as a
			// local path.
			videoView.setVideoURI(Uri.parse(videoPath));
		}
		catch (Exception e){}

		videoView.requestFocus();
		// Seeking to 1 ms once prepared shows the first frame rather than a blank view.
		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				// seek first frame
				videoView.seekTo(1);
			}
		});

		// When playback ends, the video rewinds and the replay button appears again.
		videoView.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				videoView.seekTo(0);
				replayButton.setVisibility(View.VISIBLE);
			}
		});
	}

	public void sendThumbnail()
	{
		// The MINI_KIND thumbnail is read straight from the file path.
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
		// Spaces in the path are escaped, so "/sdcard/My Clip.mp4" becomes
		// "/sdcard/My%20Clip.mp4".
		callbacks.onUpload(this.fromSource, "paint", videoPath.replaceAll(" ", "%20"), thumbnail);
        // dismissDialog also calls onCancel, so the host receives onUpload followed by onCancel.
        dismissDialog();
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	//                            MESSAGE / ACTION HANDLERS                                   //
	////////////////////////////////////////////////////////////////////////////////////////////
	OnClickListener replayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			// The button stays hidden during playback until the completion listener shows it
			// again.
			replayButton.setVisibility(View.GONE);
			videoView.seekTo(0);
			videoView.start();
		}
	};

	OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// This only notifies the host; it does not dismiss the dialog itself.
			callbacks.onCancel();
		}
	};



	OnClickListener uploadClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoPath);

			// extractMetadata returns null when the key is absent, and parseInt(null) then throws
			// NumberFormatException.
			Integer videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			Integer videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

			// Integer division gives whole kilobytes, rounded down: 16,777,217 bytes is 16384 KB
			// and passes, while 16,778,240 bytes is 16385 KB and is rejected.
			long file_size = new File(videoPath).length()/1024;

			// Max file size is 16 mb
			if (file_size <= 16384) {
				sendThumbnail();
			}
			else
			{
				Toast.makeText(hostActivity, "Select video with size < 16MB", Toast.LENGTH_LONG).show();
				// After the warning, the picker reopens so the user can choose a smaller file.
				pickVideo();
			}
		}
	};







	@Override
	public void onAttach(android.content.Context activity)
	{
		super.onAttach(activity);

		// verify the container activity has implemented the callback interface
		if (!(activity instanceof UploadCallbacks))
		{
			// Attaching to a host that does not implement UploadCallbacks fails here instead of
			// failing later on a callback.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		this.callbacks = (UploadCallbacks)activity;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The static globals field is set from the Application object and shared with UploadTask,
		// which reads the user, session and server values from it.
		globals = ((Global_objects)getActivity().getApplication());
		globals.loadSession();
		activityContext = getActivity();
		hostActivity = getActivity();

		// read parameters passed in as part of bundle
		this.fromSource = getArguments().getString("from");
		this.mediaType = getArguments().getString("type");

		// A frameless dialog using the Holo light theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
			android.os.Bundle savedInstanceState)
	{
		// Inflated with a null parent, so the dialog provides the container.
		rootView	=	inflater.inflate(R.layout.fragment_video_upload, null);

		controlsLayout	= (LinearLayout)rootView.findViewById(R.id.videoControls);

		// set up the video controls at the top
		appContext = getActivity();

		replayButton	=	(ImageButton)rootView.findViewById(R.id.video_replay_button);
		cancelButton	=	(ImageButton)rootView.findViewById(R.id.video_cancel_button);
		uploadButton	=	(ImageButton)rootView.findViewById(R.id.video_upload_button);

		videoView	=	(VideoView)rootView.findViewById(R.id.videoView);

		replayButton.setOnClickListener(replayClickListener);
		cancelButton.setOnClickListener(cancelClickListener);
		uploadButton.setOnClickListener(uploadClickListener);

		// The picker opens each time the view is created.
		pickVideo();


		return	rootView;
	}

    @Override
	public void onDestroy()
	{
		super.onDestroy();

		// release all allocated resources before exiting
		try
		{
			// pendingItems is passed to the shared utils for cancellation; any exception raised
			// here is swallowed.
			globals.utils.cancelTasks(pendingItems);
			rootView	=	null;
		}
		catch	(Exception e) {}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Reset the callbacks interface to a no-op implementation for safety
		callbacks	= noOpCallbacks;
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Reveals the controls, the player and the replay button, which the layout shows only after a
	 * video is chosen.
	 */
	public void showControls()
	{
		controlsLayout.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		replayButton.setVisibility(View.VISIBLE);
	}

    /**
     * Registration happens in a field initializer, so it runs while the fragment is being
     * constructed, which is early enough for the activity result API.
     */
    ActivityResultLauncher<PickVisualMediaRequest> mediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> handleSelectedUri(uri));

	/**
	 * Result handler for the fallback intent picker; it reads the path the same way
	 * handleSelectedUri does.
	 */
	ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback() {
				@Override
				public void onActivityResult(Object result) {
					handleResult((ActivityResult) result);
				}

				public void handleResult(ActivityResult result) {
		// Cancelled or failed picks are ignored, and the dialog keeps its current state.
		if (result.getResultCode() == Activity.RESULT_OK) {
			Intent resultIntent = result.getData();
			// The selected content URI is carried in the result intent's data.
			if (resultIntent != null && resultIntent.getData() != null) {
				Uri selectedVideoUri = resultIntent.getData();
				if (selectedVideoUri != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = appContext.getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					videoPath = cursor.getString(0);
					uploadFilePath = videoPath;

					showControls();
					loadVideo();
				}

			}
		}
	}
	});



}
