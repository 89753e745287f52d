/*
 * Two-argument function that converts both arguments to doubles, checks for a count of two, and
 * steps the first toward the second.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorNextAfter extends CalculatorBase {
	
	public CalculatorNextAfter(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		super.CheckForNotHavingRanges(objParams);
		double []parameters = Conversion.objectArrayToDoubleArray(objParams,decimalSymbol,digitGroupingSymbol);
		super.CheckParams(parameters,2);
		// Returns the double next to the first argument in the direction of the second, e.g. (1.0,
		// 2.0) gives 1.0 plus one ulp; equal arguments return the second.
		return Math.nextAfter(parameters[0],parameters[1]);
	}

}
