package com.jalvedex.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL on a background thread and tells its delegate on the main thread: connectionFinished
 * with the body, or connectionFailed with the HTTP status (-1 when there was none).
 */
public class NetworkRequest {

	private URL url;
	// true keeps the fetched image for NetworkResponse.getCachedBitmap
	private boolean cacheBitmap;
	// whether the request needs the social session's id; no session server is spoken to here, so
	// it is only kept
	private boolean requireSid = true;
	private boolean started = false;
	private NetworkResponse.ResponseListener delegate;

	public NetworkRequest() {
	}

	public NetworkRequest(URL url, boolean cacheBitmap) {
		this.url = url;
		this.cacheBitmap = cacheBitmap;
	}

	public void setDelegate(NetworkResponse.ResponseListener delegate) {
		this.delegate = delegate;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	/**
	 * restart: true fetches again even when this request was started before; false starts it only
	 * once.
	 */
	public void start(boolean restart) {
		synchronized (this) {
			if (started && !restart) {
				return;
			}
			started = true;
		}
		new Thread() {
			@Override
			public void run() {
				fetch();
			}
		}.start();
	}

	private void fetch() {
		int code = -1;
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				code = connection.getResponseCode();
				if (code >= 200 && code < 300) {
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1) {
						body.write(buffer, 0, read);
					}
					in.close();
					final NetworkResponse response = new NetworkResponse(this, body.toByteArray());
					if (cacheBitmap) {
						NetworkResponse.cacheBitmap(url.toString(), response.getBitmap());
					}
					MainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (delegate != null) {
								delegate.connectionFinished(response);
							}
						}
					});
					return;
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			Log2.w("Request for %s failed: %s", url, e);
		}
		final int errorCode = code;
		final NetworkResponse response = new NetworkResponse(this, null);
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					delegate.connectionFailed(response, errorCode);
				}
			}
		});
	}
}
