/*
 * Shows an image from a URL: setImageUrl shows a bitmap from NetworkResponse's cache at once, or
 * else starts a caching request with this view as delegate, whose answer comes back on the main
 * thread to connectionFinished. The request field holds only the latest request.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.core.NetworkRequest;
import com.jalvedex.core.NetworkResponse;
import com.jalvedex.core.UrlUtils;

import java.net.URL;

/**
 * An ImageView that loads its image from a URL, reusing a bitmap fetched before.
 */
public class LazyImageView extends ImageView implements NetworkResponse.ResponseListener {

	private NetworkRequest request = null;

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		Bitmap cachedBitmap = NetworkResponse.getCachedBitmap(url);
		if (cachedBitmap != null) {
			// Forgetting the pending request makes an older fetch that finishes later be ignored.
			request = null;
			setImageBitmap(cachedBitmap);
			return;
		}
		URL imageUrl = UrlUtils.createURL(url);
		// A malformed URL leaves the current image and any pending request untouched.
		if (imageUrl != null) {
			request = new NetworkRequest(imageUrl, true);
			request.setRequireSid(false);
			request.setDelegate(this);
			request.start(false);
		}
	}

	@Override
	public void connectionFinished(NetworkResponse response) {
		// Only the answer to the latest request is shown
		if (response.getRequest() == request) {
			request = null;
			setImageBitmap(response.getBitmap());
		}
	}

	@Override
	public void connectionFailed(NetworkResponse response, int errorCode) {
	}
}
