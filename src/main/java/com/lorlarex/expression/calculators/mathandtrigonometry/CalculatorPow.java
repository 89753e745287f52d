/*
 * Power function: both arguments are converted to doubles, checked against a count of two, and
 * passed to Math.pow as base and exponent.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorPow extends CalculatorBase {
	
	public CalculatorPow(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		super.CheckForNotHavingRanges(objParams);
		double []parameters = Conversion.objectArrayToDoubleArray(objParams,decimalSymbol,digitGroupingSymbol);
		super.CheckParams(parameters,2);
		// Math.pow rules apply: any base to the power 0 gives 1.0, and a negative base with a
		// non-integer exponent, such as (-8, 0.5), gives NaN.
		return Math.pow(parameters[0],parameters[1]);
	}

}
