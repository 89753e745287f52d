/*
 * Reports whether two numbers are equal, returning Long 1 or 0, with the second number taken as 0
 * when omitted.
 */
package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * Delta
 *  Determines if two values are equal
 */
public final class CalculatorDelta extends CalculatorBase {

	public CalculatorDelta(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * Delta(Number1, Number2) = 1 if Number1 == Number2, otherwise 0. If number2 is
	 * missed, it is considered as 0.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
		super.CheckForNotHavingRanges(objParams);
		if (objParams.length < 1 || objParams.length > 2)
			throw new IllegalArgumentException("Wrong parameter count, which should be not less than 1 and no more than 2.");
        Conversion.checkToBeDouble(objParams[0], "Number1", decimalSymbol, digitGroupingSymbol);
		Double number1 = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
		Double number2 = 0.0;
		if (objParams.length > 1) {
			Conversion.checkToBeDouble(objParams[1], "Number2", decimalSymbol, digitGroupingSymbol);
			number2 = Conversion.objectToDouble(objParams[1], decimalSymbol, digitGroupingSymbol);
		}
		// Double.compareTo is used, so 0.0 and -0.0 count as different (result 0) while NaN counts
		// as equal to NaN. No tolerance is applied, so 0.1+0.2 against 0.3 also gives 0.
		int result = number1.compareTo(number2);
		return result == 0 ? 1L : 0L;
	}
}
