package com.calnoza.lringoplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch that shows one colour.
 */
public class ColorPanelView extends View {

	public ColorPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		setBackgroundColor(color);
	}
}
