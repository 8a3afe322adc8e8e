package com.calnoza.lringoplus.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file into a bitmap no larger than its maximum width and height, the screen's
 * size unless set: it decodes at the largest power-of-two reduction that still covers the bounds,
 * then scales down to fit them, keeping the aspect ratio.
 */
public class BitmapLoader {

	private int maxWidth;
	private int maxHeight;

	public BitmapLoader(Context context) {
		maxWidth = context.getResources().getDisplayMetrics().widthPixels;
		maxHeight = context.getResources().getDisplayMetrics().heightPixels;
	}

	public BitmapLoader setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		return this;
	}

	public BitmapLoader setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		return this;
	}

	public Bitmap loadBitmap(File file) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not an image: " + file);
		}
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
				&& options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			throw new IOException("Can't decode " + file);
		}
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
