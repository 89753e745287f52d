/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.security;

public final class Permission
{
	public static final Permission VIEW = new Permission();

	private Permission()
	{
	}
}
