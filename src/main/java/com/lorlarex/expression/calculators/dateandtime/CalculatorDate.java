package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.ErrorEval;

import java.util.Calendar;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.util.LocaleUtil;

/**
 * Calculates the DATE() function.
 */
public final class CalculatorDate extends CalculatorBase
{
	public CalculatorDate(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * DATE(Year, Month, Day). The parameters are truncated to integers; years 0 to 1899 are counted from 1900; months
	 * and days out of their ranges move the date (DATE(2008,14,2) is 2009-02-02).
	 * @param ob Parameters.
	 * @return The DateTime, or #NUM! when the year is below 0 or above 9999 or the date before 1900.
	 */
	public Object Calculate(Object[] ob)
	{
		super.CheckParams(ob, 3);
		super.CheckForNotHavingRanges(ob);
		Conversion.checkToBeDouble(ob[0], "Year", decimalSymbol, digitGroupingSymbol);
		Conversion.checkToBeDouble(ob[1], "Month", decimalSymbol, digitGroupingSymbol);
		Conversion.checkToBeDouble(ob[2], "Day", decimalSymbol, digitGroupingSymbol);

		long year = (long) Conversion.objectToDouble(ob[0], decimalSymbol, digitGroupingSymbol);
		long month = (long) Conversion.objectToDouble(ob[1], decimalSymbol, digitGroupingSymbol);
		long day = (long) Conversion.objectToDouble(ob[2], decimalSymbol, digitGroupingSymbol);
		if (year < 0 || year >= 10000)
		{
			return ErrorEval.NUM_ERROR;
		}
		if (year < 1900)
		{
			year += 1900;
		}

		// A lenient calendar carries months and days over.
		Calendar calendar = LocaleUtil.getLocaleCalendar();
		calendar.clear();
		calendar.set((int) year, (int) month - 1, (int) day);
		double serial = DateUtil.getExcelDate(calendar.getTime());
		// Dates before 1900 have no serial number (-1).
		return serial < 0 ? ErrorEval.NUM_ERROR : new DateTime(serial);
	}
}
