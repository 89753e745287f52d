package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.ErrorEval;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Calculates the DATEDIF() function.
 */
public final class CalculatorDateDif extends CalculatorBase
{
	public CalculatorDateDif(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * DATEDIF(StartDate, EndDate, Unit): the time between two dates (times of day ignored) in the unit: Y whole years,
	 * M whole months, D days, MD days ignoring months and years, YM months ignoring years, YD days ignoring years.
	 * @param ob Parameters.
	 * @return The difference as Long, or #NUM! when the start is after the end.
	 */
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 3);
		super.CheckForNotHavingRanges(ob);

		LocalDate start = DateUtil.getLocalDateTime(CalculatorDays.toSerial(ob[0], "DATEDIF", decimalSymbol, digitGroupingSymbol)).toLocalDate();
		LocalDate end = DateUtil.getLocalDateTime(CalculatorDays.toSerial(ob[1], "DATEDIF", decimalSymbol, digitGroupingSymbol)).toLocalDate();
		String unit = String.valueOf(Conversion.trimIfTrimmingIsEnabled(Conversion.sanitizeFromVariableValue(ob[2]))).toUpperCase();
		if (start.isAfter(end))
		{
			return ErrorEval.NUM_ERROR;
		}

		Period period = Period.between(start, end);
		if ("Y".equals(unit))
		{
			return (long) period.getYears();
		}
		if ("M".equals(unit))
		{
			return period.toTotalMonths();
		}
		if ("D".equals(unit))
		{
			return ChronoUnit.DAYS.between(start, end);
		}
		if ("MD".equals(unit))
		{
			return (long) period.getDays();
		}
		if ("YM".equals(unit))
		{
			return (long) period.getMonths();
		}
		if ("YD".equals(unit))
		{
			return ChronoUnit.DAYS.between(start.plusYears(period.getYears()), end);
		}
		throw new IllegalArgumentException("Wrong value of parameter 'Unit', which should be Y, M, D, MD, YM or YD.");
	}
}
