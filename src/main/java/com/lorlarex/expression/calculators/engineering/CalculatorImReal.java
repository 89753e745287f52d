package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.ErrorEval;

/**
 * Calculates the IMREAL() function: the real coefficient of a complex number written as "x+yi" or "x+yj".
 */
public final class CalculatorImReal extends CalculatorBase
{
	public CalculatorImReal(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * IMREAL(Inumber).
	 * @param ob Parameters.
	 * @return The real coefficient as Double, or #NUM! when the parameter is no complex number.
	 */
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 1);
		super.CheckForNotHavingRanges(ob);

		double[] complex = NumberUtils.toComplex(ob[0], decimalSymbol);
		if (null == complex)
		{
			return ErrorEval.NUM_ERROR;
		}
		return complex[0];
	}
}
