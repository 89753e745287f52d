/*
 * Extracts text or HTML from a page, optionally narrowed by a jsoup select query and an element
 * index. The static helper is shared with the other page-data calculators. It fetches the page
 * through the provider, cleans it with the relaxed safelist and selects the matches. It then
 * unescapes entities and, for HTML output, cleans the result once more. Calculate takes at least
 * two arguments, the page and the query, plus an optional integer index.
 */
package com.lorlarex.expression.calculators.dataaccess;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.MacroHelper;
import com.lorlarex.expression.PageContentProvider;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.exceptions.ExpressionCalculationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

public class CalculatorGetConfluencePageElementData extends CalculatorBase {

	private PageContentProvider pageContentProvider = null;

	public CalculatorGetConfluencePageElementData(char decimalSymbol, String digitGroupingSymbol) {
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
		if (!Features.FIRST_DATA_ACCESS_FUNCTIONS_SUPPORT) {
			return "";
		}
		super.CheckParamsForMinimalNumberOfParams(objParams, 2);
		super.CheckForNotHavingRanges(objParams);
		
		String page = objParams[0].toString();
		String selectQuery = objParams[1].toString();
		int index = -1;
		// The optional third argument must be integer-like. A value of 2 selects the third match,
		// while the default of -1 selects all matches together.
		if (objParams.length > 2) {
			if (!Conversion.isLong(objParams[2], this.decimalSymbol, this.digitGroupingSymbol)) {
				throw new IllegalArgumentException(". Third parameter value should be integer value, but it is '" + objParams[2] + "'.");
			}
			Long lIndex = Conversion.objectToLong(objParams[2], this.decimalSymbol, this.digitGroupingSymbol);
			if (null != lIndex) {
				index = lIndex.intValue();
			}
		}

		String result = getConfluencePageElementData(page, selectQuery, index, true, this.pageContentProvider, this.decimalSymbol, this.digitGroupingSymbol);
		return result;
	}

	static String getConfluencePageElementData(String page, String selectQuery, int index, boolean asPlainText,
			PageContentProvider pageContentProvider, char decimalSymbol, String digitGroupingSymbol)
			throws IllegalArgumentException {
		
		// No provider means an empty string, not an error.
		if (null == pageContentProvider) {
			return "";
		}
		try {
			String unsafe = pageContentProvider.getPage(page);
			// sanitize from possible injections!
			String result = Jsoup.clean(unsafe, Safelist.relaxed());
			if (null != selectQuery && 0 < selectQuery.length()) {
				Document doc = Jsoup.parseBodyFragment(result);
				Elements elements = doc.select(selectQuery);
				// Unlike the count helper, an empty result here is an error: no matches, or
				// matches with no text, throw an exception that names the query.
				if (null == elements || null == elements.text() || 0 >= elements.text().length()) {
					// no query elements found on page - fail!
					throw new IllegalArgumentException(". No elements were found for the select query '" + selectQuery + "'.");
				} else {
					// page contains requested query elements - show
					if (index >= 0) {
							// Example: with 3 matches, index 3 fails with a message giving the
							// valid range as 0 to 2.
							if (index >= elements.size()) {
								throw new IllegalArgumentException(". The specified index " + index + " is out of range. It should be between 0 and " + (elements.size() -1) + " inclusively.");
							} else {
								Element element = elements.get(index);
								if (null == element) {
									throw new IllegalArgumentException(". The element with index " + index + " was not found. Check the select query expression.");
								} else {
									if (asPlainText) {
										result = element.text();
									} else {
										result = element.html();	
									}
								}
							}
					} else {
						// A negative index combines all matches: text() joins their texts with
						// spaces, and html() joins each match's inner HTML with newlines.
						if (asPlainText) {
							result = elements.text();
						} else {
							result = elements.html();	
						}
					}
				}
			} else if (asPlainText) {
				// With no query, plain text output is the text of the whole fragment, while HTML
				// output keeps the cleaned page unchanged.
				result = Jsoup.parseBodyFragment(result).text();
			}
			// Unescaping can turn escaped markup back into tags, so HTML output is passed through
			// the cleaner a second time.
			result = MacroHelper.unescapeHtml3(result);
			if (!asPlainText) {
				result = Jsoup.clean(result, Safelist.relaxed());
			}
			return result;
		} catch (ExpressionCalculationException e) {
			throw new IllegalArgumentException("parameters");
		}
	}
}
