package com.lorlarex.expression.calculators.financial;

import com.lorlarex.expression.calculators.CalculatorBase;

/** SKELETON: to be written. */
public final class CalculatorMirr extends CalculatorBase
{
	public CalculatorMirr(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	public Object Calculate(Object[] ob)
	{
		throw new UnsupportedOperationException("TODO");
	}
}
