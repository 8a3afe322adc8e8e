/*
 * Shows a full-screen dialog that loads one image from the photo picker, the gallery or the
 * camera, lets the user apply color-picker, slider and tool-button edits, and hands the result to
 * the host activity. A load assigns sourceBitmap and currentBitmap together and displays the
 * image. Edits then replace currentBitmap: some rebuild from sourceBitmap, others build on
 * currentBitmap. The host must implement ImageEditCallback, which handles permission checks,
 * denials and the final upload. The arguments must carry "from" and "type", and onCreateView uses
 * the type to decide whether picking or capture starts at once.
 */
package com.calnoza.lringoplus.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.ColorPickerView;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.library.BitmapLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageEditFragment extends DialogFragment {

	/**
	 * Static, so every instance shares it. onCreate reassigns it from the application object, and
	 * the edit tools reach the image utilities through it.
	 */
	public static Global_objects globalObjects;
	View rootView;
	private ColorPickerView colorPicker;
	private ImageView imageView;
	/**
	 * The loaded image. Reset, the buttonBW edit and the color picker all rebuild from it, and the
	 * tools ignore clicks while it is null.
	 */
	private Bitmap sourceBitmap = null;
	/**
	 * The committed result: upload sends it, and invert and the slider dialog build on it.
	 */
	private Bitmap currentBitmap = null;
	/**
	 * Last color-picker output, which also becomes currentBitmap.
	 */
	private Bitmap previewBitmap = null;
	/**
	 * Pending slider result; only the dialog's OK button commits it to currentBitmap.
	 */
	private Bitmap editedBitmap;
	/**
	 * Static copies of the "from" and "type" arguments, set in onCreate, so a newer instance
	 * overwrites them for all instances.
	 */
	private static String fromSource;
	private static String pickType;
	private ImageButton cameraButton;
	private ImageButton galleryButton;
	private ImageButton originalButton;
	private ImageButton uploadButton;
	private ImageButton grayscaleButton;
	private ImageButton brightnessButton;
	private ImageButton invertButton;
	/**
	 * Starts as the no-op callback and goes back to it on detach, so calls made while no host is
	 * attached reach nothing.
	 */
	private ImageEditCallback callback = NO_OP_CALLBACK;
	private static ImageEditCallback NO_OP_CALLBACK = new ImageEditCallback() {

		// Returns true, treating permissions as granted when no host is attached.
		@Override
		public boolean checkPermissions(String response,
				String[] requiredPermissions) {
			return true;
		}

		@Override
		public void uploadImage(String from, String type, Bitmap bmap) {

		}

		@Override
		public void onPermissionDenied() {
			
		}
	};

	/**
	 * Set to the activity in onCreateView. The launcher callbacks and loadImageFromUri read it, so
	 * they depend on the view having been created.
	 */
	private Context context;
    /**
     * Absolute path of the temp file the camera writes into. createImageFile sets it, and it is
     * read and then deleted when a capture result arrives.
     */
    public String photoPath;

	/**
	 * From Android 12 (API 31, S) on, only CAMERA is listed; older versions also list
	 * WRITE_EXTERNAL_STORAGE. The array is passed to the host's checkPermissions.
	 */
	public static final String[] requiredPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[] {
            Manifest.permission.CAMERA
    } : new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };


	/**
	 * Contract the host activity must implement; onAttach rejects any context that does not.
	 */
	public interface ImageEditCallback {
		void uploadImage(String from, String type, Bitmap bmap);

		/**
		 * Receives a tag and the permissions to check; a true result lets the caller start capture
		 * immediately.
		 */
		boolean checkPermissions(String response,
				String[] requiredPermissions);

		void onPermissionDenied();

	}

    /**
     * The launchers are field initializers because registerForActivityResult must be called before
     * the fragment is created. This one receives the photo picker's Uri, which is null when the
     * user picks nothing.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), (result) -> {
        loadImageFromUri(result);
    });

	/**
	 * Fallback gallery launcher for when the photo picker is unavailable. Only RESULT_OK with a
	 * data Uri is handled, so a cancelled pick leaves the current image as it is.
	 */
	ActivityResultLauncher<Intent> pickGalleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			handleResult(result);
		}

		public void handleResult(ActivityResult activityResult) {
			if (activityResult.getResultCode() == Activity.RESULT_OK) {
				Intent intent = activityResult.getData();
				if(intent != null && intent.getData() != null){
					Uri uri = intent.getData();
					// Resolves the Uri to a file path through the MediaStore DATA column, then
					// decodes that file with BitmapLoader.
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String filePath = cursor.getString(columnIndex);
						cursor.close();
						try {
							sourceBitmap = new BitmapLoader(context).loadBitmap(new File(filePath));
						} catch (Exception ex) {
							Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
						}
						// Runs even if decoding threw, so the previous sourceBitmap (null before
						// any load) is shown again and the edit chain restarts from it.
						currentBitmap = sourceBitmap;
						imageView.setImageBitmap(sourceBitmap);
					}
				}

			}
		}
	});

	/**
	 * Handles the capture started by startRequest(95). The camera wrote into the file at
	 * photoPath, which is decoded and then deleted, so afterwards only the bitmap holds the photo.
	 */
	ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			handleResult(result);
		}

		public void handleResult(ActivityResult activityResult) {
			if (activityResult.getResultCode() == Activity.RESULT_OK) {
				try {
					sourceBitmap = new BitmapLoader(context).loadBitmap(new File(photoPath));
					new File(photoPath).delete();
				} catch (Exception ex) {
					Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
				}
				currentBitmap = sourceBitmap;
				imageView.setImageBitmap(sourceBitmap);
			}
		}
	});


	/**
	 * Creates an empty .jpg in the app's external Pictures directory and records its path in
	 * photoPath. The name is JPEG_ plus a yyyyMMdd_HHmmss timestamp and an underscore, and
	 * createTempFile adds a random part before .jpg. If the file cannot be created it throws
	 * IOException, and callers then launch nothing.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		photoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Receives the photo picker result. A null Uri, as after cancelling, only shows an error
	 * toast; any other Uri loads the same way as the gallery path.
	 */
	private void loadImageFromUri(Uri uri){
		// Check if the Uri is not null
		if (uri != null) {
			// Get the file path from the Uri
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				try {
					sourceBitmap = new BitmapLoader(context).loadBitmap(new File(filePath));
				} catch (Exception ex) {
					Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
				}
				currentBitmap = sourceBitmap;
				imageView.setImageBitmap(sourceBitmap);
			}
		} else {
			Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a slider dialog that previews on imageView and leaves currentBitmap alone until OK.
	 * editedBitmap starts as currentBitmap, so pressing OK without moving the slider keeps the
	 * image unchanged.
	 */
	private void showBrightnessDialog() {
		editedBitmap = currentBitmap;
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				R.color.translucent_background);
		dialog.setContentView(R.layout.adjust_brightness_layout);

		SeekBar seek = (SeekBar) dialog.findViewById(R.id.seekBar1);
		seek.setProgress(0);
		// Range 0..20. The value is applied only when the user releases the slider, not on every
		// change.
		seek.setMax(20);
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float progress = seekBar.getProgress();
				// A nonzero position, e.g. 7, is passed as the first adjustColors argument with 1
				// and 1 for the others. It always starts from currentBitmap, so repeated slider
				// moves do not compound. Position 0 restores currentBitmap.
				if (progress != 0) {
					editedBitmap = globalObjects.utils.adjustColors(currentBitmap,
							(int) progress, 1, 1);
					imageView.setImageBitmap(editedBitmap);
				} else {
					editedBitmap = currentBitmap;
					imageView.setImageBitmap(currentBitmap);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		ImageButton okButton = (ImageButton) dialog.findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Commits the preview; the dismiss listener then redraws currentBitmap, which now
				// equals the preview.
				currentBitmap = editedBitmap;
				dialog.dismiss();
			}
		});

		ImageButton cancelBtn = (ImageButton) dialog
				.findViewById(R.id.buttonCancel);

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Drops the preview by redrawing the committed bitmap.
				imageView.setImageBitmap(currentBitmap);
				dialog.dismiss();
			}
		});
		// Every dismissal, including OK, Cancel and back, redraws currentBitmap, so an uncommitted
		// preview does not stay on screen.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				imageView.setImageBitmap(currentBitmap);
				dialog.dismiss();

			}
		});
		dialog.show();

	}


	/**
	 * The host must implement ImageEditCallback; any other context makes attachment fail with
	 * IllegalStateException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ImageEditCallback) {
			callback = (ImageEditCallback) context;
		} else {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
	}


    /**
     * getArguments() must be non-null and hold a "type" string, since onCreateView calls
     * equalsIgnoreCase on it. setStyle is called here because it has to run before the dialog is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalObjects = ((Global_objects) getActivity().getApplication());
        globalObjects.loadSession();
        fromSource = getArguments().getString("from");
        pickType = getArguments().getString("type");
        setStyle(DialogFragment.STYLE_NO_FRAME,
                android.R.style.Theme_Holo_Light);
    }

    /**
     * Uses the system photo picker when it is available, otherwise an ACTION_PICK chooser limited
     * to local images. Each route reports back through its own launcher.
     */
    public void pickImage(int requestCode) {
        if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getActivity())){
            pickImageLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(
                    ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());

        }else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            pickGalleryLauncher.launch(Intent.createChooser(intent, "Select Picture"));
        }

    }

    /**
     * Dispatches by request code: 96 starts image picking, 95 starts camera capture into a
     * FileProvider Uri, and any other code does nothing. If the temp file cannot be created, the
     * IOException is caught and no camera is launched.
     */
    public void startRequest(int requestCode) {
        if (requestCode == 96) {
            pickImage(2);
        } else if(requestCode == 95){
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared for the app; otherwise
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.calnoza.lringoplus.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                cameraLauncher.launch(takePictureIntent);
            }
        }
    }



	/**
	 * Shared click handler for the tool buttons, switching on the clicked view's id. Every tool
	 * ignores clicks until an image has loaded.
	 */
	public void onToolClicked(View view) {

		if (sourceBitmap != null) {
			if (view.getId() == R.id.buttonReset) {
				// Discards all edits by returning to sourceBitmap.
				currentBitmap = sourceBitmap;
				imageView.setImageBitmap(currentBitmap);
			} else if (view.getId() == R.id.buttonBW) {
				// Rebuilt from sourceBitmap with arguments 0, 1, 0, so earlier edits are replaced
				// rather than stacked.
				currentBitmap = globalObjects.utils.adjustColors(sourceBitmap,
						0f, 1f, 0f);
				imageView.setImageBitmap(currentBitmap);
			} else if (view.getId() == R.id.buttonBrightness) {
				showBrightnessDialog();
			} else if (view.getId() == R.id.buttonInvert) {
				// Applies to currentBitmap, so it stacks on earlier edits.
				currentBitmap = globalObjects.utils.invert(currentBitmap);
				imageView.setImageBitmap(currentBitmap);
			} else if (view.getId() == R.id.buttonUpload) {
				// Hands the committed bitmap to the host together with the "from" argument and a
				// fixed type label.
				callback.uploadImage(fromSource, "Upload Image", currentBitmap);
			}
		}
	}

	/**
	 * Legacy result path. Code 3 is the capture that onRequestPermissionsResult starts with
	 * startActivityForResult, and code 2 a gallery pick. Both load like the launcher callbacks but
	 * use getActivity() instead of context.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			try {
				sourceBitmap = new BitmapLoader(getActivity()).loadBitmap(new File(photoPath));
				new File(photoPath).delete();
			} catch (Exception ex) {
				Toast.makeText(getActivity(), "Error loading file!", Toast.LENGTH_SHORT).show();
			}
			currentBitmap = sourceBitmap;
			imageView.setImageBitmap(sourceBitmap);
		}else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				try {
					sourceBitmap = new BitmapLoader(getActivity()).loadBitmap(new File(filePath));
				} catch (Exception ex) {
                    Toast.makeText(getActivity(), "Error loading file!", Toast.LENGTH_SHORT).show();
				}
				currentBitmap = sourceBitmap;
				imageView.setImageBitmap(sourceBitmap);
			} else {
                Toast.makeText(getActivity(), "Error loading file!", Toast.LENGTH_SHORT).show();
            }
		}
	}

	/**
	 * Inflates without a parent and routes every tool button to onToolClicked. Depending on
	 * pickType it may start picking or capture immediately.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			 ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.image_upload_layout, null);
		colorPicker = (ColorPickerView) rootView.findViewById(R.id.color_picker_view);
		imageView = (ImageView) rootView.findViewById(R.id.imageView);
		// Captured here for the result callbacks, which need a Context once the view exists.
		context = getActivity();

		colorPicker
                .setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
                        // Takes the 0..255 red, green and blue components of the chosen color,
                        // e.g. 255, 128, 0 for orange, and passes them as floats.
                        float redTint = Color.red(color);
                        float greenTint = Color.green(color);
                        float blueTint = Color.blue(color);
						// Starts from sourceBitmap, so a new color replaces the previous tint
						// instead of stacking on it, and it also drops other edits held in
						// currentBitmap.
						if (sourceBitmap != null) {
							previewBitmap = globalObjects.utils.scaleColorChannels(sourceBitmap, redTint, greenTint, blueTint);
							currentBitmap = previewBitmap;
							imageView.setImageBitmap(previewBitmap);
						}
					}
				});

		cameraButton = (ImageButton) rootView.findViewById(R.id.buttonCamera);
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Capture starts only when the host reports the permissions as granted.
				if (callback.checkPermissions("Image_Upload_Camera",
						requiredPermissions)) {
					startRequest(95);
				}
			}
		});
		
		galleryButton = (ImageButton) rootView.findViewById(R.id.buttonFilePick);
		
		galleryButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Gallery picking starts without a permission check.
				startRequest(96);
			}
		});
		originalButton = (ImageButton) rootView.findViewById(R.id.buttonReset);
		originalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onToolClicked(view);
			}
		});
		uploadButton = (ImageButton) rootView.findViewById(R.id.buttonUpload);
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onToolClicked(view);
			}
		});
		grayscaleButton = (ImageButton) rootView.findViewById(R.id.buttonBW);
		grayscaleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onToolClicked(view);
			}
		});
		brightnessButton = (ImageButton) rootView.findViewById(R.id.buttonBrightness);
		brightnessButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onToolClicked(view);
			}
		});
		invertButton = (ImageButton) rootView.findViewById(R.id.buttonInvert);
		invertButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onToolClicked(view);
			}
		});
		// Compared case-insensitively: "image" starts picking, "camera" starts capture only if
		// permissions are already granted, and any other value opens the editor empty.
		if(pickType.equalsIgnoreCase("Image")){
			startRequest(96);
		}else if(pickType.equalsIgnoreCase("Camera") && callback.checkPermissions("Image_Upload_Camera",
				requiredPermissions)){
			startRequest(95);
		}
		return rootView;

	}

	/**
	 * Swaps in the no-op callback, so later calls through callback do nothing instead of reaching
	 * the old host.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		callback = NO_OP_CALLBACK;
	}

	/**
	 * Handles permission results for codes 95, 96 and 98. Each branch requires at least one result
	 * and the first one granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 95:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Launches only if some activity can handle the capture intent; if none can, the
                // host is told through onPermissionDenied. A denied permission under code 95 does
                // nothing.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File

                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(getActivity(),
                                "com.calnoza.lringoplus.fileprovider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // Started with request code 3, so the result arrives in onActivityResult
                        // rather than in cameraLauncher.
                        startActivityForResult(takePictureIntent, 3);
                    }
                } else {
                    callback.onPermissionDenied();
                }
			}
			break;
		case 96:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A grant under 96 goes to pickImage; a denial goes to the host.
				pickImage(2);
			} else {
				callback.onPermissionDenied();
			}
			break;
		case 98:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A grant under 98 reruns camera capture through startRequest(95).
				startRequest(95);
			} else {
				callback.onPermissionDenied();
			}
			break;
		}
	}

}
