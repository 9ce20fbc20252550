/*
 * Rotates banner text: runHandle posts a runnable at once that, while the view's run flag is on,
 * reposts itself every 4000 ms and shows the next message.
 */
package com.jalvedex.social;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYEntranceHandler extends Handler {

	private JSONObject[] messages = null;
	PPYEntranceView entranceView;

	public PPYEntranceHandler(PPYEntranceView entranceView, JSONObject[] messages) {
		this.messages = messages;
		this.entranceView = entranceView;
	}

	public void runHandle(){
		if (messages == null || messages.length == 0){
			return;
		}
		post(new Runnable() {

			@Override
			public void run() {

				if (entranceView.isenableRun()) {

					if (messages != null && messages.length == 0) {
						return;
					}
					// Reposting before the text update keeps the loop alive when a message lacks
					// its message key.
					postDelayed(this, 4000);

					if (entranceView.isenableRun()) {
						try {
							if (messages != null && messages.length > 0) {
								// With three messages, index 2 becomes 0; starting from 0, the
								// first message shown is index 1.
								PPYEntranceView.currentIndex = (PPYEntranceView.currentIndex + 1)
										% messages.length;
								String s = messages[PPYEntranceView.currentIndex]
										.getString("message");
								entranceView.getSw().setText(s);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

	}
}
