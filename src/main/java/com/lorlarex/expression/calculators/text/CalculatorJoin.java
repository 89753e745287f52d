package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * JOIN function: the first argument is the separator and the rest are the items.
 */
public final class CalculatorJoin extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorJoin object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorJoin(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 *  Joins several objects into one String using another String as delimitator. 
	 * JOIN(delimitator, text1, [text2], ...) 
	 * 
	 * Parameters 
	 * ======================
	 * delimitator - a text item that will be used as delimitator.
	 * text1 - a text item that will be joined to other text items. 
	 * text2  - Optional. Additional text items that will be joined to the text1.
	 * @return  Returns  a text - joined text items.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		// Ranges are flattened first, so a range can supply several items.
		objParams = 
		Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		
		// At least a separator and one item are needed. With fewer, the result is an empty text.
		if(null == objParams || objParams.length < 2)	{
			return "";
		}
		
		String separator = objParams[0].toString();
		
		final int len = objParams.length;
		String result = objParams[1].toString();
		
		// The separator goes only between items. JOIN("-", "a", "b", "c") gives "a-b-c", and
		// JOIN("-", "a") gives "a".
		for (int i = 2; i < len; i++) {
			String strParam = objParams[i].toString();
			result += separator + strParam;			
		}			
		
		return new String(result);
	}
	
}
