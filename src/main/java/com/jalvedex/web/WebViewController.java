package com.jalvedex.web;

import android.app.Activity;

import com.jalvedex.core.AppWebView;
import com.jalvedex.core.MapOverlayHandle;

/**
 * Controls the social SDK's top web view for its owner activity. The map calls do nothing here,
 * where there is no map; WebViewMapController gives them one.
 */
public class WebViewController {

	private Activity ownerActivity;
	private AppWebView topWebView;

	public Activity getOwnerActivity() {
		return ownerActivity;
	}

	public void setOwnerActivity(Activity ownerActivity) {
		this.ownerActivity = ownerActivity;
	}

	public AppWebView getTopWebView() {
		return topWebView;
	}

	public void setTopWebView(AppWebView topWebView) {
		this.topWebView = topWebView;
	}

	public MapOverlayHandle addOverlay(int latE6, int lngE6, String thumbnail, int count) {
		return null;
	}

	public void animateTo(int latE6, int lngE6) {
	}

	public boolean canStartGPS() {
		return false;
	}

	public void hideMap() {
	}

	public void showMap(int x, int y, int width, int height) {
	}

	public void stopLocation(boolean remove) {
	}
}
