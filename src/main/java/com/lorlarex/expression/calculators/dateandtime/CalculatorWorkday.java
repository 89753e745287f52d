/*
 * Implements WORKDAY: it flattens and validates a start date, a whole-number day count and
 * optional holiday dates. It passes the start and each holiday through DateTime.getClearDate and
 * turns them into Excel serials, then lets CalculatorNetWorkdays.calculateWorkdays step over days
 * that are neither weekend days nor holidays. The landing date is wrapped as a DateTime. Any
 * exception during conversion or stepping makes it return -1 instead.
 */
package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Calculates the WORKDAY() Excel function.
 */
public final class CalculatorWorkday extends CalculatorBase
{

	/**
	 *
	 * @param decimalSymbol Decimal symbol
	 * @param digitGroupingSymbol Digit group symbol.
	 */
	public CalculatorWorkday(char decimalSymbol, String digitGroupingSymbol)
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
		// The checks below run on the array returned by the flattening call, so the counts and
		// positions they use refer to it and not to the raw arguments.
		ob = Conversion.objectArrayWithRangesToFlatObjectArray(ob);
		if (null == ob || ob.length < 2)
		{
			throw new IllegalArgumentException("Wrong parameter count, which should be be greater or equal to 2.");
		}
		
		if (null == ob[0] || false == Conversion.isDateTime(ob[0]))
		{
			throw new IllegalArgumentException("The WORKDAY function first parameter with value '" + ob[0] + "' does not look to be a valid date.");
		}
		
		if (null == ob[1]|| false == Conversion.isLong(ob[1], decimalSymbol, digitGroupingSymbol))
		{
			throw new IllegalArgumentException("The WORKDAY function second parameter with value '" + ob[1] + "' does not look to be a valid numeric value.");
		}
		
		for (int i = 2; i < ob.length; i++)
		{
			if (null == ob[i] || false == Conversion.isDateTime(ob[i]))
			{
				// Adding 1 gives the 1-based position shown in the message, so ob[2] is reported
				// as parameter number 3.
				throw new IllegalArgumentException("The WORKDAY function parameter number " + (i + 1) + " with value '" + ob[i] + "' does not look to be a valid date.");
			}
		}
		
		try
		{
			// Get the serial date value for Excel
			DateTime d0 = Conversion.objectToDateTime(ob[0]);
			Date jd0 = DateTime.getClearDate(DateUtil.getJavaDate(d0.getValue()));
			double start = DateUtil.getExcelDate(jd0);
			
			// A positive count steps forward and a negative one steps backward; zero skips the
			// stepping loop and returns the start date itself.
			int days = (int)Conversion.objectToLong(ob[1], decimalSymbol, digitGroupingSymbol);
			
			ArrayList<Double> arrHolidays = new ArrayList<Double>();
			for (int i = 2; i < ob.length; i++)
			{
				DateTime dHoliday = Conversion.objectToDateTime(ob[i]);
				Date jdHoliday = DateTime.getClearDate(DateUtil.getJavaDate(dHoliday.getValue()));
				double ddHoliday = DateUtil.getExcelDate(jdHoliday);
				arrHolidays.add(ddHoliday);
			}
			
			// With only two parameters, holidays stays null, and the stepping code's holiday check
			// treats null as meaning there are no holidays.
			Double[] holidays = null;
			if (arrHolidays.size() >= 1)
			{
				holidays = arrHolidays.toArray(new Double[1]);
			}

			// Example: a Friday start with days = 1 and no holidays steps to Saturday and Sunday
			// without counting them, then counts Monday and returns it.
			Date dRes = CalculatorNetWorkdays.calculateWorkdays(start, days, holidays);
			return new DateTime(DateUtil.getExcelDate(dRes));
		}
		catch (Exception e)
		{
			// Cannot convert to date. Abort and return -1.
			return (long)-1;
		}
	}
}
