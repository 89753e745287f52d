package com.lorlarex.expression.calculators.dateandtime;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.calculators.CalculatorBase;

import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Calculates the NOW() function.
 */
public final class CalculatorNow extends CalculatorBase
{
	/**
	 *
	 * @param decimalSymbol Decimal symbol
	 * @param digitGroupingSymbol Digit group symbol.
	 */
	public CalculatorNow(char decimalSymbol, String digitGroupingSymbol)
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
		// NOW takes no parameters.
		super.CheckParams(ob, 0);
		
		Date current = new Date(System.currentTimeMillis());
		// The current time of day is kept, so the serial value has a fractional part, unlike
		// TODAY.
		double res = DateUtil.getExcelDate(current);
		
		return new DateTime(res);
	}
}
