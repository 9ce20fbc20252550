/*
 * Bridges native game calls to the OpenFeint library. init only stores the credentials and sends
 * an openfeint_initialize command through SlamActivity. openfeint_initialize then builds the
 * settings, installs a MyOpenFeintDelegate and sets initialised, and until that happens the
 * native-facing methods return false or -1. Dashboard requests also go out as command messages,
 * named like the methods openfeint_showDashboard and openfeint_launch. High scores are read
 * asynchronously, and get_current_highscore returns the value cached by an earlier lookup.
 */
package com.dortalix.androidruntime;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.HashMap;
import java.util.Map;

public class MyOpenFeint
{
	Activity m_Activity = null;
	MyOpenFeintDelegate m_Delegate = null;
	boolean initialised = false;
	private SlamActivity mSlamActivity = null;

	private String ofeint_name = null;
	private String ofeint_productkey = null;
	private String ofeint_secret = null;
	private String ofeint_id = null;

	// Scores returned from most recent leaderboard call
	private int activeLeaderboardID = 0;
	private Leaderboard activeLeaderboard = null;
	private long activeUserScore = 0;
	private int activeUserRank = 0;
	
	public MyOpenFeint(SlamActivity activity)
	{
		mSlamActivity = activity;
	}

	public void LinkWithNDK()
	{
		initializeNDK(this);
	}
	
	public boolean isUserLoggedIn()
	{
		if (!initialised)
		{
			return false;
		}
		
		return OpenFeint.isUserLoggedIn();
	}

	public boolean init(String productKey, String productSecret, String productName, String productID)
	{
		// initialised is set only by openfeint_initialize, so calling init twice before that runs
		// returns true both times and overwrites the stored credentials.
		if( initialised )
		{
			return false;
		}

		ofeint_productkey = productKey;
		ofeint_name = productName;
		ofeint_secret = productSecret;
		ofeint_id = productID;
	
		mSlamActivity.SendCommandMessage( "openfeint_initialize" );

		return true;
	}

	public boolean launch_dashboard()
	{
		if( initialised == false )
		{
			return false;
		}

		mSlamActivity.SendCommandMessage( "openfeint_showDashboard" );

		return true;
	}

	public boolean logged_in()
	{
		if( initialised == false )
		{
			return false;
		}

		return isUserLoggedIn();
	}

	public int unlock_achievement( String achievement_id, float progress, boolean show_notification )
	{
		int retVal = -1;

		if( initialised == false)
		{
			return -1;
		}
		Achievement theAchievement = new Achievement( achievement_id );
		// The status is captured before updateProgression, so a newly unlocked achievement can be
		// told apart from one that was already unlocked.
		boolean previousStatus = theAchievement.isUnlocked;
		retVal = 0;

		theAchievement.updateProgression( progress, null );

		// 1 = newly unlocked, 0 = already unlocked, -1 = still locked
		if( ( !previousStatus  ) && ( theAchievement.isUnlocked ) )
		{
			retVal = 1;
		}
		else if( !theAchievement.isUnlocked )
		{
			retVal = -1;
		}

		return retVal;
	}
	
	public boolean submit_highscore( String leaderboardID, int newHighScore )
	{
		if( initialised == false)
		{
			return false;
		}
	
		Leaderboard theLeaderboard = new Leaderboard(leaderboardID);
		Score score = new Score(newHighScore);
		// A null callback is passed, so true only means the submission was issued, not that the
		// score was accepted.
		score.submitTo(theLeaderboard, null);	
		return true;
	}

	public boolean is_dashboard_visible()
	{
		if ( (initialised == true) && (m_Delegate != null) && (m_Delegate.isDashboardVisible()))
		{
			return true;
		}
		
		return false;
	}
	
	public boolean user_has_approved()
	{
		if (!initialised)
		{
			return false;
		}
		
		return OpenFeint.isUserLoggedIn();
	}

