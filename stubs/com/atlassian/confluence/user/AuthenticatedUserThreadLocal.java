/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public final class AuthenticatedUserThreadLocal
{
	private static final ThreadLocal<User> USER = new ThreadLocal<User>();

	private AuthenticatedUserThreadLocal()
	{
	}

	/** Set by the host for each render and request. */
	public static void set(User user)
	{
		USER.set(user);
	}

	public static User get()
	{
		return USER.get();
	}

	public static User getUser()
	{
		return USER.get();
	}
}
