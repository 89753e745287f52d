/*
 * Returns the whole page as HTML through the shared helper with plain text turned off. With an
 * empty query, the helper cleans the page with the relaxed safelist, unescapes entities and cleans
 * it again. Without a provider, it returns an empty string.
 */
package com.lorlarex.expression.calculators.dataaccess;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.PageContentProvider;
import com.lorlarex.expression.calculators.CalculatorBase;

public class CalculatorGetConfluencePageDataAsHtml extends  CalculatorBase {

	private PageContentProvider pageContentProvider = null;

	public CalculatorGetConfluencePageDataAsHtml(char decimalSymbol, String digitGroupingSymbol) {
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
		// With the feature switched off, an empty string is returned before any argument checks.
		if (!Features.FIRST_DATA_ACCESS_FUNCTIONS_SUPPORT) {
			return "";
		}
		super.CheckParams(objParams, 1);
		super.CheckForNotHavingRanges(objParams);
		String page = objParams[0].toString();
		String selectQuery = "";
		int index = -1;
		String result = CalculatorGetConfluencePageElementData.getConfluencePageElementData(page, selectQuery, index, false, this.pageContentProvider, this.decimalSymbol, this.digitGroupingSymbol);
		return result;
	}
}
