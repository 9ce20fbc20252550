// Stand-in for the OpenFeint SDK's achievement (outside code, served by no registry). Progress is
// kept in memory by id; an achievement is unlocked once its progression reaches 100.
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Achievement
{
	private static final Map<String, Float> sProgress = new HashMap<String, Float>();

	public final String resourceID;
	public boolean isUnlocked;

	public interface UpdateProgressionCB
	{
		void onSuccess(boolean complete);
	}

	public Achievement(String resourceID)
	{
		this.resourceID = resourceID;
		isUnlocked = progress() >= 100.0f;
	}

	public void updateProgression(float progress, UpdateProgressionCB cb)
	{
		synchronized (sProgress)
		{
			sProgress.put(resourceID, Math.max(progress, progress()));
		}
		isUnlocked = progress() >= 100.0f;
		if (cb != null)
			cb.onSuccess(isUnlocked);
	}

	private float progress()
	{
		synchronized (sProgress)
		{
			Float stored = sProgress.get(resourceID);
			return stored == null ? 0.0f : stored;
		}
	}
}
