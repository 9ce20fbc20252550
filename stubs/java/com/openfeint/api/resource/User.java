// Stand-in for the OpenFeint SDK's user record (outside code, served by no registry).
package com.openfeint.api.resource;

public class User
{
	public final String name;

	public User(String name)
	{
		this.name = name;
	}
}
