package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.ErrorEval;

/**
 * Calculates the TIME() function.
 */
public final class CalculatorTime extends CalculatorBase
{
	/** Seconds in a day */
	private static final long DAY = 86400;

	public CalculatorTime(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * TIME(Hour, Minute, Second). The parameters are truncated to integers and may exceed their ranges; whole days are
	 * dropped (TIME(27,0,0) is 0.125).
	 * @param ob Parameters.
	 * @return The fraction of a day as Double, or #NUM! when the time is negative.
	 */
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 3);
		super.CheckForNotHavingRanges(ob);
		Conversion.checkToBeDouble(ob[0], "Hour", decimalSymbol, digitGroupingSymbol);
		Conversion.checkToBeDouble(ob[1], "Minute", decimalSymbol, digitGroupingSymbol);
		Conversion.checkToBeDouble(ob[2], "Second", decimalSymbol, digitGroupingSymbol);

		long seconds = (long) Conversion.objectToDouble(ob[0], decimalSymbol, digitGroupingSymbol) * 3600
				+ (long) Conversion.objectToDouble(ob[1], decimalSymbol, digitGroupingSymbol) * 60
				+ (long) Conversion.objectToDouble(ob[2], decimalSymbol, digitGroupingSymbol);
		if (seconds < 0)
		{
			return ErrorEval.NUM_ERROR;
		}
		return (seconds % DAY) / (double) DAY;
	}
}
