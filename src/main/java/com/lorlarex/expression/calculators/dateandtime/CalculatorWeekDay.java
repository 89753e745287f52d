/*
 * Implements WEEKDAY: it validates a date and an optional integer return type from 0 to 17, reads
 * the Calendar day of week (Sunday 1 to Saturday 7) and renumbers it by return type; a failed
 * conversion yields -1.
 */
package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

import java.util.Calendar;

/**
 * WEEKDAY function calculator.
 */
public final class CalculatorWeekDay extends CalculatorBase
{

	public CalculatorWeekDay(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	public Object Calculate(Object[] ob)
	{
		super.CheckForNotHavingRanges(ob);
		
		if (ob == null)
		{
			 throw new IllegalArgumentException("parameters");
		}
		
		if (ob.length != 1 && ob.length != 2)
		{
			 throw new IllegalArgumentException("Wrong parameter count, which should be be equal to 1 or 2.");
		}
		
		if (ob.length == 2 && false == Conversion.isLong(ob[1], decimalSymbol, digitGroupingSymbol))
		{
			throw new IllegalArgumentException("Wrong parameter type. It should be integer value.");
		}
		
		// Types outside 0..17 throw, while in-range types with no branch below (such as 0, 4 or
		// 10) reach the -1 return instead.
		if (ob.length == 2 && (Conversion.objectToLong(ob[1], decimalSymbol, digitGroupingSymbol) < 0 || Conversion.objectToLong(ob[1], decimalSymbol, digitGroupingSymbol) > 17))
		{
			throw new IllegalArgumentException("Wrong parameter value.");
		}
		
		DateTime date = Conversion.objectToDateTime(ob[0]);

		// The parameter could not be converter to date value. So return -1.
		if (null == date)
		{
			return (long)-1;
		}
		
		long weekday = date.get(Calendar.DAY_OF_WEEK);
		
		long returnOption = (long)1;
		if (ob.length == 2)
		{
			returnOption = Conversion.objectToLong(ob[1], decimalSymbol, digitGroupingSymbol);
			// Type 2 numbers Monday 1 through Sunday 7, which is the same as type 11, so it reuses
			// that branch.
			if (returnOption == (long)2)
			{
				returnOption = (long)11;
			}
		}

		long result;
		if (returnOption == (long)1)
		{
			result = weekday;
		}
		// Weekdays starting with Monday.
		else if (returnOption == (long)3)
		{
			// Monday gives 0 and Sunday 6; for example, Monday is weekday 2, and (2 + 5) % 7 = 0.
			result = (weekday + 6 - 1) % 7;
		}
		/* Numbered so that week starts next day for 11 to 17*/
		else if (returnOption >= (long)11 && returnOption <= (long)17)
		{
			long first = (long)10;
			// The week starts on Calendar day (returnOption - 9), so type 12 starts on Tuesday:
			// Tuesday is 3, and (3 + 6 - 2) % 7 + 1 = 1. Type 17 starts on Sunday.
			result = (weekday + 6 - (returnOption - first)) % 7 + 1;
		}
		else
		{
			return -1;
		}

		return result;
	}
}
