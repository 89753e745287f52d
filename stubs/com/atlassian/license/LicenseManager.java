/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.license;

/** Always refuses the developer exemption: the host's licence is a commercial one. */
public final class LicenseManager
{
	public static final class LicenseType
	{
		public String getNewLicenseTypeName()
		{
			return "COMMERCIAL";
		}
	}

	public static final class License
	{
		public LicenseType getLicenseType()
		{
			return new LicenseType();
		}
	}

	private static final LicenseManager INSTANCE = new LicenseManager();

	private LicenseManager()
	{
	}

	public static LicenseManager getInstance()
	{
		return INSTANCE;
	}

	public License getLicense(String product)
	{
		return new License();
	}
}
