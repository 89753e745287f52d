package com.lorlarex.expression.calculators.financial;

/**
 * Time value of money functions as in spreadsheets. Cash paid out is negative, cash received is positive; type 0
 * means payments at the end of each period, 1 at the beginning.
 */
public final class FinanceFunctions
{
	/**
	 * Future value of an investment.
	 * @param rate Interest rate per period.
	 * @param nper Number of periods.
	 * @param pmt Payment per period.
	 * @param pv Present value.
	 * @param type 0 (end of period) or 1 (beginning).
	 * @return The future value.
	 */
	public static double fv(double rate, int nper, double pmt, double pv, int type)
	{
		if (rate == 0)
		{
			return -(pv + pmt * nper);
		}
		double f = Math.pow(1 + rate, nper);
		return -(pv * f + pmt * (1 + rate * type) * (f - 1) / rate);
	}

	/**
	 * Present value of an investment.
	 * @param rate Interest rate per period.
	 * @param nper Number of periods.
	 * @param pmt Payment per period.
	 * @param fv Future value.
	 * @param type 0 (end of period) or 1 (beginning).
	 * @return The present value.
	 */
	public static double pv(double rate, double nper, double pmt, double fv, int type)
	{
		if (rate == 0)
		{
			return -(fv + pmt * nper);
		}
		double f = Math.pow(1 + rate, nper);
		return -(fv + pmt * (1 + rate * type) * (f - 1) / rate) / f;
	}

	/**
	 * Payment per period of a loan or an investment.
	 * @param rate Interest rate per period.
	 * @param nper Number of periods.
	 * @param pv Present value.
	 * @param fv Future value.
	 * @param type 0 (end of period) or 1 (beginning).
	 * @return The payment.
	 */
	public static double pmt(double rate, int nper, double pv, double fv, int type)
	{
		if (rate == 0)
		{
			return -(pv + fv) / nper;
		}
		double f = Math.pow(1 + rate, nper);
		return -rate * (pv * f + fv) / ((1 + rate * type) * (f - 1));
	}

	/**
	 * Principal part of the payment of a given period: the payment less its interest (IPMT), the interest being 0
	 * for the first period when payments are due at the beginning.
	 * @param rate Interest rate per period.
	 * @param per The period, 1 to nper.
	 * @param nper Number of periods.
	 * @param pv Present value.
	 * @param fv Future value.
	 * @param type 0 (end of period) or 1 (beginning).
	 * @return The principal payment.
	 */
	public static double ppmt(double rate, int per, int nper, double pv, double fv, int type)
	{
		double payment = pmt(rate, nper, pv, fv, type);
		double interest = 0;
		if (per != 1 || type != 1)
		{
			// Interest on the balance left after the previous period.
			interest = fv(rate, per - 1, payment, pv, type) * rate;
			if (type == 1)
			{
				interest /= 1 + rate;
			}
		}
		return payment - interest;
	}

	/**
	 * Number of periods of an investment.
	 * @param rate Interest rate per period.
	 * @param pmt Payment per period.
	 * @param pv Present value.
	 * @param fv Future value.
	 * @param type 0 (end of period) or 1 (beginning).
	 * @return The number of periods.
	 */
	public static double nper(double rate, double pmt, double pv, double fv, int type)
	{
		if (rate == 0)
		{
			return -(pv + fv) / pmt;
		}
		double payment = pmt * (1 + rate * type);
		return Math.log((payment - fv * rate) / (payment + pv * rate)) / Math.log(1 + rate);
	}

	/**
	 * Net present value of payments at the end of periods 1, 2, ...
	 * @param rate Discount rate per period.
	 * @param values The payments (negative) and incomes (positive).
	 * @return The net present value.
	 */
	public static double npv(double rate, double[] values)
	{
		double result = 0;
		for (int i = 0; i < values.length; i++)
		{
			result += values[i] / Math.pow(1 + rate, i + 1);
		}
		return result;
	}
}
