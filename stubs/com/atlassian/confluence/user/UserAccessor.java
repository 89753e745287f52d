/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface UserAccessor
{
	User getUser(String name);

	boolean hasMembership(String groupName, String userName);
}
