package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * Calculates the DAYS() function.
 */
public final class CalculatorDays extends CalculatorBase
{
	public CalculatorDays(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * DAYS(EndDate, StartDate): the number of days between the two dates, times of day ignored.
	 * @param ob Parameters.
	 * @return The number of days as Long.
	 */
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 2);
		super.CheckForNotHavingRanges(ob);

		double end = toSerial(ob[0], "DAYS", decimalSymbol, digitGroupingSymbol);
		double start = toSerial(ob[1], "DAYS", decimalSymbol, digitGroupingSymbol);
		return (long) (Math.floor(end) - Math.floor(start));
	}

	/**
	 * Reads a parameter of the functions taking two dates: a date or a serial date number.
	 * @param value The parameter.
	 * @param function The function's name, for the error message.
	 * @param decimalSymbol Decimal symbol.
	 * @param digitGroupingSymbol Digit group symbol.
	 * @return The Excel serial date.
	 * @throws IllegalArgumentException when the parameter is no date.
	 */
	static double toSerial(Object value, String function, char decimalSymbol, String digitGroupingSymbol)
	{
		if (Conversion.isDateTime(value))
		{
			return Conversion.objectToDateTime(value).getValue();
		}
		if (Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
		{
			return Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
		}
		throw new IllegalArgumentException("The " + function + " function parameter with the value '" + value + "' does not look to be a valid date.");
	}
}
