/*
 * Rounding function that takes a value and an optional digit count, which defaults to 0. A flag in
 * Features picks either a scaled Math.round path or a BigDecimal HALF_UP path, and both paths
 * round halves away from zero.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CalculatorRound extends CalculatorBase {
	
	public CalculatorRound(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	
	public  Object Calculate(Object[] objParams){
		super.CheckForNotHavingRanges(objParams);
		int p = 0;
		if (null == objParams || !(objParams.length == 1 || objParams.length == 2)){
			throw new IllegalArgumentException("Invalid number of parameters.");
		}
		if (2 == objParams.length)
		{
			// The digit count is read as a long and then narrowed to int.
			p = (Long.valueOf(Conversion.objectToLong (objParams[1],decimalSymbol,digitGroupingSymbol))).intValue();
		}
		double val = Conversion.objectToDouble(objParams[0],decimalSymbol,digitGroupingSymbol);
		if (Features.ROUND_FUNC_DIGIT_NUMBER_FIX){
			return round(val,p);
		}
		else{
			return roundHalfUp(val,p);
		}
	}
	
	/**
	 * BigDecimal.valueOf works from the double's shortest decimal string, so 2.675 at p=2 gives
	 * 2.68; a negative p rounds left of the point, so 1250 at p=-2 gives 1300; NaN or infinity
	 * throws NumberFormatException.
	 */
	public static double roundHalfUp(double n, int p)
	{
	    return BigDecimal.valueOf(n).setScale(p, RoundingMode.HALF_UP).doubleValue();
	}
	
	// rounds half away from zero; a negative precision rounds to tens, hundreds, ...
	public static double round(double value, int precision) {
	    double scale = 1;
	    if (precision > 0){
	    	scale = Math.pow(10, precision);
	    }
	    else{
		    if (precision<0)
		    	scale = 1 / Math.pow(10, -1*precision);
	    }
	    // Rounds the magnitude and then restores the sign: -2.5 at precision 0 gives -3.0; 1234.5
	    // at precision -2 scales to 12.345, rounds to 12 and divides back to 1200.0.
	    return Double.valueOf(Math.signum(value) * Math.round(Math.abs(value) * scale) / scale);
	}
}
