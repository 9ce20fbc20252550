/*
 * A WebView subclass that adds nothing; its AttributeSet constructor lets an XML layout inflate
 * it.
 */
package com.jalvedex.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The social SDK's web view.
 */
public class AppWebView extends WebView {

	public AppWebView(Context context) {
		super(context);
	}

	public AppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
