package com.calnoza.lringoplus.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that shows PayPal's connect page in the PayPal login dialog. It counts as a text
 * editor, so that the dialog lets the keyboard open for the page's sign-in fields.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
}
