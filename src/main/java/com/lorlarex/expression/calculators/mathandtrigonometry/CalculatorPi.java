/*
 * Pi constant function: its arguments are ignored and never checked, so a call with any number of
 * arguments returns Math.PI.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;

public final class CalculatorPi extends CalculatorBase {
	
	
	public CalculatorPi(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}
	public Object Calculate(Object[] objParams){
		return Math.PI;
	}

}
