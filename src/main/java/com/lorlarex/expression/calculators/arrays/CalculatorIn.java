/*
 * Reports whether the first argument equals any later argument, after ranges are flattened and
 * values are converted to specific types. Each comparison is delegated to CalculatorEqual, so
 * equality follows whatever rules that calculator applies.
 */
package com.lorlarex.expression.calculators.arrays;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.operators.CalculatorEqual;

public final class CalculatorIn extends CalculatorBase {

	public CalculatorIn(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	@Override
	public Object Calculate(Object[] objParams) {
		// A null argument list yields false rather than an error.
		if (null == objParams) {
			return false;
		}
		// Ranges are expanded first, so a range argument contributes each of its values. Fewer
		// than two values leaves nothing to search, so the answer is false.
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		if (null == objParams || objParams.length < 2) {
			return false;
		}

		objParams = Conversion.objectArrayToSpecificTypeArray(objParams, this.decimalSymbol, this.digitGroupingSymbol);
		if (null == objParams || objParams.length < 2) {
			return false;
		}
		
		int count = objParams.length;
		// the first value is searched for among all the following ones
		Object comparedValue = objParams[0];
		CalculatorEqual calculatorEqual = new CalculatorEqual(this.decimalSymbol, this.digitGroupingSymbol);
		// Example: for (3, 1, 3) the loop compares 3 with 1, then 3 with 3, and stops at the first
		// true. A null, false or non-Boolean result counts as no match.
		for (int i = 1; i < count; i++) {
			Object valueToCompareTo = objParams[i];
			Object[] params = { comparedValue, valueToCompareTo };
			Object compareResult = calculatorEqual.Calculate(params);
			if (null != compareResult && compareResult instanceof Boolean && (Boolean) compareResult) {
				return true;
			}
		}
		return false;
	}

}
