package com.lorlarex.expression.calculators.financial;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 *
 * Returns the net present value of an investment based on a discount rate and
 * successive periodic payments.
 *
 */
public final class CalculatorNpv extends CalculatorBase {

	public CalculatorNpv(char decimalSymbol, String digitGroupingSymbol) {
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

	protected void checkToBeLong(Object param, String paramName) {
		if (null == param) throw new IllegalArgumentException("Parameter '" + paramName + "' has null value.");
		if (Conversion.isLong(param, decimalSymbol, digitGroupingSymbol)) return;
		throw new IllegalArgumentException("Wrong type of parameter '" + paramName + "', which should be Long.");
	}

	/**
	 * Npv(Rate, Value1, [Value2], ...) calculates the net present value of an
	 * investment, using the discount rate Rate, and future payments (negative
	 * values) and income (positive values) defined by values Value1, [Value2], .... A
	 * future payment or income occurs at the end of period 1, 2, ...
	 */
	@Override
	public Object Calculate(Object[] objParams) {
		super.CheckForNotHavingRanges(objParams);
		// Only Rate is required. With one argument, an empty value array reaches npv.
		if (objParams.length < 1) throw new IllegalArgumentException(
			"Wrong parameter count, which should be not less than 1.");
		checkToBeDouble(objParams[0], "Rate");
		double Rate = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
		// Values[i] holds argument i+1, so value names count from 1 after Rate, matching Value1.
		int count = objParams.length - 1;
		double[] Values = new double[count];
		for (int i = 0; i < count; i++) {
			checkToBeDouble(objParams[i + 1], "Value" + (i + 1));
			Values[i] = Conversion.objectToDouble(objParams[i + 1], decimalSymbol, digitGroupingSymbol);
		}
		return FinanceFunctions.npv(Rate, Values);
	}

}
