package com.calnoza.lringoplus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the full-screen picture viewers.
 */
public class CustomImageVIew extends ImageView {

	public CustomImageVIew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
