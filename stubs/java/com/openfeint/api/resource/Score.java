// Stand-in for the OpenFeint SDK's score (outside code, served by no registry).
package com.openfeint.api.resource;

/**
 * Submitting stores the score as its leaderboard's in-memory best only when none is stored or it
 * is higher, then tells the callback whether that happened.
 */
public class Score
{
	public long score;
	public int rank;

	public interface SubmitToCB
	{
		void onSuccess(boolean newHighScore);
	}

	public Score(long score)
	{
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
	{
		boolean newHighScore;
		synchronized (Leaderboard.sBestScores)
		{
			Long best = Leaderboard.sBestScores.get(leaderboard.resourceID);
			newHighScore = best == null || score > best;
			if (newHighScore)
				Leaderboard.sBestScores.put(leaderboard.resourceID, score);
		}
		if (cb != null)
			cb.onSuccess(newHighScore);
	}
}
