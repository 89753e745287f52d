package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * VALUE function: converts text to a double using this calculator's decimal and grouping symbols.
 */
public final class CalculatorValue extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorValue object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorValue(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}
	
	/**
	 * Converts a text string that represents a number to a number. 
	 * VALUE(text) 
	 * 
	 * Parameters 
	 * ======================
	 * text - Optional. The text you want to convert; if omitted, 0 is returned.
	 * @return  Returns  a double value represented by the text string
	 */
	@Override
	public Object Calculate(Object[] objParams) {

		// Zero or one argument is allowed, and it must not be a range.
		super.CheckParamsForMaximumNumberOfParams(objParams, 1);
		super.CheckForNotHavingRanges(objParams);
		
		// With no argument the result is 0.0, as the VALUE documentation says.
		if(0 == objParams.length)	{
			return 0.0;
		}
		
		return 
			Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
	}

}
