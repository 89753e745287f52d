/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.config.util;

/** The application home comes from the system property stub.confluence.home (a folder of this machine); unset means none. */
public final class BootstrapUtils
{
	public static final class BootstrapManager
	{
		public String getApplicationHome()
		{
			return System.getProperty("stub.confluence.home");
		}
	}

	private static final BootstrapManager BOOTSTRAP_MANAGER = new BootstrapManager();

	private BootstrapUtils()
	{
	}

	public static BootstrapManager getBootstrapManager()
	{
		return BOOTSTRAP_MANAGER;
	}
}
