package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;

/** SKELETON: to be written. */
public final class CalculatorImReal extends CalculatorBase
{
	public CalculatorImReal(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	public Object Calculate(Object[] ob)
	{
		throw new UnsupportedOperationException("TODO");
	}
}
