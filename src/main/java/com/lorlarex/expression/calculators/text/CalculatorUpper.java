package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;

/**
 * UPPER function. toUpperCase uses the default locale, so results depend on the JVM locale.
 */
public final class CalculatorUpper extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorUpper object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorUpper(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	@Override
	public Object Calculate(Object[] objParams) {

		super.CheckParams(objParams, 1);
		super.CheckForNotHavingRanges(objParams);
		
		String result = objParams[0].toString().toUpperCase();
		return new String(result);
	}

	
}
