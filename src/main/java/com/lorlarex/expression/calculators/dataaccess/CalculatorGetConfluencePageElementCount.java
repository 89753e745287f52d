/*
 * Counts the elements on a page that match a jsoup select query. Calculate checks for two
 * non-range arguments, the page and the query, and passes them with the provider to the static
 * helper. The helper fetches the page, cleans it with the relaxed safelist, parses it as a body
 * fragment and counts the matches.
 */
package com.lorlarex.expression.calculators.dataaccess;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.PageContentProvider;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.exceptions.ExpressionCalculationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

public class CalculatorGetConfluencePageElementCount extends CalculatorBase {

	private PageContentProvider pageContentProvider = null;

	public CalculatorGetConfluencePageElementCount(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	public PageContentProvider getPageContentProvider() {
		return this.pageContentProvider;
	}
	
	public void setPageContentProvider(PageContentProvider pageContentProvider) {
		this.pageContentProvider = pageContentProvider;
	}

	@Override
	public Object Calculate(Object[] objParams) {
		// This branch returns a String, while the normal path returns a Long, so callers can
		// receive either type.
		if (!Features.FIRST_DATA_ACCESS_FUNCTIONS_SUPPORT) {
			return "";
		}
		super.CheckParams(objParams, 2);
		super.CheckForNotHavingRanges(objParams);
		String page = objParams[0].toString();
		String selectQuery = objParams[1].toString();
		Long result = getConfluencePageElementCount(page, selectQuery, this.pageContentProvider, this.decimalSymbol, this.digitGroupingSymbol);
		return result;
	}

	static Long getConfluencePageElementCount(String page, String selectQuery, PageContentProvider pageContentProvider,
			char decimalSymbol, String digitGroupingSymbol) throws IllegalArgumentException {
		
		// Without a provider the count is -1 rather than 0.
		if (null == pageContentProvider) {
			return -1L;
		}
		try {
			String unsafe = pageContentProvider.getPage(page);
			// sanitize from possible injections!
			String result = Jsoup.clean(unsafe, Safelist.relaxed());
			// A null or empty query counts as zero matches, although the page is still fetched and
			// cleaned first.
			if (null != selectQuery && 0 < selectQuery.length()) {
				Document doc = Jsoup.parseBodyFragment(result);
				Elements elements = doc.select(selectQuery);
				// Matches whose combined text is empty also count as zero. For example, a query
				// that matches only image tags yields 0, not the number of images.
				if (null == elements || null == elements.text() || 0 >= elements.text().length()) {
					// return 0 elements
					return 0L;
				}
				// page contains requested query elements - count them
				int size = elements.size();
				return (long) size;
			} else {
				// return 0 elements
				return 0L;
			}
		} catch (ExpressionCalculationException e) {
			throw new IllegalArgumentException("parameters");
		}
	}
}
