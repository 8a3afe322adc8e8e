/*
 * Hosts a full-screen drawing dialog: the user paints over a background image or color, may add
 * one styled text overlay, and saves the result to the host activity. onCreate reads the "from"
 * and "type" arguments and onCreateView wires the toolbar. Most buttons go through showToolDialog,
 * which opens the brush, eraser, clear or text dialogs, or on save composes the layers with
 * exportDrawing and passes the bitmap to the Callback. Images arrive through one of three result
 * launchers, chosen by picker availability and Android version. Text settings live in fields
 * shared by the text dialog and its color picker.
 */
package com.calnoza.lringoplus.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.ColorPickerDialog;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.drawingView;
import com.calnoza.lringoplus.library.BitmapLoader;

import java.io.File;

/**
 * Fragment to enable drawing functionality
 */
public class DrawingFragment extends DialogFragment {

  /**
   * Default target used before attach and after detach, so callback is never null and a save with
   * no host does nothing.
   */
  private static Callback NO_OP_CALLBACK = new Callback() {
    @Override
    public void onDrawingReady(String fragment, String drawingType, Bitmap bitmap) {
    }
  };
  /**
   * Static, so the values read from the arguments in onCreate are shared by every instance of this
   * class and the latest onCreate wins.
   */
  private static String fragmentType;
  private static String fromSource;

  /*UI references*/
  public Global_objects appObjects;
  View rootView;

  /*basic feature variables*/
  private Context context;
  /**
   * Set to the host activity in onAttach and put back to NO_OP_CALLBACK in onDetach.
   */
  private Callback callback = NO_OP_CALLBACK;

  private int backgroundColor;
  private int penColor;
  private float brushSizeSmall;
  private float brushSizeMedium;
  private float brushSizeLarge;
  /**
   * Read from integer resources in onCreateView; defaultBrushSize is both the starting size and
   * the size behind the largest pen button.
   */
  private float defaultBrushSize;

  private ImageButton saveButton;

  /**
   * Swatch currently shown as selected, or null before the first pick; onSwatchSelected compares
   * against it to ignore repeat taps.
   */
  private ImageButton selectedSwatch;
  private ImageButton openImageButton;
  private ImageButton clearButton;
  private ImageButton penButton;
  private ImageButton eraserButton;
  private ImageButton penColorButton;
  private ImageButton textButton;

  private ImageView penColorPreview;
  private ImageView bitmapPreviewTop;
  private ImageView bitmapPreviewBottom;

  private drawingView drawingCanvas;
  //Dialog popup inputs
  private static String textValue;
  /**
   * textInput and textColorPreview point into the currently open text dialog and are replaced each
   * time it opens, while the static textValue above keeps the last added text across instances.
   */
  private EditText textInput;
  private TextView textPreview;
  private ImageView textColorPreview;
  /**
   * Becomes true once text is added from the text dialog and stays true; exportDrawing layers
   * textPreview onto the result only while it is set.
   */
  private Boolean hasTextOverlay = false;

  /**
   * Zero means not yet chosen for color and style, so the text dialog keeps the input's defaults;
   * onCreate sets textColor to black. textSize starts at 30 and is at least 8 after any slider
   * change.
   */
  private int textColor = 0;
  private int textStyle = 0;
  private float textSize = 30;



