package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.calculators.CalculatorBase;

/**
 * Calculates the MINUTES() function.
 */
public final class CalculatorMinutes extends CalculatorBase
{
	public CalculatorMinutes(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * MINUTES(EndDate, StartDate): the number of whole minutes between the two dates and times, truncated toward zero.
	 * @param ob Parameters.
	 * @return The number of minutes as Long.
	 */
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 2);
		super.CheckForNotHavingRanges(ob);

		double end = CalculatorDays.toSerial(ob[0], "MINUTES", decimalSymbol, digitGroupingSymbol);
		double start = CalculatorDays.toSerial(ob[1], "MINUTES", decimalSymbol, digitGroupingSymbol);
		long milliseconds = Math.round((end - start) * 86400000.0);
		return milliseconds / 60000L;
	}
}
