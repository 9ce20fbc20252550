// Stand-in for the OpenFeint SDK's delegate (outside code, served by no registry).
package com.openfeint.api;

public class OpenFeintDelegate
{
	public void onDashboardAppear()
	{
	}

	public void onDashboardDisappear()
	{
	}
}
