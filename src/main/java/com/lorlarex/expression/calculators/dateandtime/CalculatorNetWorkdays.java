package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.util.LocaleUtil;

/**
 * Calculates the NETWORKDAYS() function.
 */
public final class CalculatorNetWorkdays extends CalculatorBase
{
	/**
	 *
	 * @param decimalSymbol Decimal symbol
	 * @param digitGroupingSymbol Digit group symbol.
	 */
	public CalculatorNetWorkdays(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/** Calculates function value. Throws if parameters are incorrect.
	 *
	 * @param ob Parameters.
	 * @return Function value.
	 */
	public Object Calculate(Object[] ob)
	{
		// Ranges are flattened first, so a holiday range counts as separate arguments and the
		// count check applies to the flattened list.
		ob = Conversion.objectArrayWithRangesToFlatObjectArray(ob);
		if (null == ob || ob.length < 2)
		{
			throw new IllegalArgumentException("Wrong parameter count, which should be be greater or equal to 2.");
		}
		
		for (Object d : ob)
		{
			// Every argument, holidays included, must look like a date. A null argument throws
			// instead of being skipped.
			if (null == d || false == Conversion.isDateTime(d))
			{
				throw new IllegalArgumentException("The NETWORKDAYS function parameter with the value '" + d + "' does not look to be a valid date.");
			}
		}
		
		// Any failure while converting or counting gives -1 instead of an exception.
		try
		{
			// Get the serial date value for Excel for first and second parameter dates.
			DateTime d0 = Conversion.objectToDateTime(ob[0]);
			// Each date is turned into a Java date and back, so it is counted only after it has
			// passed through getClearDate.
			Date jd0 = DateTime.getClearDate(DateUtil.getJavaDate(d0.getValue()));
			double dd0 = DateUtil.getExcelDate(jd0);
			
			DateTime d1 = Conversion.objectToDateTime(ob[1]);
			Date jd1 = DateTime.getClearDate(DateUtil.getJavaDate(d1.getValue()));
			double dd1 = DateUtil.getExcelDate(jd1);
			
			// Also do the same for dates that specified as non work dates (Holidays)
			ArrayList<Double> arrHolidays = new ArrayList<Double>();
			for (int i = 2; i < ob.length; i++)
			{
				DateTime dHoliday = Conversion.objectToDateTime(ob[i]);
				Date jdHoliday = DateTime.getClearDate(DateUtil.getJavaDate(dHoliday.getValue()));
				double ddHoliday = DateUtil.getExcelDate(jdHoliday);
				arrHolidays.add(ddHoliday);
			}
			
			Double[] holidays = null;
			// With no holidays the array stays null. calculateWorkdays treats null and empty the
			// same way.
			if (arrHolidays.size() >= 1)
			{
				holidays = arrHolidays.toArray(new Double[1]);
			}
			
			int res = this.calculateWorkdays(dd0, dd1, holidays);
			// Boxed as long, the same type the other calculators return for -1.
			return (long)res;
		}
		catch (Exception e)
		{
			// Cannot get date value, hence return -1.
			return (long)-1;
		}
	}

	/**
	 * Calculates the workdays between two dates.
	 * @param beginDate The start date.
	 * @param endDate The end date.
	 * @param holidays Holidays; those falling on weekends are not counted.
	 * @return Work days count.
	 */
	public int calculateWorkdays(Double beginDate, Double endDate, Double[] holidays)
	{
		// When begin is after end, the weekend counts come back negative. Subtracting them keeps
		// the sign of the inclusive span. For example, Friday to the next Monday gives 4 - 1 - 1 =
		// 2, and the reverse order gives -4 + 1 + 1 = -2.
		int saturdaysPast = pastDaysOfWeek(beginDate, endDate, Calendar.SATURDAY);
		int sundaysPast = pastDaysOfWeek(beginDate, endDate, Calendar.SUNDAY);
		int nonWeekendHolidays = 0;
		if (holidays != null && holidays.length >= 1)
		{
			nonWeekendHolidays = calculateNonWeekendHolidays(beginDate, endDate, holidays);
		}
		// Inclusive day count, negative when the end is before the start.
		return (int) (endDate - beginDate + (beginDate <= endDate ? 1 : -1)) - saturdaysPast - sundaysPast - nonWeekendHolidays;
	}
	
	/**
	 * Calculates the date lying the given number of workdays away from the start date, given as a serial Excel date value.
	 * @param startDate The start date.
	 * @param noOfWorkdays The number of workdays to go forward or backward;
	 * @param holidays Holidays that are skipped in addition to weekends.
	 * @return The date.
	 */
	public static Date calculateWorkdays(Double startDate, int noOfWorkdays, Double[] holidays)
	{
		// The date from which we should go forward or backward 'noOfWorkdays'
		Date startJavaDate = DateUtil.getJavaDate(startDate);
		
		// With zero workdays the loop never runs, and the start date is returned unchanged even if
		// it is a weekend or holiday.
		int direction = noOfWorkdays < 0 ? -1 : 1;
		
		Calendar endDate = LocaleUtil.getLocaleCalendar();
	    endDate.setTime(startJavaDate);
	    // The serial value is advanced together with the calendar (see the += below) so holiday
	    // lookups use serial numbers. Both must always move in step.
	    double excelEndDate = DateUtil.getExcelDate(endDate.getTime());
	    while (noOfWorkdays != 0)
	    {
	    	// Adjust the date according to the direction (back vs forward), until we have made
	    	// the specified number of workdays
	        endDate.add(Calendar.DAY_OF_YEAR, direction);
	        excelEndDate += direction;
	        
	        // If the not saturday or sunday, and not a holiday, then adjust the work-days variable
	        if ((false == (endDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)) 
	        		&& (false == (endDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) 
	                    && (false == isHoliday(excelEndDate, holidays)))   
	        {
	            // Subtracting the direction moves the count toward zero for either sign, so the
	            // loop stops on a workday.
	            noOfWorkdays -= direction;
	        }
	    }			
		
		return endDate.getTime();
	}
	
	/**
	 * Calculates the number of times a given week day fell between two dates.
	 * @param begin Start date.
	 * @param end End date.
	 * @param dayOfWeek Day of the week.
	 * @return Number of the week days that fell between the specified dates.
	 */
	protected static int pastDaysOfWeek(double begin, double end, int dayOfWeek)
	{
		int pastDaysOfWeek = 0;
		
		// Both ends are floored and ordered so the scan is inclusive in either order. It builds
		// one calendar per day, so the cost grows with the span.
		int counter = (int)Math.floor(begin<end ? begin : end);
		int pastDay = (int)Math.floor(end>begin ? end : begin);
		while(counter <= pastDay)
		{
			Calendar today = LocaleUtil.getLocaleCalendar();
			today.setTime(org.apache.poi.ss.usermodel.DateUtil.getJavaDate(counter));
			if (today.get(Calendar.DAY_OF_WEEK) == dayOfWeek) pastDaysOfWeek++;
			counter++;
		}
		
		// Negative when begin is after end, matching the sign used by calculateWorkdays.
		return begin<=end ? pastDaysOfWeek : -pastDaysOfWeek;
	}
	
	/**
	 * Counts the holidays between the given dates that do not fall on a weekend.
	 * @param start The start date.
	 * @param end The end date.
	 * @param holidays Array of holidays.
	 * @return The number of non-weekend holidays.
	 */
	protected static int calculateNonWeekendHolidays(Double start, Double end, Double[] holidays)
	{
		int nonWeekendHolidays = 0;
		// We need the date where we should start from the smaller date, because order do not matter.
		double firstDate = start < end ? start : end;
		double lastDate = end > start ? end : start;
	
		// Each entry is checked on its own, so a holiday listed twice is counted twice.
		for(double holiday : holidays)
		{
			// Check if the holiday falls under those dates and if it does
			// then it is not fallen into a weekend day, than increment the result.
			if (isInARange(firstDate, lastDate, holiday) && (false == isWeekend(holiday)))
			{
				nonWeekendHolidays++;
			}
		}
		
		// If the start is after the end, return negative result.
		return start <= end ? nonWeekendHolidays : -nonWeekendHolidays;
	}
	
	/**
	 * Checks if the given date fell into a weekend.
	 * @param date The date to check.
	 * @return True if the given date fell into a weekend day.
	 */
	protected static boolean isWeekend(Double date)
	{
		Calendar calendar = LocaleUtil.getLocaleCalendar();
		calendar.setTime(DateUtil.getJavaDate(date));
		// Weekends are always Saturday and Sunday, judged in the locale calendar.
		return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}
	
	/**
	 * Checks if the specified date is a holiday.
	 * @param date The date to check.
	 * @param holidays Array of holidays..
	 * @return Result. True if a holiday.
	 */
	protected static boolean isHoliday(Double date, Double[] holidays)
	{
		boolean result = false;
		if (null != holidays && holidays.length >= 1)
		{
			// Check with the rounded values.
			for(double holiday : holidays)
			{
				// Rounded to the nearest whole day, so 45000.6 matches a holiday at 45001, not
				// 45000.
				if (Math.round(holiday) == Math.round(date))
				{
					return true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Check if the given date fell during nor a weekend neither a holiday.
	 * @param date Date to check.
	 * @param holidays Passed holidays that might occurs during non-weekend days.
	 * @return Non-working days count for that date, which could be 0 or 1.
	 */
	protected static int isNonWorkday(Double date, Double[] holidays)
	{
		return isWeekend(date) || isHoliday(date, holidays) ? 1 : 0;
	}
	
	/**
	 * Checks whether the given date fallen in range.
	 * @param start The start date.
	 * @param end The end date.
	 * @param date The date to be checked.
	 * @return Result of calculation.
	 */
	protected static boolean isInARange(Double start, Double end, Double date)
	{
		// Inclusive at both ends, comparing raw values without rounding.
		return date >= start && date <= end;
	}
}
