package com.lorlarex.expression.calculators.financial;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * Calculates the MIRR() function: the modified internal rate of return.
 */
public final class CalculatorMirr extends CalculatorBase
{
	public CalculatorMirr(char decimalSymbol, String digitGroupingSymbol)
	{
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * MIRR(Value1, [Value2, ...], FinanceRate, ReinvestRate). The values may be given as ranges; the finance rate
	 * discounts the payments (negative values), the reinvest rate compounds the incomes (positive values).
	 * @param ob Parameters.
	 * @return The rate as Double, NaN when there is no income or no payment.
	 */
	public Object Calculate(Object[] ob)
	{
		ob = Conversion.objectArrayWithRangesToFlatObjectArray(ob);
		if (ob.length < 3)
		{
			throw new IllegalArgumentException("Wrong parameter count, which should be be greater or equal to 3.");
		}
		for (int i = 0; i < ob.length; i++)
		{
			Conversion.checkToBeDouble(ob[i], i < ob.length - 2 ? "Value" + (i + 1) : (i == ob.length - 2 ? "FinanceRate" : "ReinvestRate"), decimalSymbol, digitGroupingSymbol);
		}
		double[] values = Conversion.objectArrayToDoubleArray(ob, decimalSymbol, digitGroupingSymbol);
		int n = values.length - 2;
		double financeRate = values[n];
		double reinvestRate = values[n + 1];
		double fvPositive = 0;
		double pvNegative = 0;
		for (int i = 0; i < n; i++)
		{
			fvPositive += Math.max(values[i], 0) * Math.pow(1 + reinvestRate, n - 1 - i);
			pvNegative += Math.min(values[i], 0) / Math.pow(1 + financeRate, i);
		}
		if (fvPositive == 0 || pvNegative == 0)
		{
			return Double.NaN;
		}
		return Math.pow(-fvPositive / pvNegative, 1.0 / (n - 1)) - 1;
	}
}
