package com.dortalix.androidruntime;

import com.openfeint.api.OpenFeintDelegate;

/**
 * Tracks dashboard visibility from the appear and disappear callbacks. It is false until the first
 * appearance.
 */
public class MyOpenFeintDelegate extends OpenFeintDelegate
{
	boolean dashboard_is_visible = false;

	/**
	* Called when the OpenFeint dashboard appears; remembers that it is visible.
	*/
	@Override
	public void onDashboardAppear()
	{
		dashboard_is_visible = true;
	}
	
	/**
	* Called when the OpenFeint dashboard disappears; remembers that it is no longer visible.
	*/
	@Override
	public void onDashboardDisappear()
	{
		dashboard_is_visible = false;
	}
	
	public boolean isDashboardVisible()
	{
		return( dashboard_is_visible );
	}
}
