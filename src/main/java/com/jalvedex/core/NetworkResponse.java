package com.jalvedex.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer to a NetworkRequest. Images fetched by requests that cache them are kept by URL.
 */
public class NetworkResponse {

	public interface ResponseListener {
		void connectionFinished(NetworkResponse response);

		void connectionFailed(NetworkResponse response, int errorCode);
	}

	private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	private final NetworkRequest request;
	private final byte[] data;
	private Bitmap bitmap;

	NetworkResponse(NetworkRequest request, byte[] data) {
		this.request = request;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public NetworkRequest getRequest() {
		return request;
	}

	/**
	 * The body decoded as an image, or null when it is none.
	 */
	public synchronized Bitmap getBitmap() {
		if (bitmap == null && data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}

	public static Bitmap getCachedBitmap(String url) {
		synchronized (bitmapCache) {
			return bitmapCache.get(url);
		}
	}

	static void cacheBitmap(String url, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (bitmapCache) {
				bitmapCache.put(url, bitmap);
			}
		}
	}
}
