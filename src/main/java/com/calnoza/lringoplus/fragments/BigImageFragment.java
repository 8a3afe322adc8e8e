/*
 * Shows one large image in a frameless dialog and can save it as a JPEG named after the image id
 * in the app's pictures directory. newInstance keeps the bitmap in a static field shared by every
 * instance and puts the other values into the arguments, which onCreate reads back. onCreateView
 * either shows the given bitmap or calls loadImage, which uses the local file when allowed and
 * otherwise fetches an XML reply in a background task that decodes a base64 image into the shared
 * bitmap. Saving starts with a permission request whose grant calls saveImage, and the host
 * context must implement ImageCallback, which is told when the view is destroyed.
 */
package com.calnoza.lringoplus.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.CustomImageVIew;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;

public class BigImageFragment extends DialogFragment {

	private ProgressBar progressBar;
	private ImageButton saveButton;
	private CustomImageVIew imageView;

	private String imageSecret;
	private String imageId;
	/**
	 * Static, so it is shared by all instances: newInstance, the download task and setBitmap
	 * overwrite it, and saveImage writes whatever it holds at that moment.
	 */
	private static Bitmap bitmap;
	private static BigImageFragment instance = null;
	/**
	 * Both flags come from the arguments; Bundle.getBoolean yields false when a key is absent.
	 */
	private Boolean imageLoaded;
	private Boolean savable;

	public Global_objects app;

	/**
	 * The hosting context must implement this; onAttach enforces it, and onDestroyView calls it
	 * once the image views are released.
	 */
	public interface ImageCallback {
		void onImageViewDestroyed();
	}
	ImageCallback listener;


