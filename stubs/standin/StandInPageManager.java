/*
 * Part of the stand-in for the Confluence host, not Atlassian's code: it plays the host's part for tests and the
 * example. Not part of the plug-in jar.
 */
package standin;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Confluence's pages, in memory: by id and by space key and title.
 */
public class StandInPageManager implements PageManager
{
	private final Map<Long, Page> pagesById = new HashMap<Long, Page>();
	private final Map<String, Page> pagesByTitle = new HashMap<String, Page>();

	/**
	 * Adds a page, replacing one with the same id or the same space key and title.
	 */
	public void addPage(Page page)
	{
		pagesById.put(page.getId(), page);
		pagesByTitle.put(page.getSpaceKey() + ":" + page.getTitle(), page);
	}

	@Override
	public Page getPage(long id)
	{
		return pagesById.get(id);
	}

	@Override
	public Page getPage(String spaceKey, String title)
	{
		return pagesByTitle.get(spaceKey + ":" + title);
	}
}
