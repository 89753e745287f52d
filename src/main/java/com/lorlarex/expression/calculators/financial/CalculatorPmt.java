package com.lorlarex.expression.calculators.financial;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 *
 * Returns the periodic payment for an investment based on constant payments and
 * a constant interest rate.
 *
 */
public final class CalculatorPmt extends CalculatorBase {

	public CalculatorPmt(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * Accepts a long or a double. A null fails with the parameter name before any conversion is
	 * tried.
	 */
	protected void checkToBeDouble(Object param, String paramName) {
		if (null == param) throw new IllegalArgumentException("Parameter '" + paramName + "' has null value.");
		if (Conversion.isDoubleOrLong(param, decimalSymbol, digitGroupingSymbol)) return;
		throw new IllegalArgumentException("Wrong type of parameter '" + paramName + "', which should be Double.");
	}

	/**
	 * Accepts whole numbers only. It is used for Nper and Type.
	 */
	protected void checkToBeLong(Object param, String paramName) {
		if (null == param) throw new IllegalArgumentException("Parameter '" + paramName + "' has null value.");
		if (Conversion.isLong(param, decimalSymbol, digitGroupingSymbol)) return;
		throw new IllegalArgumentException("Wrong type of parameter '" + paramName + "', which should be Long.");
	}

	/**
	 * Pmt(Rate, Nper, Pv, [Fv], [Type]) calculates the payment amount per period of
	 * a loan. Parameter types should be convertible to Double (Rate, Pv, Fv) or
	 * Long (Nper, Type). Rate is the interest rate per period, Nper is the number
	 * of total periods, Pv is the present value, Fv is the future value (optional,
	 * default value is 0), Type denotes when payments are due (optional, default
	 * value is 0). If type is 0 (by the end of period) or 1 (by the beginning of
	 * period).
	 */
	@Override
	public Object Calculate(Object[] objParams) {
		// Ranges are rejected before the count check, and each argument is validated before it is
		// converted.
		super.CheckForNotHavingRanges(objParams);
		if (objParams.length < 3 || objParams.length > 5)
			throw new IllegalArgumentException("Wrong parameter count, which should be not less than 3 and no more than 5.");
		checkToBeDouble(objParams[0], "Rate");
		double Rate = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
		checkToBeLong(objParams[1], "Nper");
		// Nper is narrowed from long to int, so values outside the int range wrap.
		int Nper = Long.valueOf(Conversion.objectToLong(objParams[1], decimalSymbol, digitGroupingSymbol)).intValue();
		checkToBeDouble(objParams[2], "Pv");
		double Pv = Conversion.objectToDouble(objParams[2], decimalSymbol, digitGroupingSymbol);
		// Fv defaults to 0 when omitted.
		double Fv = 0.0;
		if (objParams.length > 3) {
			checkToBeDouble(objParams[3], "Fv");
			Fv = Conversion.objectToDouble(objParams[3], decimalSymbol, digitGroupingSymbol);
		}
		// Type defaults to 0, payment at period end. A given Type is only checked to be whole and
		// is passed on as is.
		int Type = 0;
		if (objParams.length > 4) {
			checkToBeLong(objParams[4], "Type");
			Type = Long.valueOf(Conversion.objectToLong(objParams[4], decimalSymbol, digitGroupingSymbol)).intValue();
		}
		return FinanceFunctions.pmt(Rate, Nper, Pv, Fv, Type);
	}

}
