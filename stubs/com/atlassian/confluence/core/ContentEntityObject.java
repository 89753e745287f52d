/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.core;

public abstract class ContentEntityObject
{
	private final long id;
	private final String body;

	protected ContentEntityObject(long id, String body)
	{
		this.id = id;
		this.body = null == body ? "" : body;
	}

	public long getId()
	{
		return id;
	}

	public String getIdAsString()
	{
		return String.valueOf(id);
	}

	public String getBodyAsString()
	{
		return body;
	}

	public String getUrlPath()
	{
		return "/pages/viewpage.action?pageId=" + id;
	}
}
