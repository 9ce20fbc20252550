package com.jalvedex.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class UrlUtils {

	private UrlUtils() {
	}

	/**
	 * The URL, or null for a malformed address.
	 */
	public static URL createURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The base with the parameters added as an encoded query.
	 */
	public static String compositeUrl(String base, Map<String, Object> params) {
		StringBuilder url = new StringBuilder(base);
		char separator = base.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				separator = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	/**
	 * The object at that index, or null when there is none.
	 */
	public static JSONObject getJsonObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}
}
