/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageContext
{
	private final ContentEntityObject entity;
	private String outputType = "display";

	public PageContext(ContentEntityObject entity)
	{
		this.entity = entity;
	}

	public ContentEntityObject getEntity()
	{
		return entity;
	}

	public String getOutputType()
	{
		return outputType;
	}

	public void setOutputType(String outputType)
	{
		this.outputType = outputType;
	}
}