    public boolean launch_zone(int zone, int data)
    {    
    	if( initialised == false)
		{
			return false;
		}
    	Log.i("SLAM.OPENFEINT", "Launch: " + String.valueOf(zone) + " - " + String.valueOf(data));
    	mSlamActivity.SendCommandMessage( "openfeint_launch",String.valueOf(zone),String.valueOf(data));
		return true;
    }

    public int get_current_highscore(int lb)
	{
    	try
    	{
    		// A different leaderboard ID discards the cached score and rank. Example:
    		// get_current_highscore(5) first returns 0 and starts a lookup; if the callback then
    		// reports score 1200 and rank 3, the next call returns 1200 and starts another lookup.
    		// Switching to board 6 resets the cache to 0.
    		if ( activeLeaderboard == null || activeLeaderboardID != lb)
    		{
    			activeLeaderboard = null;
    			activeUserScore = 0;
    			activeUserRank = 0;
    			activeLeaderboardID = lb;
    			
    			// Create a new lookup
    			activeLeaderboard = new Leaderboard(String.valueOf(lb));		
    		}
    		activeLeaderboard.getUserScore(OpenFeint.getCurrentUser(), _getScoresCallback); // Set ourselves up to reopen the call
    	
    	}
    	catch (Exception e)
    	{ 
    	}
		// Any exception is swallowed and the cached value is returned; the long score is cast to
		// int, keeping only its low 32 bits.
		return (int) activeUserScore;
	}
    
    public int get_current_highrank(int lb)
	{
    	// lb is not used here; the rank is whatever the last callback stored for the active
    	// leaderboard.
    	return activeUserRank;
	}
    
    /**
     * Fills the cache read by get_current_highscore and get_current_highrank; a null score leaves
     * the previous values in place.
     */
    final Leaderboard.GetUserScoreCB _getScoresCallback = new Leaderboard.GetUserScoreCB()
	{
		@Override
		public void onSuccess(Score score)
		{
			if (score != null)
			{
				activeUserScore = score.score;
				activeUserRank = score.rank;
			}
		}	
	};	

public boolean openfeint_showDashboard()
{
	if( initialised == false)
	{
		return false;
	}
	
	// openfeint_initialize sets the delegate. With none, visibility is unknown, so the dashboard is
	// opened anyway.
	if ( (m_Delegate != null) && (!m_Delegate.isDashboardVisible() )) 
		{
           Dashboard.open();
           return true; // Opened OK
		}
		else if(m_Delegate == null)
		{
	           Dashboard.open();
	           return true; // Opened OK
		}

	return false; // Dashboard already open
}

public void openfeint_initialize()
{
	Map<String, Object> options = new HashMap<String, Object>();
	
	// Request landscape orientation for the OpenFeint screens
	options.put("RequestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	// The settings come from the fields stored by init, so init must have run first. The delegate
	// created here is the one that is_dashboard_visible and openfeint_showDashboard check.
	OpenFeintSettings settings = new OpenFeintSettings(ofeint_name, ofeint_productkey, ofeint_secret, ofeint_id, options);

	m_Delegate = new MyOpenFeintDelegate();
	OpenFeint.initialize(mSlamActivity.getApplicationContext(), settings, m_Delegate);

	initialised = true;
}

public void openfeint_launch(int zone, String data)
{
	Log.i("SLAM.OPENFEINT", "openfeint_launch: " + String.valueOf(zone) + " - " + data );
	
	// Zones 1, 6, 7 and 9 open a dashboard screen and any other zone is ignored; only zone 7 uses
	// data, as the leaderboard ID. This method does not check initialised.
	switch(zone)
	{
	case 1:	
		Dashboard.open();
	break;
	case 6:
		Dashboard.openLeaderboards();
	break;
	case 7:
		Dashboard.openLeaderboard(data);
	break;
	case 9:
		Dashboard.openAchievements();
	break;
	default:
	break;
	}
}


	private native void initializeNDK(MyOpenFeint openFeint);
}
