/*
 * Handles the banner's message fetch: on success the body is decoded as UTF-8 text, parsed by the
 * view and the rotation restarted; on failure the view's current request is restarted after 15
 * seconds, with no retry limit.
 */
package com.jalvedex.social;

import com.jalvedex.core.Log2;
import com.jalvedex.core.NetworkResponse;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.MainHandler;

public class PPYEntranceURLDel implements  NetworkResponse.ResponseListener {
	
	PPYEntranceView entranceView;
	
	public PPYEntranceURLDel(PPYEntranceView entranceView) {
		this.entranceView = entranceView;
	}
	@Override
	public void connectionFailed(NetworkResponse response, int errorCode) {
		Log2.w("failed to get dada");
		MainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				entranceView.getReq().start(true);
			}
		}, 15000L);

	}

	@Override
	public void connectionFinished(NetworkResponse response) {
		String resultString = StringUtils.utf8String(response.getData(), null);
		entranceView.receiveData(null, resultString);
		entranceView.runHandle();
	}
}
