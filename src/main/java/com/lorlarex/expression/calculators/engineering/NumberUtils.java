package com.lorlarex.expression.calculators.engineering;

/** SKELETON: to be written. */
public final class NumberUtils
{
	public static double convertToDecimal(String value, int base, int maxNumberOfPlaces) { throw new UnsupportedOperationException("TODO"); }
}
