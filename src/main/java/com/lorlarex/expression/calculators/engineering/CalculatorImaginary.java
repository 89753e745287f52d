package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.ErrorEval;

/**
 * Calculates the IMAGINARY() function: the imaginary coefficient of a complex number written as "x+yi" or "x+yj".
 */
public final class CalculatorImaginary extends CalculatorBase
{
	public CalculatorImaginary(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * IMAGINARY(Inumber).
	 * @param ob Parameters.
	 * @return The imaginary coefficient as Double, or #NUM! when the parameter is no complex number.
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
		return complex[1];
	}
}
