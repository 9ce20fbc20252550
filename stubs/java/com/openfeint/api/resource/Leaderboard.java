// Stand-in for the OpenFeint SDK's leaderboard (outside code, served by no registry). Scores are kept
// in memory by id; the user's score is the best one submitted.
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Leaderboard
{
	static final Map<String, Long> sBestScores = new HashMap<String, Long>();

	public final String resourceID;

	public abstract static class GetUserScoreCB
	{
		public abstract void onSuccess(Score score);
	}

	public Leaderboard(String resourceID)
	{
		this.resourceID = resourceID;
	}

	/**
	 * Answers the best score submitted to this leaderboard, ranked first as the only local user, or
	 * null when none was submitted.
	 */
	public void getUserScore(User user, GetUserScoreCB cb)
	{
		Long best;
		synchronized (sBestScores)
		{
			best = sBestScores.get(resourceID);
		}
		Score score = null;
		if (best != null)
		{
			score = new Score(best);
			score.rank = 1;
		}
		cb.onSuccess(score);
	}
}
