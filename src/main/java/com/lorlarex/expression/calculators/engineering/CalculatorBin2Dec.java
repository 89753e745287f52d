package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;

/**
 * Calculates the BIN2DEC() function: converts a binary number to decimal.
 */
public final class CalculatorBin2Dec extends CalculatorBase
{
	static final int BINARY_BASE = 2;
	static final int MAX_NUMBER_OF_PLACES = 10;

	public CalculatorBin2Dec(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * BIN2DEC(Number). Number has at most 10 binary digits, the tenth being the sign (two's complement).
	 * @param ob Parameters.
	 * @return The decimal value as Long, or 0 if the parameter is null.
	 */
	@Override
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 1);
		super.CheckForNotHavingRanges(ob);

		if (null != ob[0] && null != ob[0].toString())
		{
			Double result = NumberUtils.convertToDecimal(ob[0].toString(), BINARY_BASE, MAX_NUMBER_OF_PLACES);
			return result.longValue();
		}
		return 0L;
	}
}
