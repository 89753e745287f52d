package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * Calculate the number of cells that contain numbers.
 * Parameters can be values, cell addresses, or ranges.
 * Boolean values are counted as values.
 * 
 * Usage: COUNT(value1, ...)
 */
public final class CalculatorCount extends CalculatorBase {
	
	public CalculatorCount(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		// Ranges are flattened first, so each cell of a range counts as one parameter.
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		if(null != objParams && objParams.length>=1){
			long count = 0;
			for(int i=0;i<objParams.length;++i) {
				// A value counts if it converts to a number using the decimal and grouping
				// symbols, or is a boolean or a date-time. Text and null are not counted.
				if(Conversion.isDoubleOrLong(objParams[i], decimalSymbol, digitGroupingSymbol) ||
				   Conversion.isBoolean(objParams[i]) || Conversion.isDateTime(objParams[i])
				   ) {
					count += 1;
				}
			}
			return count;
		}
		// Null or empty input counts as 0.
		return 0;
	}

}
