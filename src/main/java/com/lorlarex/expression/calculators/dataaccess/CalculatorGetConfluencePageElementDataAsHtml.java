/*
 * Returns the HTML of the matches of a jsoup select query on a page. It reads the same page, query
 * and optional index arguments as the plain-text element-data calculator and calls the shared
 * helper with plain text turned off. The result is the inner HTML of the chosen match, or of all
 * matches joined together, cleaned with the relaxed safelist after entities are unescaped.
 */
package com.lorlarex.expression.calculators.dataaccess;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.PageContentProvider;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public class CalculatorGetConfluencePageElementDataAsHtml extends  CalculatorBase {

	private PageContentProvider pageContentProvider = null;

	public CalculatorGetConfluencePageElementDataAsHtml(char decimalSymbol, String digitGroupingSymbol) {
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
		// A third argument that is not integer-like fails before the page is read. A valid value
		// is narrowed to int, and a negative value such as -1 keeps the all-matches behaviour.
		if (objParams.length > 2) {
			if (!Conversion.isLong(objParams[2], this.decimalSymbol, this.digitGroupingSymbol)) {
				throw new IllegalArgumentException(". Third parameter value should be integer value, but it is '" + objParams[2] + "'.");
			}
			Long lIndex = Conversion.objectToLong(objParams[2], this.decimalSymbol, this.digitGroupingSymbol);
			if (null != lIndex) {
				index = lIndex.intValue();
			}
		}
		// Errors for missing matches or an out-of-range index come from the helper, just as in the
		// plain-text calculator.
		String result = CalculatorGetConfluencePageElementData.getConfluencePageElementData(page, selectQuery, index, false, this.pageContentProvider, this.decimalSymbol, this.digitGroupingSymbol);
		return result;
	}
}
