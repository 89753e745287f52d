/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Always refuses: no plug-in licence is installed, and none can be. */
public final class PluginLicenseManager
{
	public Option<PluginLicense> getLicense()
	{
		return Option.none();
	}
}
