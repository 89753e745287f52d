/*
 * Returns the smallest argument after ranges are flattened, trying three number forms in turn:
 * whole numbers, then date-times, then doubles. The first conversion that yields a non-empty array
 * decides both the result and its type (Long, DateTime or Double). If none does, the string "NaN"
 * is returned.
 */
package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorMin extends CalculatorBase {

	public CalculatorMin(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	@Override
	public Object Calculate(Object[] objParams) {
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		// Longs are tried first so that whole-number input keeps a Long result instead of a
		// Double.
		long[] lParameters = Conversion.objectArrayToLongArray(objParams, decimalSymbol, digitGroupingSymbol);
		if(null!=lParameters && lParameters.length>0){
			long min=lParameters[0];
			int paramCount = lParameters.length;
			for(int i=1;i<paramCount;++i){
				min = Math.min(min, lParameters[i]);
			}
			return min;
		}

		DateTime[] dtParameters = Conversion.objectArrayToDateTimeArray(objParams, decimalSymbol, digitGroupingSymbol);
		if(null!=dtParameters && dtParameters.length>0){
			DateTime minDateTime=dtParameters[0];
			double min=minDateTime.getValue();
			int paramCount = dtParameters.length;
			for(int i=1;i<paramCount;++i){
			    double dVal = dtParameters[i].getValue();
			    // The strict comparison keeps the earliest of equal date-times, and the DateTime
			    // object itself is returned rather than its numeric value.
			    if(dVal<min) {
			        minDateTime=dtParameters[i];
			        min = dVal;
			    }
			}
			return minDateTime;
		}

		double[] parameters = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
		if(null!=parameters && parameters.length>0){
			double min=parameters[0];
			int paramCount = parameters.length;
			for(int i=1;i<paramCount;++i){
				min = Math.min(min, parameters[i]);
			}
			return min;
		}
		return "NaN";
	}

}
