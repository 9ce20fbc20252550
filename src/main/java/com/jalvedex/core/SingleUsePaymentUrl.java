/*
 * Builds a signed single-use payment URL in two steps: the constructor asynchronously asks the
 * server for a caller reference, passing Config's price and papayas values as query parameters.
 * connectionFinished then stores that reference in Config and gives it, with the return URL,
 * price, currency and reason, to a builder keyed with Config's access and secret keys. Callers
 * check isInitFinish before reading getUrl, which stays null until then.
 */
package com.jalvedex.core;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.SignatureException;
import java.util.HashMap;

public final class SingleUsePaymentUrl implements NetworkResponse.ResponseListener {

	public SingleUsePaymentUrl() {
		final String accessKeyId;
		final String secretKey;
		accessKeyId = Config.accessKey;
		secretKey = Config.secretKey;
		urlBuilder = new SignedUrlBuilder(accessKeyId, secretKey);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("price", Config.price);
		params.put("papayas", Config.papayas);
		String refenceUrl = UrlUtils.compositeUrl(Config.callerReferenceUrl, params);
		request = new NetworkRequest(UrlUtils.createURL(refenceUrl), false);
		request.setDelegate(this);
		request.start(true);
	}

	// load call refrence async
	private NetworkRequest request = null;
	private SignedUrlBuilder urlBuilder = null;
	private boolean initialized = false;
	private String url = null;
	private int retryCount = 0;

	public final String getUrl() {
		return url;
	}

	public final boolean isInitFinish() {
		return initialized;
	}

	public final void setInitFinish(boolean b) {
		initialized = b;

	}

	@Override
	public void connectionFailed(NetworkResponse response, int errorCode) {
		Log2.w("failed to get dada");
		MainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// At most five restarts over the object's lifetime, since retryCount is never
				// reset; after that initialized stays false.
				if (retryCount < 5) {
					request.start(true);
					retryCount++;
				} else {
					Log2.w("Get  CallerRefrence Error!!!");
				}
			}
		}, 2000L);

	}

	@Override
	public void connectionFinished(NetworkResponse response) {
		Log2.i("sssssssssssss %s", StringUtils.utf8String(response.getData(),
				null));
		Config.callerReference = StringUtils.utf8String(response.getData(), null);
		urlBuilder.setMandatoryParameters(Config.callerReference, Config.returnUrl, Config.price);
		urlBuilder.addParameter("currencyCode", "USD");
		urlBuilder.addParameter("paymentReason", "get papayas");
		try {
			// If building the URL throws, url and initialized keep their earlier values and no new
			// fetch starts.
			url = urlBuilder.getUrl();
			initialized = true;
			Log2.d("Sample CBUI url for SingleUse pipeline : %s"
					+ urlBuilder.getUrl());
		} catch (MalformedURLException e) {
			Log2.e("error in generate url");
			e.printStackTrace();
		} catch (SignatureException e) {
			Log2.e("error in generate url");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log2.e("error in generate url");
			e.printStackTrace();
		}

	}

}
