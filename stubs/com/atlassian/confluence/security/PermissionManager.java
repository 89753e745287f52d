/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager
{
	boolean hasPermission(User user, Permission permission, Object target);
}
