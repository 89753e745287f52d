package com.lorlarex.expression.calculators.financial;

/** SKELETON: to be written. */
public final class FinanceFunctions
{
	public static double fv(double rate, int nper, double pmt, double pv, int type) { throw new UnsupportedOperationException("TODO"); }
	public static double pv(double rate, double nper, double pmt, double fv, int type) { throw new UnsupportedOperationException("TODO"); }
	public static double pmt(double rate, int nper, double pv, double fv, int type) { throw new UnsupportedOperationException("TODO"); }
	public static double ppmt(double rate, int per, int nper, double pv, double fv, int type) { throw new UnsupportedOperationException("TODO"); }
	public static double nper(double rate, double pmt, double pv, double fv, int type) { throw new UnsupportedOperationException("TODO"); }
	public static double npv(double rate, double[] values) { throw new UnsupportedOperationException("TODO"); }
}
