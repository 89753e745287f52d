package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;

/** SKELETON: to be written. */
public final class CalculatorBin2Dec extends CalculatorBase
{
	public CalculatorBin2Dec(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	public Object Calculate(Object[] ob)
	{
		throw new UnsupportedOperationException("TODO");
	}
}
