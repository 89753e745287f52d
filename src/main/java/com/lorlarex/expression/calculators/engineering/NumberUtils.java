package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.Conversion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.formula.functions.BaseNumberUtils;

/**
 * Number conversions shared by the engineering functions.
 */
public final class NumberUtils
{
	/** An unsigned decimal number */
	private static final String DECIMAL = "(\\d+(?:\\.\\d*)?|\\.\\d+)";

	/** A real number: [+-]R */
	private static final Pattern REAL = Pattern.compile("([+-]?" + DECIMAL + ")");

	/** A complex number: [+-]R[+-]I(i|j), I may be omitted (1) */
	private static final Pattern COMPLEX = Pattern.compile("([+-]?" + DECIMAL + ")([+-])" + DECIMAL + "?[ij]");

	/** An imaginary number: [+-]I(i|j), I may be omitted (1) */
	private static final Pattern IMAGINARY = Pattern.compile("([+-]?)" + DECIMAL + "?[ij]");

	/**
	 * Converts a number written in the given base to decimal, the numbers of maxNumberOfPlaces digits whose first digit
	 * is at least base / 2 being negative (two's complement).
	 * @param value Digits 0-9 and A-Z; empty gives 0.
	 * @param base The base.
	 * @param maxNumberOfPlaces The greatest number of digits.
	 * @return The decimal value.
	 * @throws IllegalArgumentException when there are too many digits or a digit is not of the base.
	 */
	public static double convertToDecimal(String value, int base, int maxNumberOfPlaces)
	{
		return BaseNumberUtils.convertToDecimal(value, base, maxNumberOfPlaces);
	}

	/**
	 * Reads a complex number written as "x+yi" or "x+yj": a number is real.
	 * @param value The number, a Long, a Double or a string.
	 * @param decimalSymbol The decimal symbol, read as a dot.
	 * @return The real and the imaginary coefficients, or null when the value is no complex number.
	 */
	static double[] toComplex(Object value, char decimalSymbol)
	{
		value = Conversion.sanitizeFromVariableValue(value);
		if (value instanceof Long || value instanceof Double)
		{
			return new double[] { ((Number) value).doubleValue(), 0 };
		}
		if (null == value)
		{
			return null;
		}
		String text = Conversion.trimIfTrimmingIsEnabled(value);
		if (',' == decimalSymbol)
		{
			text = text.replace(',', '.');
		}
		Matcher m = REAL.matcher(text);
		if (m.matches())
		{
			return new double[] { Double.parseDouble(m.group(1)), 0 };
		}
		m = COMPLEX.matcher(text);
		if (m.matches())
		{
			double imaginary = null == m.group(4) ? 1 : Double.parseDouble(m.group(4));
			return new double[] { Double.parseDouble(m.group(1)), "-".equals(m.group(3)) ? -imaginary : imaginary };
		}
		m = IMAGINARY.matcher(text);
		if (m.matches())
		{
			double imaginary = null == m.group(2) ? 1 : Double.parseDouble(m.group(2));
			return new double[] { 0, "-".equals(m.group(1)) ? -imaginary : imaginary };
		}
		return null;
	}
}
