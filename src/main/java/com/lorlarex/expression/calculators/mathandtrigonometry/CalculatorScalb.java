/*
 * Binary scaling function: both arguments are converted to doubles, checked against a count of
 * two, and the first is multiplied by a power of two given by the second.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorScalb extends CalculatorBase {
	
	public CalculatorScalb(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		super.CheckForNotHavingRanges(objParams);
		double []parameters = Conversion.objectArrayToDoubleArray(objParams,decimalSymbol,digitGroupingSymbol);
		super.CheckParams(parameters,2);
		// The exponent is rounded to the nearest integer first, so (3, 2.6) computes 3 * 2^3 =
		// 24.0.
		return Math.scalb(parameters[0],(int) Math.round(parameters[1]));
	}

}
