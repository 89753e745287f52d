package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;

/**
 * LOWER function. toLowerCase uses the default locale, so results depend on the JVM locale.
 */
public final class CalculatorLower extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorLower object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorLower(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	@Override
	public Object Calculate(Object[] objParams) {

		super.CheckParams(objParams, 1);
		super.CheckForNotHavingRanges(objParams);
		
		String result = objParams[0].toString().toLowerCase();
		return new String(result);
	}
}
