/*
 * Composes a feed post from typed text plus an optional picture, video, YouTube item or link, and
 * hands it to the hosting activity. Media buttons only forward a request to the host through
 * FeedPostListener.onUploadRequested. The chosen media comes back as a fragment result under "Add
 * New Feed", and a link is entered in showUrlInputDialog. These handlers set the shared flags
 * hasImage, hasLink, hasVideo and hasYoutube, together with imageBytes and the link fields.
 * submitFeed reads all of them to pick a feed type and the listener call. onAttach requires the
 * host to implement FeedPostListener.
 */
package com.calnoza.lringoplus.fragments;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.calnoza.lringoplus.AppUtils;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FeedPostDialog extends DialogFragment {
	public Global_objects app;
	FeedPostListener listener;
	/**
	 * Set by newInstance and cleared in onDetach.
	 */
	private static FeedPostDialog instance;
	private View rootView;
	private ImageButton postButton;
	private EditText messageInput;
	private ImageView previewImage;
	private TextView linkText;
	private ImageButton cameraButton;
	private ImageButton uploadImageButton;
	private ImageButton uploadVideoFileButton;
	private ImageButton linkButton;
	private ImageButton uploadVideoButton;
	private ImageButton paintButton;
	private ImageButton youtubeButton;
	private ImageView badgeImage;

	/**
	 * Set to true by the media and link handlers and never reset while the dialog lives;
	 * submitFeed decides the feed type from their combination.
	 */
	private Boolean hasImage = false;
	private Boolean hasLink = false;
	private Boolean hasVideo = false;
	private Boolean hasYoutube = false;
	private Bitmap bitmap = null;
	/**
	 * Screen width in pixels, used for both sides of the square preview crop.
	 */
	private int previewSize = 0;

	/**
	 * JPEG bytes of the current picture at quality 100, sent with the post; released in onDetach.
	 */
	private byte[] imageBytes = null;
	/**
	 * linkTitle and linkDescription are filled only for a YouTube pick: the video link and its
	 * preview image address.
	 */
	private String linkUrl = "";
	private String linkTitle = "";

	private String linkDescription = "";

	/**
	 * Overwritten in submitFeed with "public" or "friends" from the checked radio button.
	 */
	private String visibility = "Public";

	private RadioGroup visibilityGroup;

	private ProgressDialog progressDialog;

	public MenuAdapter menuAdapter;

	public static FeedPostDialog newInstance() {
		instance = new FeedPostDialog();
		return instance;
	}

	private void onPostClicked() {
		submitFeed();
	}

	/**
	 * Marks the post as having an image, which submitFeed reads. The bitmap is passed to
	 * app.utils.cropCenter with the screen width for both sides, for example 1080 x 1080 on a
	 * 1080-pixel-wide screen.
	 */
	private void showPreview(Bitmap bitmap) {
		hasImage = true;
		previewImage.setImageBitmap(app.utils.cropCenter(bitmap, previewSize, previewSize));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (FeedPostListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (Global_objects) getActivity().getApplication();
		app.loadSession();

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getDialog().getWindow().setGravity(Gravity.TOP);
		rootView = inflater.inflate(R.layout.activity_feed_modal, null);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Must be set before any media result arrives, since showPreview crops to this size.
		previewSize = metrics.widthPixels;

		visibilityGroup = rootView.findViewById(R.id.visibilityGroup);
		postButton = (ImageButton) rootView.findViewById(R.id.postButton);
		uploadImageButton = (ImageButton) rootView.findViewById(R.id.uploadImageButton);
		uploadVideoButton = (ImageButton) rootView.findViewById(R.id.uploadVideoButton);
		uploadVideoFileButton = (ImageButton) rootView.findViewById(R.id.uploadVideoFileButton);
		cameraButton = (ImageButton) rootView.findViewById(R.id.cameraButton);
		youtubeButton = (ImageButton) rootView.findViewById(R.id.youtubeButton);
		paintButton = (ImageButton) rootView.findViewById(R.id.paintButton);
		linkButton = (ImageButton) rootView.findViewById(R.id.linkButton);
		messageInput = (EditText) rootView.findViewById(R.id.messageInput);
		previewImage = (ImageView) rootView.findViewById(R.id.imagePreview);
		badgeImage = (ImageView) rootView.findViewById(R.id.imagePreviewHint);
		linkText = (TextView) rootView.findViewById(R.id.linkText);

		linkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUrlInputDialog();
			}
		});

		// The media screens hand their result back under this dialog's name: a YouTube video with
		// its preview's address, a video with its file, a picture or drawing alone.
		getParentFragmentManager().setFragmentResultListener("Add New Feed", this, new FragmentResultListener() {
			@Override
			public void onFragmentResult(String requestKey, Bundle result) {
				Bitmap picture = result.getParcelable("bitmap");
				if (result.getString("thumbnailUrl") != null) {
					onImageLinkSelected(picture, result.getString("link"), result.getString("thumbnailUrl"));
				} else if (result.getString("link") != null) {
					onImageSelected(picture, result.getString("link"));
				} else {
					onCameraImage(picture);
				}
			}
		});

		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPostClicked();
			}
		});

		uploadImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each media button hands the host a request type and a feed action; the host
				// opens the matching screen, and its result returns through the listener
				// registered above.
				listener.onUploadRequested("Upload Image", "Normal", "Add New Feedrrqqss<>ssqqrrImage");
			}
		});

		uploadVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUploadRequested("Upload Video", "Normal", "Add New Feed");
			}
		});

		uploadVideoFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUploadRequested("Upload Video File", "Normal", "Add New Feed");
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUploadRequested("Upload Image", "Normal", "Add New Feedrrqqss<>ssqqrrCamera");
			}
		});

		youtubeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUploadRequested("youtube_search", "Normal", "Add New Feed");
			}
		});

		paintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUploadRequested("painttext", "Normal", "Add New Feed");
			}
		});

		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link button and tapping the shown link both open the same URL dialog, which
				// is prefilled with the current link once one is set.
				showUrlInputDialog();
			}
		});

		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		menuAdapter = new MenuAdapter(getActivity());
		populateMenu();

		setRetainInstance(false);

		return rootView;
	}

	/**
	 * Adds seven rows to menuAdapter. The last four share the help title and the "About" action
	 * and differ only by icon.
	 */
	public void populateMenu() {
		menuAdapter.add(new MenuItem2(getString(R.string.str_settings), "Setting", R.drawable.fa_sliders_h_solid));
		menuAdapter.add(new MenuItem2(getString(R.string.theme_request), "Theme", R.drawable.fa_palette_solid));
		menuAdapter.add(new MenuItem2(getString(R.string.str_invite_friends), "Invite Friends", R.drawable.fa_user_plus_solid));
		menuAdapter.add(new MenuItem2(getString(R.string.str_help_faq), "About", R.drawable.fa_external_link_alt_solid));
		menuAdapter.add(new MenuItem2(getString(R.string.str_help_faq), "About", R.drawable.fa_photo_video_solid));
		menuAdapter.add(new MenuItem2(getString(R.string.str_help_faq), "About", R.drawable.fa_video_solid));
		menuAdapter.add(new MenuItem2(getString(R.string.str_help_faq), "About", R.drawable.fa_running_solid));
	}

	public class MenuItem2 {
		public String title;
		public int iconRes;
		public String action;

		public MenuItem2(String title, String action, int iconRes) {
			this.title = title;
			this.iconRes = iconRes;
			this.action = action;
		}
	}

	public class MenuAdapter extends ArrayAdapter {
		private Global_objects app;
		private AppUtils appUtils = new AppUtils();

		public MenuAdapter(Context context) {
			super(context, 0);
			// Reads the session from the application object, independently of the fragment's own
			// app field.
			app = (Global_objects) context.getApplicationContext();
			app.loadSession();
		}

		public View getView(int index, View view, ViewGroup parent) {
			View v = view;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.view_menu_row_dejavu, null);
			}

			// The row wrapper is looked up here, but only the title and icon are set.
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_row_wrapper);

			ImageView icon = (ImageView) v.findViewById(R.id.image_row_icon);
			TextView title = (TextView) v.findViewById(R.id.text_row_title);
			title.setText(((MenuItem2) getItem(index)).title);
			icon.setImageResource(((MenuItem2) getItem(index)).iconRes);

			return v;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing these drops the activity reference, the possibly large image buffer, and the
		// static reference that newInstance kept.
		listener = null;
		imageBytes = null;
		instance = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Picks a feed type from the flags, in an order where video beats YouTube and YouTube beats
	 * image. A gallery pick sets hasImage and hasVideo, giving "Video", or "VideoLink" with a
	 * link. A YouTube pick gives "youtube" unless hasVideo and hasLink are both set. A camera
	 * picture gives "Image", or "ImageLink" with a link.
	 */
	public void submitFeed() {
		String text = messageInput.getText().toString().trim();
		String feedType = "";

		if (hasVideo && hasLink) {
			feedType = "VideoLink";
		} else if (hasYoutube) {
			feedType = "youtube";
		} else if (hasVideo) {
			feedType = "Video";
		} else if (hasImage && hasLink) {
			feedType = "ImageLink";
		} else if (hasImage) {
			feedType = "Image";
		} else if (hasLink) {
			feedType = "Link";
		} else {
			// Plain text that is a valid URL is posted as a link
			if ((text.trim() + "_").equalsIgnoreCase("_")) {
				feedType = "None";
			} else if (!URLUtil.isValidUrl(text)) {
				feedType = "Text";
			} else {
				linkUrl = URLUtil.guessUrl(text);
				feedType = "Link";
				// A message made only of a valid URL becomes a link post; the URL moves to linkUrl
				// and the text becomes a fixed caption.
				text = "Check this out!";
			}
		}

		// Requires a checked radio button, because its label is read directly. A label containing
		// "All" means public, and any other label means friends.
		RadioButton radioButton = (RadioButton) rootView.findViewById(visibilityGroup.getCheckedRadioButtonId());
		String radioString = radioButton.getText().toString();

		if (radioString.contains("All")) {
			visibility = "public";
		} else {
			visibility = "friends";
		}

		if (!feedType.equalsIgnoreCase("None")) {
			// Video posts go through addNewFeed with the "Add New Feed" action. All other types go
			// through addLinkFeed, which also carries the YouTube title and description fields.
			// hasImage is sent as the string "true" or "false".
			if (hasVideo) {
				listener.addNewFeed(text, feedType, linkUrl, visibility, (hasImage ? "true" : "false"), imageBytes, "Add New Feed");
			} else {
				listener.addLinkFeed(text, feedType, linkUrl, visibility, "", (hasImage ? "true" : "false"), imageBytes, linkTitle, linkDescription);
			}

			listener.onFeedSubmitted();
		}
	}

	/**
	 * Handles a gallery or video pick. It shows the preview, stores quality-100 JPEG bytes, and
	 * sets hasVideo, so submitFeed treats the post as a video. The url argument is not stored.
	 */
	public void onImageSelected(Bitmap bm, String url) {
		bitmap = bm;
		showPreview(bitmap);

		imageBytes = app.utils.compressJpeg(bitmap, 100);
		previewImage.setVisibility(View.VISIBLE);
		hasVideo = true;
		badgeImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles a camera or drawing result. It only sets the preview and bytes, leaving hasVideo
	 * false, so the post becomes "Image" or "ImageLink".
	 */
	public void onCameraImage(Bitmap bm) {
		bitmap = bm;
		showPreview(bitmap);

		imageBytes = app.utils.compressJpeg(bitmap, 100);
		previewImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles a YouTube pick. The preview is fetched from siteUrl by ImageLoadTask, so bitmap and
	 * imageBytes change only when that load finishes. A post sent earlier carries whatever bytes
	 * were already held, possibly none.
	 */
	public void onImageLinkSelected(Bitmap bm, String url, String siteUrl) {
		hasImage = true;
		new ImageLoadTask(previewImage).execute(new String[]{siteUrl});
		linkTitle = (url);
		linkDescription = (siteUrl);
		previewImage.setVisibility(View.VISIBLE);
		hasYoutube = true;
		badgeImage.setVisibility(View.VISIBLE);
	}

	private String readClipboardText() {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {
			ClipData clip = clipboard.getPrimaryClip();
			if (clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				ClipData.Item item = clip.getItemAt(0);

				return item.coerceToText(getActivity()).toString();
			}
		}
		return "test";
	}

	private void showUrlInputDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		final EditText input = new EditText(getActivity());

		if (hasLink) {
			input.setText(linkUrl);
		} else {
			String url = readClipboardText();
			if (URLUtil.isValidUrl(String.valueOf(url))) input.setText(url);
			else input.setText("http://");
		}
		input.setMinLines(5);
		input.setGravity(Gravity.BOTTOM);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setNegativeButton(getString(R.string.button_string_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();

		// Handled here so the dialog stays open while the URL is invalid
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// linkUrl takes the typed text even when it is rejected. Only an accepted URL sets
				// hasLink and updates linkText.
				linkUrl = input.getText().toString().trim();
				if (linkUrl.equalsIgnoreCase("http://")) {
					input.setTextColor(Color.RED);
				} else if ((URLUtil.isValidUrl(linkUrl))) {
					// guessUrl normalises the accepted address before it is shown underlined and
					// stored.
					linkUrl = URLUtil.guessUrl(linkUrl);

					linkText.setText(Html.fromHtml("<u>" + linkUrl + "</u>"));
					linkText.setVisibility(View.VISIBLE);
					hasLink = true;
					alert.dismiss();
				} else {
					input.setTextColor(Color.RED);
				}
			}
		});
	}

	/**
	 * Loads a bitmap from a URL on a background thread and applies it on the UI thread.
	 */
	public class ImageLoadTask extends AsyncTask {
		private ImageView imageView;

		public ImageLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}

		protected void onBitmapLoaded(Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
			FeedPostDialog.this.bitmap = bitmap;
			// Replaces the dialog's bitmap and JPEG bytes, so the loaded preview is what gets
			// posted.
			FeedPostDialog.this.imageBytes = FeedPostDialog.this.app.utils.compressJpeg(FeedPostDialog.this.bitmap, 100);
		}

		/**
		 * Reads the URL's content as an InputStream and decodes it. An IOException leaves the
		 * result null.
		 */
		protected Bitmap loadBitmap(String... params) {
			Bitmap bmp = null;
			try {
				URL url = new URL(params[0]);
				InputStream is = (InputStream) url.getContent();
				bmp = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
			}

			return bmp;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onBitmapLoaded((Bitmap) result);
		}

	}

	/**
	 * Must be implemented by the host activity. addNewFeed receives video posts, addLinkFeed
	 * receives every other type, and onUploadRequested opens the media screens.
	 */
	public static interface FeedPostListener {
		public void addNewFeed(String title, String feedType, String url, String visibility, String hasImage, byte[] imageData, String feedAction);

		public void onUploadRequested(String uploadType, String extraData, String feedAction);

		public void onFeedSubmitted();

		public void addLinkFeed(String title, String feedType, String url, String visibility, String extra, String hasImage, byte[] imageData, String extraTitle, String extraData);
	}

}