	/**
	 * The bitmap bypasses the Bundle and goes into the static field, so only the four keyed values
	 * travel in the arguments; these keys must match the ones onCreate reads.
	 */
	public static BigImageFragment newInstance(Bitmap bmp, String imgSecret,
			String key, Boolean isLoaded, Boolean isAllowedSaving) {
		instance = new BigImageFragment();
		Bundle args = new Bundle();
		BigImageFragment.bitmap = bmp;
		args.putString("ImageSecret", imgSecret);
		args.putString("ImageId", key);
		args.putBoolean("isImageLoaded", isLoaded);
		args.putBoolean("isSavable", isAllowedSaving);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		try{
			// A context that does not implement ImageCallback fails here, and the failure is
			// rethrown with the context's text in the message.
			listener = (ImageCallback)context;
		}catch(ClassCastException e){
			throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (Global_objects) getActivity().getApplication();
		// The session is loaded before the arguments are read, because picturesPath, serverUrl and
		// utils from app are used by every later step.
		app.loadSession();
		this.setStyle(DialogFragment.STYLE_NO_FRAME,
				android.R.style.Theme_Holo);

		imageSecret = getArguments().getString("ImageSecret");
		imageId = getArguments().getString("ImageId");
		imageLoaded = getArguments().getBoolean("isImageLoaded");
		savable = getArguments().getBoolean("isSavable");

	}
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_big_image, null);
		// saveButton is only bound when the image is savable.
		saveButton = (ImageButton) rootView
				.findViewById(R.id.img_bt_bigimg_save);
		// When savable is false, the button gets no click listener, so tapping it does nothing.
		if (savable) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The result (request 97) saves the image once writing is allowed.
					requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 97);
				}
			});
		}
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progress_big_image);
		imageView = (CustomImageVIew) rootView
				.findViewById(R.id.img_big_profile);

		if (imageLoaded) {
			// This path depends on the static bitmap having been set beforehand, by newInstance or
			// setBitmap.
			imageView.setImageBitmap(app.utils.rotateToPortrait(bitmap));
			progressBar.setVisibility(View.GONE);
			if (savable) {
				String fullPath = app.picturesPath + File.separator + imageId + ".jpg";
				File file = new File(fullPath);
				file.exists();
			}
		} else {

			// loadImage touches imageView, progressBar and saveButton, so it must run after all
			// three are bound above.
			loadImage();
		}

		return rootView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		this.imageView = null;
		this.rootView = null;
		// listener is still set here, because onDetach, which clears it, runs after onDestroyView
		// in the fragment lifecycle.
		listener.onImageViewDestroyed();


	}

	@Override
	public void onDetach(){
		super.onDetach();
		listener = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 97: {
			// An empty grantResults array, as when the request is interrupted, is handled as a
			// denial and nothing is saved.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveImage();
			} else {
				// Permission denied
				return;
			}
			return;
		}
		}
	}

	public void loadImage() {
		// If the directory cannot be ensured, nothing is loaded and the progress bar keeps its
		// layout state.
		if (app.utils.ensureDirectory(app.picturesPath)) {
			String fullPath = app.picturesPath + File.separator + imageId + ".jpg";
			File file = new File(fullPath);

			// The local copy is used only when the file exists and write permission is already
			// granted; for example, an existing file without the permission still leads to a
			// network fetch.
			if (file.exists()
					&& ContextCompat.checkSelfPermission(
							getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

				imageView.setImageBitmap(app.utils.rotateToPortrait(app.utils
						.loadBitmap(fullPath)));
				progressBar.setVisibility(View.GONE);
				// The image is already on disk, so there is nothing to save.
				saveButton.setVisibility(View.GONE);
			} else {
				String[] urls = new String[1];
				// The secret and id are appended to the query without encoding.
				urls[0] = app.serverUrl + "/gbi?fsec=" + imageSecret
						+ "&KeyID=" + imageId;
				BigImageTask task = new BigImageTask();
				task.execute(urls);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * The raw AsyncTask runs download on a background thread, then handleResult on the main
	 * thread, where it may touch the views.
	 */
	private class BigImageTask extends AsyncTask {
		protected String download(String... urls) {
			// Lines are concatenated without separators; if an exception occurs, whatever was read
			// so far, possibly "", is returned.
			String response = "";

			String url = urls[0];
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			try {
				HttpResponse httpResponse = client.execute(request);

				InputStream content = httpResponse.getEntity().getContent();

				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					response += s;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		protected void handleResult(String xmlString) {
			try {

				Element xmlElement = app.utils.parseXml(xmlString);

				// Only a reply with requestId getBigImage and result Pass changes the display; any
				// other reply or a parse exception leaves the progress bar showing.
				if (app.utils.getTagText(xmlElement, "requestId")
						.equalsIgnoreCase("getBigImage")) {
					if (app.utils.getTagText(xmlElement, "result")
							.equalsIgnoreCase("Pass")) {
						String base64Image = app.utils.getTagText(xmlElement,
								"BigImage");
						// The decoded image replaces the shared static bitmap, which is what
						// saveImage later compresses.
						bitmap = app.utils.decodeBase64Image(base64Image);
						imageView.setImageBitmap(app.utils
								.rotateToPortrait(bitmap));
						progressBar.setVisibility(View.GONE);
						saveButton.setVisibility(View.VISIBLE);

					}
				}

			} catch (Exception e) {

			}
		}

		@Override
		protected Object doInBackground(Object[] urls) {
			return download((String[]) urls);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

	}

	public void saveImage() {

		try {
			String fullPath = app.picturesPath + File.separator + imageId + ".jpg";
			File file = new File(fullPath);
			// An existing file is not rewritten, but the "Saved to" toast is still shown.
			if (!file.exists()) {
				// Save full Image
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				// JPEG at quality 100, written through a buffered stream that is closed before the
				// scan broadcast.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.close();

				// The media scanner broadcast with a file URI makes the new file visible to
				// gallery apps.
				getActivity()
						.sendBroadcast(
								new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.parse("file://" + fullPath)));
			}
			app.utils.showToast(getActivity().getApplicationContext(),
					"Saved to " + fullPath);
			saveButton.setVisibility(-1);

		} catch (Exception exc) {

		}
	}
	/**
	 * Package-level accessors for the shared static bitmap that every instance uses.
	 */
	static Bitmap getBitmap(){
		return bitmap;
	}
	static void setBitmap(Bitmap image){
		bitmap=image;
	}
}
