/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public class Page extends ContentEntityObject
{
	private final String spaceKey;
	private final String title;

	public Page(long id, String spaceKey, String title, String body)
	{
		super(id, body);
		this.spaceKey = spaceKey;
		this.title = title;
	}

	public String getSpaceKey()
	{
		return spaceKey;
	}

	public String getTitle()
	{
		return title;
	}

	public PageContext toPageContext()
	{
		return new PageContext(this);
	}
}
