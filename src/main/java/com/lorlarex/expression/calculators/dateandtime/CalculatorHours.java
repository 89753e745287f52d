package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.calculators.CalculatorBase;

/**
 * Calculates the HOURS() function.
 */
public final class CalculatorHours extends CalculatorBase
{
	public CalculatorHours(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * HOURS(EndDate, StartDate): the number of whole hours between the two dates and times, truncated toward zero.
	 * @param ob Parameters.
	 * @return The number of hours as Long.
	 */
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 2);
		super.CheckForNotHavingRanges(ob);

		double end = CalculatorDays.toSerial(ob[0], "HOURS", decimalSymbol, digitGroupingSymbol);
		double start = CalculatorDays.toSerial(ob[1], "HOURS", decimalSymbol, digitGroupingSymbol);
		long milliseconds = Math.round((end - start) * 86400000.0);
		return milliseconds / 3600000L;
	}
}
