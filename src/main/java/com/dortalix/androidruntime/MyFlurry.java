/*
 * Forwards analytics calls from native code to FlurryAgent, but only while a session is open.
 * initialize stores the API key and opens the session. Stop closes it, and Start reopens it with
 * the stored key, so Start does nothing before initialize has run. Each log_ method drops its call
 * silently while bStarted is false.
 */
package com.dortalix.androidruntime;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class MyFlurry
{
	protected boolean bStarted = false;
	protected SlamActivity mSlamAndroid = null;
	protected String mAPIKey = null;

	public MyFlurry(SlamActivity app)
	{
		mSlamAndroid = app;
	}

	public void LinkWithNDK()
	{
		initializeNDK(this);
	}
	
	public void Start()
	{
		if( (bStarted == false) && (mAPIKey != null ) && (mSlamAndroid != null))
		{
			FlurryAgent.onStartSession(mSlamAndroid, mAPIKey);
			bStarted = true;
		}
	}

	public void Stop()
	{
		if( bStarted == true )
		{
			FlurryAgent.onEndSession(mSlamAndroid);
			bStarted = false;
		}
	}
	
	// Commands useable from the NDK
	public boolean initialize(String product_api_key)
	{
		// The key is stored only when no session is open; otherwise the call changes nothing but
		// still returns true.
		if(bStarted == false)
		{
			mAPIKey = product_api_key;
			FlurryAgent.onStartSession(mSlamAndroid, mAPIKey);
			bStarted = true;
		}
		return true;
	}

	public void log_event(String eventname)
	{
		if(bStarted == true)
		{
			FlurryAgent.logEvent(eventname);
		}
		return;
	}

	public void log_event_with_params(String eventname, String[] keyValuePairs )
	{
		if(bStarted == true)
		{
			Map<String, String> eventParams = new HashMap<String, String>();
			int ctr = 0;
			// keyValuePairs alternates key and value, so {"level","3","mode","hard"} becomes two
			// entries. An odd length throws ArrayIndexOutOfBoundsException at the last key, and a
			// repeated key keeps its last value.
			while(ctr < keyValuePairs.length)
			{
				eventParams.put(keyValuePairs[ctr], keyValuePairs[ctr+1]);
				ctr += 2;
			}
			FlurryAgent.logEvent(eventname, eventParams);
		}
		return;
	}
	
	public void log_event_starttimed(String eventname)
	{
		if(bStarted == true)
		{
			FlurryAgent.logEvent(eventname, true);
		}
		return;
	}

	public void log_event_with_params_starttimed(String eventname, String[] keyValuePairs )
	{
		if(bStarted == true)
		{
			Map<String, String> eventParams = new HashMap<String, String>();
			int ctr = 0;
			// Pairs are built as in log_event_with_params; the true flag starts a timed event,
			// which log_event_endtimed closes by name.
			while(ctr < keyValuePairs.length)
			{
				eventParams.put(keyValuePairs[ctr], keyValuePairs[ctr+1]);
				ctr += 2;
			}
			FlurryAgent.logEvent(eventname, eventParams, true);
		}
		return;
	}
	
	public void log_event_endtimed(String eventname)
	{
		if(bStarted == true)
		{
			FlurryAgent.endTimedEvent(eventname);
		}
		return;
	}

	public void log_pagechange()
	{
		if(bStarted == true)
		{
			FlurryAgent.onPageView();
		}
		return;
	}

	public void log_error(String error_id, String error_message)
	{
		if(bStarted == true)
		{
			FlurryAgent.onError(error_id, error_message, "");
		}
		return;
	}

	public void log_usersname(String usersname)
	{
		if(bStarted == true)
		{
			FlurryAgent.setUserId(usersname);
		}
		return;
	}

	public void log_usersage(int usersage)
	{
		if(bStarted == true)
		{
			FlurryAgent.setAge(usersage);
		}
		return;
	}

	public void log_usersgender(int usersgender)
	{
		if(bStarted == true)
		{
			// The cast keeps only the low eight bits of the int.
			FlurryAgent.setGender((byte)usersgender);
		}
		return;
	}

	private native void initializeNDK(MyFlurry flurry);

}
