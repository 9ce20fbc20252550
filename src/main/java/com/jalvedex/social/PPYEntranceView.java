/*
 * Banner that shows a welcome line, then rotates server-supplied messages for the current user and
 * opens a link when tapped. Setup inflates and tints the layout, registers a social delegate and
 * calls setURL, which loads the avatar and fetches messages; PPYEntranceURLDel passes the reply to
 * receiveData and then runHandle, which replaces any running PPYEntranceHandler. The handler and
 * the click listener share the static currentIndex, so all banner instances advance and read one
 * position.
 */
package com.jalvedex.social;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvedex.core.ServerConfig;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.WelcomeManager;
import com.jalvedex.core.ConnectionMonitor;
import com.jalvedex.core.Log2;
import com.jalvedex.core.UrlUtils;
import com.jalvedex.core.NetworkRequest;
import com.jalvedex.core.MainHandler;
import com.jalvedex.core.LinkOpener;
import com.jalvedex.core.ResourceStrings;
import com.jalvedex.view.LazyImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYEntranceView extends FrameLayout implements ViewSwitcher.ViewFactory {
	/**
	 * Read once when the class loads; the click handler compares against a fresh lookup of the
	 * same key.
	 */
	private static String welcomeText = ResourceStrings
			.getString("papaya_welcome");

	/**
	 * Created on the first fetch and made anew on a forced fetch, so that an account change asks
	 * with the new uid.
	 */
	private NetworkRequest request;

	public PPYEntranceView(Context context) {
		super(context);
		initBannerView(context, null, 0);
	}

	public PPYEntranceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBannerView(context, attrs, 0);
	}

	public PPYEntranceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBannerView(context, attrs, defStyle);
	}

	private void initBannerView(Context context, AttributeSet attrs, int defStyle) {
		// Inflates the banner layout into this frame so the lookups below find its children.
		inflate(getContext(), ResourceIds.layoutID("banner"), this);
		findViewById(ResourceIds.layoutID("banner"));
		ring = (ImageView) findViewById(ResourceIds.id("ring"));
		// Field initializers run before this method, so the default colors are already set here;
		// MULTIPLY tints each image by its color.
		ring.setColorFilter(cirColor, filterMode);
		circle = (ImageView) findViewById(ResourceIds.id("circle"));
		circle.setColorFilter(backColor, filterMode);
		findViewById(ResourceIds.id("ppyicon"));
		lowLinear = (LinearLayout) findViewById(ResourceIds.id("lowlinear"));
		lowLinear.getBackground().setColorFilter(backColor, filterMode);
		avatar = (LazyImageView) findViewById(ResourceIds.id("avaicon"));
		switcher = (TextSwitcher) findViewById(ResourceIds.id("bantext"));
		switcher.setFactory(this);
		switcher.setText(welcomeText);
		switcher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				if (WelcomeManager.getInstance().isForceShowWelcome()) {
					try {
						
						WelcomeManager.getInstance().showWelcome(ResourceStrings.getApplicationContext());
					} catch (Exception e) {
						Log2.e(e, "Failed to showWelcome");
					}
				} else {
					// messages is only ever set to a non-empty array, so the modulo below cannot
					// divide by zero; for example currentIndex 5 with three messages gives index
					// 2.
					if (messages != null) {
						try {
							// The index is shared with other banners and may lie past this
							// banner's messages.
							int index = currentIndex % messages.length;
							// Index 0 with the welcome text still showing means no message has
							// been displayed, so the tap opens the home tab; after a wrap to 0 the
							// text is message 0 and the checks below apply.
							if (currentIndex == 0
									&& ((TextView) switcher.getCurrentView())
											.getText().equals(
													ResourceStrings
															.getString("papaya_welcome"))) {
								LinkOpener.openPRIALink(getContext(),
										"static_home", "home");
							} else if ("".equals(messages[index]
									.getString("tabname"))) {
								// An empty tabname sends the tap to the message's own url instead
								// of a home tab.
								LinkOpener.openPRIALink(getContext(),
										messages[index].getString("url"));
							} else {
								LinkOpener.openPRIALink(
										getContext(),
										"static_home",
										messages[index]
												.getString("tabname"));
							}
						} catch (JSONException e) {
							// A message missing tabname or url lands here and the tap opens
							// nothing.
							Log2.e("failed openRPINALink error: %s", e);
						}
					} else {
						LinkOpener.openPRIALink(getContext(), "static_home",
								"home");
					}
				}
			}
		});
		Animation inAnim = AnimationUtils.loadAnimation(getContext(),
				ResourceIds.animID("fade_in"));
		Animation outAnim = AnimationUtils.loadAnimation(getContext(),
				ResourceIds.animID("fade_out"));
		switcher.setInAnimation(inAnim);
		switcher.setOutAnimation(outAnim);

		// Created before setURL so the first fetch already has its response delegate.
		urlDelegate = new PPYEntranceURLDel(this);
		socialDelegate = new PPYEntranceSocialDelegate(this);
		WelcomeManager.getInstance().addDelegate(socialDelegate, true);
		// Starts the first avatar load and message fetch when a connection exists.
		setURL(false);

	}

	private PPYEntranceURLDel urlDelegate;
	private PPYEntranceSocialDelegate socialDelegate;
	private ImageView ring;
	private ImageView circle;
	private boolean enableRun = true;
	private PorterDuff.Mode filterMode = PorterDuff.Mode.MULTIPLY;
	private LazyImageView avatar = null;
	private int backColor = 0xffe8d2a6;
	private int cirColor = 0xffa36d2c;
	private int textColor = 0xff000000;
	private LinearLayout lowLinear;
	private TextSwitcher switcher;
	private JSONObject[] messages = null;
	private PPYEntranceHandler handler = null;
	protected static int currentIndex = 0;

	public int getBackColor() {
		return backColor;
	}

	public int getCirColor() {
		return cirColor;
	}

	protected NetworkRequest getReq() {
		return request;
	}

	public TextSwitcher getSw() {
		return switcher;
	}

	public int getTextColor() {
		return textColor;
	}

	protected boolean isenableRun() {
		return enableRun;
	}

	/**
	 * Called by the TextSwitcher for each of its two views; each takes the text color current at
	 * that moment.
	 */
	@Override
	public View makeView() {
		TextView t = new TextView(getContext());
		t.setTextColor(textColor);
		t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		t.setLayoutParams(new TextSwitcher.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		t.setEllipsize(TextUtils.TruncateAt.END);
		t.setTextSize(12);
		return t;
	}

	/**
	 * arr is replaced by the parse of s; if parsing fails it stays as passed, so a null argument
	 * with bad text, or an empty array, returns early and keeps the previous messages.
	 */
	protected void receiveData(JSONArray arr, String s) {
		try {
			arr = new JSONArray(s);
		} catch (Exception e) {
		}
		if (arr == null || arr.length() == 0) {
			return;
		}
		messages = new JSONObject[arr.length()];
		for (int i = 0; i < arr.length(); ++i) {
			messages[i] = UrlUtils.getJsonObject(arr, i);
		}
	}

	public void removeAnimation() {
		if (switcher != null) {
			switcher.setInAnimation(null);
			switcher.setOutAnimation(null);
		}
	}

	/**
	 * Returns before posting if no messages have arrived, so enabling the rotation early does
	 * nothing until a fetch completes.
	 */
	protected void runHandle() {

		if (messages == null || messages.length == 0) {
			return;
		}
		// Posted to the main thread so the new handler, built with Handler's no-argument
		// constructor, binds to the main looper and its text updates run on the UI thread.
		MainHandler.post(new Runnable() {

			@Override
			public void run() {
				// The rotation running before is stopped, so one loop runs at a time.
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				handler = new PPYEntranceHandler(PPYEntranceView.this, messages);
				handler.runHandle();
			}
		});
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
		if (circle != null) {
			circle.setColorFilter(backColor, filterMode);
		}
		if (lowLinear != null) {
			lowLinear.getBackground().setColorFilter(backColor, filterMode);
		}
	}

	public void setCirColor(int cirColor) {
		this.cirColor = cirColor;
		if (ring != null) {
			ring.setColorFilter(cirColor, filterMode);
		}
	}

	/**
	 * Stops the running loop. Re-enabling starts a new handler.
	 */
	public void setRunThread(boolean run) {
		setenableRun(run);
		if (handler != null) {
			// Pending ticks are dropped before any restart, so a resume never leaves two loops
			// posting.
			handler.removeCallbacksAndMessages(null);
		}
		if (isenableRun() && switcher != null) {
			if (handler == null) {
				runHandle();
			} else {
				handler = null;
				runHandle();
			}
		} else {
			handler = null;
		}
	}

	public void setSw(TextSwitcher switcher) {
		this.switcher = switcher;
	}

	public void setTextColor(int textColor) {

		this.textColor = textColor;
		// Both TextSwitcher views are recolored, since makeView applied only the old color when
		// they were made.
		if (switcher != null) {
			((TextView) switcher.getCurrentView()).setTextColor(textColor);
			((TextView) switcher.getNextView()).setTextColor(textColor);
		}

	}

	/**
	 * Loads the avatar only when forced or none is shown, and fetches messages only when forced or
	 * none have arrived; with no connection both steps are skipped and nothing is retried here.
	 */
	protected void setURL(boolean forceUpdate) {

		// Displays uid image
		if (forceUpdate || avatar.getDrawable() == null) {
			if (ConnectionMonitor.getInstance().isConnected()) {
				String avatarUrl = PPYSocial.getAvatarUrlString(PPYSession
						.getInstance().getUID());
				avatar.setImageUrl(avatarUrl);
			}
		}

		// Fetches the banner messages for this user
		if (forceUpdate || messages == null) {
			if (ConnectionMonitor.getInstance().isConnected()) {
				// Example: a uid of 42 gives webBaseUrl followed by bannernews?uid=42.
				String url = ServerConfig.webBaseUrl + "bannernews?uid="
						+ PPYSession.getInstance().getUID();
				if (null == request || forceUpdate) {
					request = new NetworkRequest(UrlUtils.createURL(url), false);
				}
				// A non-forced call reuses the earlier request, which happens when an earlier
				// fetch gave no usable messages.
				request.setDelegate(urlDelegate);
				request.start(true);
			}
		}
	}

	public void setenableRun(boolean enableRun) {
		this.enableRun = enableRun;
	}

}
