// Stand-in for the OpenFeint SDK entry point (outside code, served by no registry). The sign-in
// service is not rebuilt: no user signs in here. It keeps the delegate handed to initialize.
package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.User;

public class OpenFeint
{
	private static OpenFeintDelegate sDelegate = null;
	private static User sCurrentUser = null;

	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		sDelegate = delegate;
		sCurrentUser = new User(settings.name);
	}

	public static OpenFeintDelegate getDelegate()
	{
		return sDelegate;
	}

	public static boolean isUserLoggedIn()
	{
		return false;
	}

	public static User getCurrentUser()
	{
		return sCurrentUser;
	}
}
