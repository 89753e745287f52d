/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext
{
	private final PageContext pageContext;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public DefaultConversionContext(PageContext pageContext)
	{
		this.pageContext = pageContext;
	}

	public ContentEntityObject getEntity()
	{
		return null == pageContext ? null : pageContext.getEntity();
	}

	public String getOutputType()
	{
		return null == pageContext ? "display" : pageContext.getOutputType();
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public PageContext getPageContext()
	{
		return pageContext;
	}

	public String getSpaceKey()
	{
		ContentEntityObject entity = getEntity();
		return entity instanceof Page ? ((Page) entity).getSpaceKey() : null;
	}
}
