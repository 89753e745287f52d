package com.lorlarex.expression.calculators.financial;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 *
 * Returns the future value of an investment based on periodic, constant payments and a constant interest rate
 *
 */
public final class CalculatorFv extends CalculatorBase {

	public  CalculatorFv(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * Fv(Rate, Nper, Pmt, [Pv], [Type]) calculates the future value of an
	 * investment based on periodic, constant payments and a constant interest rate.
	 * Parameter types should be convertible to Double (Rate, Pmt, Pv) and
	 * Long (Nper, Type). Rate is the interest rate per period, Nper is the number
	 * of total periods, Pmt is the payment amount per period, Pv is the present
	 * value (optional, default value is 0), Type denotes when payments are due
	 * (optional, default value is 0). If type is 0 (by the end of period) or 1 (by
	 * the beginning of period).
	 */

	@Override
	public Object Calculate(Object[] objParams) {
		// Ranges are rejected before the count check. Each argument is validated before conversion
		// so that errors name the parameter.
		super.CheckForNotHavingRanges(objParams);
		if (objParams.length < 3 || objParams.length > 5)
			throw new IllegalArgumentException("Wrong parameter count, which should be not less than 3 and no more than 5.");
		Conversion.checkToBeDouble(objParams[0], "Rate", decimalSymbol, digitGroupingSymbol);
		double Rate = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
		Conversion.checkToBeLong(objParams[1], "Nper", decimalSymbol, digitGroupingSymbol);
		// Nper arrives as a long and is narrowed to int, so values outside the int range wrap.
		int Nper = Long.valueOf(Conversion.objectToLong(objParams[1], decimalSymbol, digitGroupingSymbol)).intValue();
		Conversion.checkToBeDouble(objParams[2], "Pmt", decimalSymbol, digitGroupingSymbol);
		double Pmt = Conversion.objectToDouble(objParams[2], decimalSymbol, digitGroupingSymbol);
		// Pv defaults to 0 when omitted.
		double Pv = 0.0;
		if (objParams.length > 3) {
			Conversion.checkToBeDouble(objParams[3], "Pv", decimalSymbol, digitGroupingSymbol);
			Pv = Conversion.objectToDouble(objParams[3], decimalSymbol, digitGroupingSymbol);
		}
		// Type defaults to 0, payment at period end. A given Type is only checked to be whole and
		// is then passed on as is.
		int Type = 0;
		if (objParams.length > 4) {
			Conversion.checkToBeLong(objParams[4], "Type", decimalSymbol, digitGroupingSymbol);
			Type = Long.valueOf(Conversion.objectToLong(objParams[4], decimalSymbol, digitGroupingSymbol)).intValue();
		}
		return FinanceFunctions.fv(Rate, Nper, Pmt, Pv, Type);
	}
}
