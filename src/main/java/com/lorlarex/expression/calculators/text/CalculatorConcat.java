package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CONCAT function: joins all arguments in order, with no separator.
 */
public final class CalculatorConcat extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorConcat object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorConcat(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 *  Joins several text items into one text item. 
	 * CONCAT(text1, [text2], ...) 
	 * 
	 * Parameters 
	 * ======================
	 * text1 - a text item that will be joined to other text items. 
	 * text2  - Optional. Additional text items that will be joined to the text1.
	 * @return  Returns  a text - joined text items.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		// Ranges are flattened into single values first, so CONCAT accepts ranges, unlike the
		// functions that reject them.
		objParams = 
		Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		
		// Calling it with no arguments gives an empty text.
		if(null == objParams || objParams.length < 1)	{
			return new String("");
		}
		
		String result = objParams[0].toString();

		for (int i = 1; i < objParams.length; i++) {
			String strParam = objParams[i].toString();
			result += strParam;
		}			
		
		return new String(result);
	}
	
}
