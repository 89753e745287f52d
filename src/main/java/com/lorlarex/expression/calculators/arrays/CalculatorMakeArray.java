/*
 * Builds an array value from its arguments, expanding any ranges into their individual values.
 */
package com.lorlarex.expression.calculators.arrays;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorMakeArray extends CalculatorBase {

	public CalculatorMakeArray(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	@Override
	public Object Calculate(Object[] objParams) throws CalculatorException {
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		// A null or empty flattened list becomes an empty array, so callers get an array rather
		// than null.
		if (null == objParams || objParams.length < 1) {
			return new Object[0];
		}

		return objParams;
	}

}
