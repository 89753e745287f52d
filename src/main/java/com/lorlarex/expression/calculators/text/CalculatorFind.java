package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * FIND function: returns a 1-based position, or 0 when the text is not found.
 */
public final class CalculatorFind extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorFind object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorFind(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 *  Finds one text value (name, text) within another text value and returns the number of the 
	 * first character of the text within you're searching for. 
	 * FIND(find_text, within_text, [start_num]) 
	 * 
	 * Parameters 
	 * ======================
	 * find_text - the text you want to find  
	 * within_text  - the text in which you want to search for find_text.
	 * start_num  -  Optional. Specifies the character at which to start the search. 
	 * @return  Returns  the position at which the find_text occurs within_text, counting from start_num.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		super.CheckForNotHavingRanges(objParams);
		
		if(null == objParams ||
				 2 != objParams.length && 3 != objParams.length)		{
			return -1;
		}
		
		String find_text = objParams[0].toString();
		String within_text = objParams[1].toString();
		
		int start_num = 1;
		if(3 == objParams.length)	{
			// start_num is 1-based. A value of 1 searches from index 0.
			start_num = ((Long)Conversion.objectToLong(objParams[2], decimalSymbol, digitGroupingSymbol)).intValue();
		}
		
		int zeroBasedResult = -1;
		
		if(Features.FIND_FUNCTION_FIX)	{
			// indexOf returns -1 when there is no match, so the +1 below turns "not found" into 0.
			// For example, FIND("b", "abc") gives index 1 and returns 2. A negative start index is
			// treated as 0 by indexOf.
			zeroBasedResult = within_text.indexOf(find_text, start_num - 1);
		}
		else	{
			zeroBasedResult = find_text.indexOf(within_text, start_num - 1);
		}
		
		return new Long(zeroBasedResult + 1);
	}
	
}
