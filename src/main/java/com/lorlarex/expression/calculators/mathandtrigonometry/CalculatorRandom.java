/*
 * Random number function that expects no arguments; unlike its siblings it skips the range check
 * and goes straight to conversion and a count check of zero.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorRandom extends CalculatorBase {
	
	public CalculatorRandom(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		double []parameters = Conversion.objectArrayToDoubleArray(objParams,decimalSymbol,digitGroupingSymbol);
		super.CheckParams(parameters,0);
		// Each call yields a fresh value in [0.0, 1.0).
		return Math.random();
	}

}
