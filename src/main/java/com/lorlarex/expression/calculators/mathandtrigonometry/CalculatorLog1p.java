/*
 * Logarithm-of-one-plus function: the arguments are converted to doubles, checked against a count
 * of one, and passed to Math.log1p.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorLog1p extends CalculatorBase {
	
	public CalculatorLog1p(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		super.CheckForNotHavingRanges(objParams);
		double []parameters = Conversion.objectArrayToDoubleArray(objParams,decimalSymbol,digitGroupingSymbol);
		super.CheckParams(parameters,1);
		// Computes ln(1 + x) without forming 1 + x first, so a tiny x such as 1e-20 keeps its
		// precision; -1 gives negative infinity.
		return Math.log1p(parameters[0]);
	}

}
