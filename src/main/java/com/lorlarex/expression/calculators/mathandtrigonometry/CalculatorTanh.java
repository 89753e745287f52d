package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorTanh class returns the hyperbolic tangent of the given argument.<br>
 * Ranges are not allowed.<br>
 * In case of passing wrong value, the exception will be thrown.
 */
public final class CalculatorTanh extends CalculatorBase {
    
    /**
     * This constructor allows to set parameters, which can differ on different continents
     * @param decimalSymbol decimal separator (typically "." or ",")
     * @param digitGroupingSymbol digits grouping symbol (typically ",", "." or empty string "")
     */
    public CalculatorTanh(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: value)
     * @return double of the hyperbolic tangent of the given value in the range of [-1,1]
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        // Ranges are rejected before conversion, as in the other single-value functions.
        super.CheckForNotHavingRanges(objParams);

        double[] parameters = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 1);
        
        // The result is always within [-1,1]. Math.tanh returns exactly ±1.0 for infinities and
        // very large arguments, and NaN for NaN.
        return Math.tanh(parameters[0]);
    }
}
