/*
 * Estimates the internal rate of return of a series of cash flows with Newton's method, starting
 * from a guess of 0.1 and giving up with NaN after 20 steps.
 */
package com.lorlarex.expression.calculators.financial;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 *
 * IRR
 *
 */
public final class CalculatorIrr extends CalculatorBase {

	public CalculatorIrr(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	protected void checkToBeDouble(Object param, String paramName) {
		if (null == param) throw new IllegalArgumentException("Parameter '" + paramName + "' has null value.");
		if (Conversion.isDoubleOrLong(param, decimalSymbol, digitGroupingSymbol)) return;
		throw new IllegalArgumentException("Wrong type of parameter '" + paramName + "', which should be Double.");
	}

	/**
	 * IRR(Value1, [Value2, ...]). The Value1, Value2 parameters are float (double)
	 * or ranges.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
		// Ranges are expanded into single values in order, and each value's position becomes its
		// period index k.
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		double[] Values = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
		double Guess = 0.1;
		return irr(Values, Guess);
	}

	public static double irr(double[] values, double guess) {
		int maxIterationCount = 20;
		double absoluteAccuracy = 1.0E-7;
		double x0 = guess;
		double x1;
		for (int i = 0; i < maxIterationCount; i++) {
			// function value and its first derivative
			double fValue = 0;
			double fDerivative = 0;
			for (int k = 0; k < values.length; k++) {
				fValue += values[k] / Math.pow(1.0 + x0, k);
				fDerivative += (-k * values[k]) / Math.pow(1.0 + x0, k + 1);
			}
			// new x
			x1 = x0 - (fValue / fDerivative);
			// Stops when the step shrinks to 1e-7 or less.
			if (Math.abs(x1 - x0) <= absoluteAccuracy)
				return x1;
			x0 = x1;
		}
		return Double.NaN;
	}
}
