package com.dortalix.androidruntime;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.core.Config;
import com.jalvedex.core.SingleUsePaymentUrl;

/**
 * Shows the signed single-use payment URL in a WebView. Reaching Config.returnUrl ends the screen,
 * RESULT_OK when its status is SA, SB or SC; Back sends "abort" through the PapMsgHandler, which
 * ends the screen unpaid.
 */
public class MyPapayaPaymentActivity extends Activity
{
	private PapMsgHandler		mHandler = null;
	private SingleUsePaymentUrl	mPaymentUrl = null;
	private WebView				mWebView = null;
	private boolean				mPaymentMade = false;

	// Polls until the URL is signed, then shows it
	private final Runnable mShowUrl = new Runnable()
	{
		public void run()
		{
			if (isFinishing())
				return;
			if (mPaymentUrl.isInitFinish())
				mWebView.loadUrl(mPaymentUrl.getUrl());
			else
				mHandler.postDelayed(this, 500);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mHandler = new PapMsgHandler(this);
		mWebView = new WebView(this);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.startsWith(Config.returnUrl))
				{
					// The pipeline returns status SA, SB or SC for an authorised payment
					String status = Uri.parse(url).getQueryParameter("status");
					mPaymentMade = status != null && status.matches("S[ABC]");
					returnPaymentResult();
					return true;
				}
				return false;
			}
		});
		setContentView(mWebView);
		mPaymentUrl = new SingleUsePaymentUrl();
		mHandler.post(mShowUrl);
	}

	@Override
	public void onBackPressed()
	{
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("command", "abort");
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	public void returnPaymentResult()
	{
		setResult(mPaymentMade ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