  /**
   * Launchers are registered as field initializers because AndroidX requires registration before
   * the fragment is created; this one asks for a single permission and reports whether it was
   * granted.
   */
  ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                                                                                granted -> onPermissionGranted(granted));

  /** Handles Permissions being granted or denied by the user **/
  private void onPermissionGranted(Boolean granted) {
    // A denial does nothing further, so the picker stays closed.
    if (granted) {
      launchImagePicker(2);
    }
  }

  /**
   * Photo picker path: the launcher yields the chosen URI, or null when the user backs out.
   */
  ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher = registerForActivityResult(
      new ActivityResultContracts.PickVisualMedia(),
      uri -> loadSelectedImage(uri));

  /** Loads image from a given URI **/
  private void loadSelectedImage(Uri uri) {
    // The projection holds only the DATA column, so index 0 is the file path; the image is then
    // loaded from that path rather than from the URI.
    if (uri != null) {
      String[] filePathColumn = {MediaStore.Images.Media.DATA};
      Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
      cursor.moveToFirst();
      int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
      cursor.getString(columnIndex);
      String filePath = cursor.getString(0);
      try {
        // The loader gets a maximum width and height of 100 before loading, and the same bitmap
        // goes into both preview layers.
        BitmapLoader bitmapLoader = new BitmapLoader(context);
        bitmapLoader = bitmapLoader.setMaxWidth(100);
        bitmapLoader = bitmapLoader.setMaxHeight(100);
        Bitmap bmap = bitmapLoader.loadBitmap(new File(filePath));
        bitmapPreviewBottom.setImageBitmap(bmap);
        bitmapPreviewTop.setImageBitmap(bmap);
      } catch (Exception e) {
        // Any load failure shows a toast and leaves the previews as they were; the cursor is still
        // closed below.
        Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
      }
      cursor.close();
    } else {
      // A null URI, as when the picker is dismissed, gets the same error toast.
      Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
      return;
    }
  }

  /**
   * Fallback path for devices without the photo picker: the chooser result carries the picked URI
   * in its data intent.
   */
  ActivityResultLauncher<Intent> pickIntentLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), (new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
          this.handleImagePicked(result);
        }

        public void handleImagePicked(ActivityResult result) {
          // A cancelled pick ends here silently, with no toast.
          if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultIntent = result.getData();
            if (resultIntent != null && resultIntent.getData() != null) {
              Uri fileUri = resultIntent.getData();
              if (fileUri != null) {
                // The projection puts _data first, so column 0 is the file path; the loading steps
                // then match loadSelectedImage.
                Cursor cursor = context.getContentResolver()
                    .query(fileUri, new String[]{"_data", "_id"}, null, null, null);
                cursor.moveToFirst();
                String filePath = cursor.getString(0);
                try {
                  BitmapLoader bitmapLoader = new BitmapLoader(context);
                  bitmapLoader = bitmapLoader.setMaxWidth(100);
                  bitmapLoader = bitmapLoader.setMaxHeight(100);
                  Bitmap bmap = bitmapLoader.loadBitmap(new File(filePath));
                  bitmapPreviewBottom.setImageBitmap(bmap);
                  bitmapPreviewTop.setImageBitmap(bmap);
                } catch (Exception e) {
                  Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
                }
                cursor.close();
              }

            }
          }
        }
      }));



  /**
   * Launches an image picker dialog
   */
  public void launchImagePicker(int requestCode) {

    if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getActivity())) {
      pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
                                   .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                   .build());
    } else {
      Intent pickPhoto = new Intent();
      pickPhoto.setType("image/*");
      pickPhoto.setAction(Intent.ACTION_PICK);
      pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      pickIntentLauncher.launch(Intent.createChooser(pickPhoto, "Select Picture"));
    }
  }

  /**
   * Asks for storage permission below Android 12, then opens the image picker
   */
  public void requestStoragePermission(final int requestCode) {
    // From Android 12 (API 31) the picker opens without asking. Below that, WRITE_EXTERNAL_STORAGE
    // is checked and, if missing, requested through permissionLauncher, whose callback opens the
    // picker only on a grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      launchImagePicker(2);
    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    } else launchImagePicker(2);
  }

  /**
   * Builds the saved image from drawing caches: the background preview is the base, the canvas
   * strokes go over it, and textPreview goes on top when text was added; the composite is then
   * scaled by the matrix.
   */
  public Bitmap exportDrawing() {
    Bitmap combined;

    drawingCanvas.setDrawingCacheEnabled(true);
    bitmapPreviewBottom.setDrawingCacheEnabled(true);
    Matrix matrix = new Matrix();
    float dpi = getResources().getDisplayMetrics().density;
    int dp = 1;
    // The scale factor is 1.5 divided by screen density. At density 2.0 it is 0.75, so a 1080 by
    // 1440 composite comes out 810 by 1080; at density 1.0 it is 1.5 and the image grows.
    float px = (float) ((dp * 1.5) / dpi);

    matrix.postScale(px, px);

    // Caches must be enabled before they are built and read. Each one is destroyed again after
    // composition so the next export rebuilds it from the current view state.
    bitmapPreviewBottom.buildDrawingCache(true);

    Bitmap backdrop = bitmapPreviewBottom.getDrawingCache();
    Bitmap brushLayer = drawingCanvas.getDrawingCache();
    drawingCanvas.getDrawingCache(true);

    // Layering order is the backdrop first, then the brush layer, then the text, each passed
    // through the shared utils helper.
    combined = appObjects.utils.overlayBitmaps(backdrop, brushLayer);
    if (hasTextOverlay) {
      textPreview.setDrawingCacheEnabled(true);
      textPreview.buildDrawingCache(true);
      combined = appObjects.utils.overlayBitmaps(combined, textPreview.getDrawingCache());
      textPreview.destroyDrawingCache();
    }

    drawingCanvas.destroyDrawingCache();
    bitmapPreviewBottom.destroyDrawingCache();

    // The filter flag smooths the scaled pixels; the source rectangle is the whole composite, so
    // only the matrix changes the size.
    return Bitmap.createBitmap(combined, 0, 0, combined.getWidth(), combined.getHeight(), matrix, true);
  }

  /**
   * Handles the paintbrush, eraser, clear, text and save buttons
   *
   * @param buttonType Type of button that was clicked
   */
  public void showToolDialog(int buttonType) {
    // Ids other than paint, eraser, clear, text and save fall through without effect.
    final Dialog dialog;

    final ImageButton smallBrushButton;

    // Pen sizes: each button turns erasing off and records the size as the last brush size as well
    // as the current one.
    if (buttonType == R.id.paint_button) {
      dialog = new Dialog(getActivity());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      dialog.setContentView(R.layout.brush_chooser);
      smallBrushButton = (ImageButton) dialog.findViewById(R.id.small_brush);
      smallBrushButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          drawingCanvas.setErase(false);
          drawingCanvas.setBrushSize(brushSizeSmall);
          drawingCanvas.setLastBrushSize(brushSizeSmall);
          dialog.dismiss();
        }
      });
      // The huge button uses defaultBrushSize, the same size the canvas starts with.
      final ImageButton bigBrushButton = (ImageButton) dialog.findViewById(R.id.huge_brush);
      bigBrushButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          drawingCanvas.setErase(false);
          drawingCanvas.setBrushSize(defaultBrushSize);
          drawingCanvas.setLastBrushSize(defaultBrushSize);
          dialog.dismiss();
        }
      });
      final ImageButton mediumBrushButton = (ImageButton) dialog.findViewById(R.id.medium_brush);
      mediumBrushButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          drawingCanvas.setErase(false);
          drawingCanvas.setBrushSize(brushSizeMedium);
          drawingCanvas.setLastBrushSize(brushSizeMedium);
          dialog.dismiss();
        }
      });
      final ImageButton largeBrushButton = (ImageButton) dialog.findViewById(R.id.large_brush);
      largeBrushButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          drawingCanvas.setErase(false);
          drawingCanvas.setBrushSize(brushSizeLarge);
          drawingCanvas.setLastBrushSize(brushSizeLarge);
          dialog.dismiss();
        }
      });
      dialog.show();
      return;
    }

    // Eraser sizes turn erasing on and set only the current size, leaving the last brush size at
    // the pen's value; this dialog has no huge size.
    if (buttonType == R.id.eraser_button) {
      dialog = new Dialog(getActivity());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      dialog.setContentView(R.layout.eraser_chooser);
      smallBrushButton = (ImageButton) dialog.findViewById(R.id.small_brush);
      smallBrushButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          drawingCanvas.setErase(true);
          drawingCanvas.setBrushSize(brushSizeSmall);
          dialog.dismiss();
        }
      });
      final ImageButton mediumBrushButton = (ImageButton) dialog.findViewById(R.id.medium_brush);
      mediumBrushButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          drawingCanvas.setErase(true);
          drawingCanvas.setBrushSize(brushSizeMedium);
          dialog.dismiss();
        }
      });
      final ImageButton largeBrushButton = (ImageButton) dialog.findViewById(R.id.large_brush);
      largeBrushButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          drawingCanvas.setErase(true);
          drawingCanvas.setBrushSize(brushSizeLarge);
          dialog.dismiss();
        }
      });
      dialog.show();
      return;
    }

    // Yes clears the canvas; Cancel restores it through restoreCanvas.
    if (buttonType == R.id.clear_button) {
      AlertDialog.Builder clearDialog = new AlertDialog.Builder(getActivity(), R.style.dialogTheme);
      clearDialog.setTitle("New drawing");
      clearDialog.setMessage("Start new drawing (you will lose the current drawing)?");
      clearDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          drawingCanvas.clearCanvas();
          dialog.dismiss();
        }
      });
      clearDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          drawingCanvas.restoreCanvas();
        }
      });
      clearDialog.show();
      return;
    }

    // Text dialog: the on-canvas preview is emptied on open, and the input is refilled from the
    // last added text and any non-default style, color and size.
    if (buttonType == R.id.text_button) {
      final Dialog textDialog = new Dialog(getActivity());
      textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      textDialog.getWindow().setBackgroundDrawableResource(R.color.text_dialog_background);
      textDialog.setContentView(R.layout.add_text_dialog);
      textInput = (EditText) textDialog.findViewById(R.id.text_input);
      textPreview.setText(null);
      if (textValue != null) {
        textInput.setText(textValue);
      }
      if (textStyle != 0) {
        textInput.setTypeface(null, textStyle);
      }
      if (textColor != 0) {
        textInput.setTextColor(textColor);
      }
      if (textSize != 0) {
        textInput.setTextSize(textSize);
      }
      // These references are fields so that showTextColorPicker, opened from this dialog, can
      // update them.
      textColorPreview = (ImageView) textDialog.findViewById(R.id.text_color_preview);
      textColorPreview.setBackgroundColor(textColor);


      final ImageButton textColorButton = (ImageButton) textDialog.findViewById(R.id.text_color_button);
      textColorButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          showTextColorPicker();
        }
      });

      // The slider starts at the current size cut to an int. A new size applies only when the user
      // lets go of the thumb, with a floor of 8: releasing at 3 gives 8, at 40 gives 40.
      SeekBar textSizeSeekBar = (SeekBar) textDialog.findViewById(R.id.text_size_seek_bar);
      textSizeSeekBar.setProgress((int) textSize);
      textSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {
          int progress = seekBar.getProgress();
          if (progress <= 8) {
            progress = 8;
          }
          textSize = (float) progress;
          textInput.setTextSize(textSize);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
      });


      // Each style button replaces the previous style rather than combining with it.
      final Button boldButton = (Button) textDialog.findViewById(R.id.bold);
      boldButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          textInput.setTypeface(null, Typeface.BOLD);
          textStyle = Typeface.BOLD;
        }
      });
      final Button italicButton = (Button) textDialog.findViewById(R.id.italic);
      italicButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          textInput.setTypeface(null, Typeface.ITALIC);
          textStyle = Typeface.ITALIC;
        }
      });


      final Button boldItalicFaceButton = (Button) textDialog.findViewById(R.id.bold_italic);
      boldItalicFaceButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          textInput.setTypeface(null, Typeface.BOLD_ITALIC);
          textStyle = Typeface.BOLD_ITALIC;
        }
      });
      // Adding copies the text, color, style and size onto textPreview and marks the overlay so
      // exportDrawing includes it.
      final ImageButton addTextButton = (ImageButton) textDialog.findViewById(R.id.add_text_button);
      addTextButton.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          textValue = textInput.getText().toString();
          textPreview.setText(textValue);
          textPreview.setTextColor(textColor);
          textPreview.setTypeface(null, textStyle);
          textPreview.setTextSize(textSize);
          textDialog.dismiss();
          hasTextOverlay = true;
        }
      });
      textDialog.show();

    } else if (buttonType == R.id.save_button) {
      // Save reports the source from the arguments and the fixed type "paint", together with the
      // composed bitmap.
      callback.onDrawingReady(fromSource, "paint", exportDrawing());
    }

  }

  /**
   * When a background color swatch is selected
   *
   * @param selectedSwatch Selected color swatch image button
   */
  public void onSwatchSelected(View selectedSwatch) {
    ImageButton clickedButton;
    Drawable selected;

    // Reselecting the current swatch is ignored. The tag must hold an integer color resource id,
    // or parseInt throws. The clicked swatch gets the selected drawable and the previous one, if
    // any, the unselected one.
    if (selectedSwatch != this.selectedSwatch) {
      clickedButton = (ImageButton) selectedSwatch;
      String tag = selectedSwatch.getTag().toString();
      drawingCanvas.setBackgroundColor(getResources().getColor(Integer.parseInt(tag)));
      selected = getResources().getDrawable(2131231194);
      clickedButton.setImageDrawable(selected);
      //deselect the previously selected swatch
      selected = getResources().getDrawable(2131231193);
      if (this.selectedSwatch != null) this.selectedSwatch.setImageDrawable(selected);
      this.selectedSwatch = (ImageButton) selectedSwatch;
    }
  }

  /**
   * Launches Color picker for background
   */
  public void showBackgroundColorPicker() {

    // Starts from the current background color. OK drops any loaded image from both previews and
    // fills them with the picked color; Cancel changes nothing.
    ColorPickerDialog colorPicker = new ColorPickerDialog(getActivity(), backgroundColor);
    colorPicker.setAlphaSliderShown(true);
    colorPicker.setTitle("Pick a Color!");
    colorPicker.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                    backgroundColor = colorPicker.getColor();
                                    bitmapPreviewTop.setImageBitmap(null);
                                    bitmapPreviewTop.setBackgroundColor(backgroundColor);
                                    bitmapPreviewBottom.setImageBitmap(null);
                                    bitmapPreviewBottom.setBackgroundColor(backgroundColor);
                                  }
                                });
    colorPicker.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {

                                  }
                                });
    colorPicker.show();
  }

  /**
   * Launches color picker for pen color in paintbrush dialog
   */
  public void showPenColorPicker() {
    // OK applies the color to the canvas and the preview swatch, then reopens the brush dialog so
    // a size can be picked next.
    final ColorPickerDialog colorPicker = new ColorPickerDialog(getActivity(), penColor);
    colorPicker.setAlphaSliderShown(true);
    colorPicker.setTitle("Pick a Color!");
    colorPicker.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                 new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                     penColor = colorPicker.getColor();

                                     drawingCanvas.setColor(penColor);
                                     penColorPreview.setImageBitmap(null);
                                     penColorPreview.setBackgroundColor(penColor);
                                     showToolDialog(R.id.paint_button);
                                   }
                                 });
    colorPicker.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                                 new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {

                                   }
                                 });
    colorPicker.show();
  }

  /**
   * Launches color picker for text color in text dialog
   */
  public void showTextColorPicker() {
    // Changes only the dialog's preview and input; the canvas textPreview takes the color when the
    // text is added.
    final ColorPickerDialog colorPicker = new ColorPickerDialog(getActivity(), textColor);
    colorPicker.setAlphaSliderShown(true);
    colorPicker.setTitle("Pick text Color!");
    colorPicker.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                 new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                     textColor = colorPicker.getColor();

                                     textColorPreview.setBackgroundColor(textColor);
                                     textInput.setTextColor(textColor);
                                   }
                                 });
    colorPicker.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                                 new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {

                                   }
                                 });
    colorPicker.show();
  }

  // Lifecycle methods
  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // The host activity must implement Callback, or attaching throws IllegalStateException.
    if (!(activity instanceof Callback)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    callback = (Callback) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    appObjects = (Global_objects) getActivity().getApplication();
    appObjects.loadSession();

    // onCreateView overwrites this with the canvas_background color resource.
    backgroundColor = Color.parseColor("#FFFFFF");
    penColor = Color.BLACK;
    textColor = Color.BLACK;

    // The arguments bundle must carry "from" and "type"; both land in static fields read later by
    // save and onStart.
    fromSource = getArguments().getString("from");
    fragmentType = getArguments().getString("type");


    // The style is set here so it applies before the dialog is created.
    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without a parent; every view reference below is taken from this layout before any
    // listener can use it.
    rootView = inflater.inflate(R.layout.paint_layout, null);

    penColorPreview = (ImageView) rootView.findViewById(R.id.pen_color_preview);
    bitmapPreviewTop = (ImageView) rootView.findViewById(R.id.bmap_preview_top);
    bitmapPreviewBottom = (ImageView) rootView.findViewById(R.id.bmap_preview_bottom);
    drawingCanvas = (drawingView) rootView.findViewById(R.id.drawing);
    textPreview = (TextView) rootView.findViewById(R.id.text_preview);
    /* initialize brush sizes */
    brushSizeSmall = getResources().getInteger(R.integer.small_size);
    brushSizeMedium = getResources().getInteger(R.integer.medium_size);
    brushSizeLarge = getResources().getInteger(R.integer.large_size);
    defaultBrushSize = getResources().getInteger(R.integer.normal_size);

    // The canvas starts with the pen color and the default brush size, and both previews get the
    // background color with no image.
    drawingCanvas.setColor(penColor);
    drawingCanvas.setBrushSize(defaultBrushSize);
    backgroundColor = getResources().getColor(R.color.canvas_background);
    bitmapPreviewTop.setImageBitmap(null);
    bitmapPreviewBottom.setImageBitmap(null);
    bitmapPreviewBottom.setBackgroundColor(backgroundColor);
    bitmapPreviewTop.setBackgroundColor(backgroundColor);
    penColorPreview.setBackgroundColor(penColor);
    // context is first set here, so the image-loading callbacks depend on the view having been
    // created.
    context = getActivity();

    /*Set button click listeners*/
    final ImageButton backgroundColorButton = (ImageButton) rootView.findViewById(R.id.background_color_button);
    backgroundColorButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showBackgroundColorPicker();
      }
    });
    penColorButton = (ImageButton) rootView.findViewById(R.id.pen_color_button);
    penColorButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showPenColorPicker();
      }

    });
    penButton = (ImageButton) rootView.findViewById(R.id.paint_button);
    penButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showToolDialog(R.id.paint_button);
      }
    });

    openImageButton = (ImageButton) rootView.findViewById(R.id.open_image_button);
    openImageButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // 93 is the request code that onRequestPermissionsResult handles.
        requestStoragePermission(93);
      }
    });
    eraserButton = (ImageButton) rootView.findViewById(R.id.eraser_button);
    eraserButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showToolDialog(R.id.eraser_button);
      }
    });
    clearButton = (ImageButton) rootView.findViewById(R.id.clear_button);
    clearButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showToolDialog(R.id.clear_button);
      }
    });
    textButton = (ImageButton) rootView.findViewById(R.id.text_button);
    textButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showToolDialog(R.id.text_button);
      }
    });
    saveButton = (ImageButton) rootView.findViewById(R.id.save_button);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showToolDialog(R.id.save_button);
      }
    });

    return rootView;

  }

  @Override
  public void onDetach() {
    super.onDetach();
    // The reset keeps a later save from reaching the detached activity.
    callback = NO_OP_CALLBACK;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Only request code 93 is handled; the picker opens when the first result is a grant, and any
    // other result is ignored.
    switch (requestCode) {
      case 93: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchImagePicker(2);
        } else {
          // permission denied
        }
        return;
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // A type of "text", in any letter case, opens the text dialog on every start, not just the
    // first.
    if (fragmentType.equalsIgnoreCase("text")) {
      showToolDialog(R.id.text_button);
    }

  }

  /**
   * Implemented by the host activity to receive the finished drawing with its source tag and
   * drawing type.
   */
  public interface Callback {
    void onDrawingReady(String fragment, String drawingType, Bitmap drawing);
  }
}
