package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * Calculate the number of cells that are not empty. The COUNTA
 * function counts all the cells in a range that contain any type of information, including 
 * numbers and text, or error values. Empty text ("") is not counted.
 * 
 * Usage: COUNTA(value1, ...)
 */
public final class CalculatorCountA extends CalculatorBase {
	
	public CalculatorCountA(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		// Ranges are flattened first, so each cell is tested separately.
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		if(null != objParams && objParams.length>=1){
			long count = 0;
			for(int i=0;i<objParams.length;++i) {
				// Null is skipped, and so is any value whose toString() is empty, such as "".
				// Every other object counts, whatever its type.
				if(null != objParams[i] && objParams[i].toString().length()>0) {
					count += 1;
				}
			}
			return count;
		}
		return 0;
	}

}
