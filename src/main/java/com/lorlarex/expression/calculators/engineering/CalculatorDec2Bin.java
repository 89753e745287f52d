/*
 * Turns the first argument into a binary digit string, accepting only values whose whole part lies
 * between MIN_VALUE and MAX_VALUE and returning NUM_ERROR otherwise. An optional second argument
 * sets the width: zeros are prepended to reach it, and NUM_ERROR comes back if the digits do not
 * fit. Negative numbers always use ten digits in two's complement form.
 */
package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.ErrorEval;

/**
 * Dec2Bin
 * Converts a decimal number to binary
 */
public final class CalculatorDec2Bin extends CalculatorBase {

	private static final long MIN_VALUE = -512;
	private static final long MAX_VALUE = 511;
	private static final int DEFAULT_PLACES_VALUE = 10;

	/**
	 * Construct with decimal symbol and digit grouping symbol.
	 * 
	 * @param decimalSymbol        Decimal symbol used to parse float (double)
	 *                             strings (usually it is a point or a comma)
	 * @param digitGroupingSymbol  Groups digits.
	 */
	public CalculatorDec2Bin(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * Builds a run of count zeros; a count of zero or less yields an empty string.
	 */
	protected static String getZeroes(int count) {
		String result = "";
		for (int i = 0; i < count; i++) result += "0";
		return result;
	}

	@Override
	public Object Calculate(Object[] objParams) {
		super.CheckForNotHavingRanges(objParams);
		if (objParams.length < 1 || objParams.length > 2)
			throw new IllegalArgumentException("Wrong parameter count, which should be not less than 1 and no more than 2.");
		Conversion.checkToBeDouble(objParams[0], "Number", decimalSymbol, digitGroupingSymbol);
		Double srcNumber = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
		int placesNumber = 0;
		if (objParams.length > 1) {
			Conversion.checkToBeLong(objParams[1], "Places", decimalSymbol, digitGroupingSymbol);
			placesNumber = Long.valueOf(Conversion.objectToLong(objParams[1], decimalSymbol, digitGroupingSymbol)).intValue();
		}
		// Only the whole part is range-checked, so 511.9 passes as 511.
		if (srcNumber.longValue() < MIN_VALUE || srcNumber.longValue() > MAX_VALUE) {
			return ErrorEval.NUM_ERROR;
		}
		if (srcNumber < 0) placesNumber = DEFAULT_PLACES_VALUE;
		int intValue = srcNumber.intValue();
		// For -1 this gives 32 ones; the trim below keeps the last ten, giving 1111111111.
		String binary = Integer.toBinaryString(intValue);
		if (placesNumber != 0) {
			if (binary.length() > DEFAULT_PLACES_VALUE)
				binary = binary.substring(binary.length() - DEFAULT_PLACES_VALUE, binary.length());
			// Example: 5 with Places 2 gives 101, three digits, so NUM_ERROR; with Places 5 it
			// becomes 00101. A negative Places leaves the digits unpadded.
			if (placesNumber > 0 && binary.length() > placesNumber) {
				return ErrorEval.NUM_ERROR;
			}
			if (placesNumber > binary.length()) {
				binary = getZeroes(placesNumber - binary.length()) + binary;
			}
		}
		return binary;
	}
}
