/*
 * Returns the largest argument after ranges are flattened, trying three number forms in turn:
 * whole numbers, then date-times, then doubles. The first conversion that yields a non-empty array
 * decides both the result and its type (Long, DateTime or Double). If none does, the string "NaN"
 * is returned.
 */
package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorMax extends CalculatorBase {

	public CalculatorMax(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	@Override
	public Object Calculate(Object[] objParams) {
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		// Longs are tried first so that whole-number input keeps a Long result instead of a
		// Double.
		long[] lParameters = Conversion.objectArrayToLongArray(objParams, decimalSymbol, digitGroupingSymbol);
		if(null!=lParameters && lParameters.length>0){
			long max=lParameters[0];
			int paramCount = lParameters.length;
			for(int i=1;i<paramCount;++i){
				max = Math.max(max, lParameters[i]);
			}
			return max;
		}
		
		DateTime[] dtParameters = Conversion.objectArrayToDateTimeArray(objParams, decimalSymbol, digitGroupingSymbol);
		if(null!=dtParameters && dtParameters.length>0){
			DateTime maxDateTime=dtParameters[0];
			double max=maxDateTime.getValue();
			int paramCount = dtParameters.length;
			for(int i=1;i<paramCount;++i){
			    double dVal = dtParameters[i].getValue();
			    // The strict comparison keeps the earliest of equal date-times, and the DateTime
			    // object itself is returned rather than its numeric value.
			    if(dVal>max) {
			        maxDateTime=dtParameters[i];
			        max = dVal;
			    }
			}
			return maxDateTime;
		}

		double[] dblParameters = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
		if(null!=dblParameters && dblParameters.length>0){
			double max=dblParameters[0];
			int paramCount = dblParameters.length;
			for(int i=1;i<paramCount;++i){
				max = Math.max(max, dblParameters[i]);
			}
			return max;
		}

		return "NaN";
	}

}
