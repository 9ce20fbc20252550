/*
 * Gathers parameters in a map sorted by name, seeded with the caller key and fixed signing
 * settings, and turns them into a signed URL. getUrl encodes all parameters into one canonical
 * query, signs it together with the method, lowercased host and path, and appends the Base64
 * signature last. A later put under the same name replaces the earlier value.
 */
package com.jalvedex.core;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the single-use payment pipeline's URL (Config.pipelineUrl) with its parameters and their
 * signature: HMAC-SHA256 over "GET\nhost\npath\n" and the parameters sorted and percent-encoded,
 * in Base64.
 */
public final class SignedUrlBuilder {

	private final String secretKey;
	/**
	 * TreeMap keeps names in ascending order, so the query comes out the same for any order of
	 * puts, as the signed string requires.
	 */
	private final Map<String, String> parameters = new TreeMap<String, String>();

	public SignedUrlBuilder(String accessKeyId, String secretKey) {
		this.secretKey = secretKey;
		parameters.put("callerKey", accessKeyId);
		parameters.put("pipelineName", "SingleUse");
		parameters.put("signatureMethod", "HmacSHA256");
		parameters.put("signatureVersion", "2");
	}

	public void setMandatoryParameters(String callerReference, String returnUrl, String amount) {
		parameters.put("callerReference", callerReference);
		parameters.put("returnURL", returnUrl);
		parameters.put("transactionAmount", amount);
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getUrl() throws MalformedURLException, SignatureException, UnsupportedEncodingException {
		URL pipeline = new URL(Config.pipelineUrl);
		String query = canonicalQuery();
		// A pipeline URL with no path is signed with "/".
		String path = pipeline.getPath().length() == 0 ? "/" : pipeline.getPath();
		String stringToSign = "GET\n" + pipeline.getHost().toLowerCase() + "\n" + path + "\n" + query;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")));
			// The signature is appended after the signed query, so it is never part of what it
			// signs.
			return Config.pipelineUrl + "?" + query + "&signature=" + encode(signature);
		} catch (GeneralSecurityException e) {
			// Any failure to get or key the HMAC reaches callers as the one declared
			// SignatureException.
			throw new SignatureException(e);
		}
	}

	private String canonicalQuery() throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
		}
		return query.toString();
	}

	// Percent-encoding of RFC 3986: only unreserved characters stay as they are
	private static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder does form encoding, so three fixes follow: "a b*~" encodes to "a+b*%7E" and
		// ends as "a%20b%2A~"; a null value becomes empty.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
