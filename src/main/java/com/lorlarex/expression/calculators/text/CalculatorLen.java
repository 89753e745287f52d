package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.VariableValue;
import com.lorlarex.expression.calculators.CalculatorBase;

/**
 * LEN function: the number of chars in the text form of the argument.
 */
public final class CalculatorLen extends CalculatorBase {
	
	
	/** 
	 * Creates a CalculatorLen object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorLen(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}
	
	/**
	 * Returns the number of characters in a text string. 
	 * LEN(text) 
	 * 
	 * Parameters 
	 * ======================
	 * text - the text whose length you want to find. Spaces count as characters. 
	 * @return  Returns  the number of characters.
	 */
	@Override
	public Object Calculate(Object[] objParams) {

		// Exactly one argument is expected, and it must not be a range.
		super.CheckParams(objParams, 1);
		super.CheckForNotHavingRanges(objParams);
		
		if(null == objParams[0]) return new Long(0L);
		
		// A VariableValue is unwrapped, so its value is measured rather than the wrapper itself. A
		// null value counts as length 0.
		if(objParams[0] instanceof VariableValue)	{
			return 
			(null == ((VariableValue)(objParams[0])).getValue())? 
					new Long(0L) :
					new Long(((VariableValue)(objParams[0])).getValue().toString().length());
		}
		else	{
			return 
			(null == objParams[0])? 
					new Long(0L) :
					new Long(objParams[0].toString().length());
		}
	}
}
