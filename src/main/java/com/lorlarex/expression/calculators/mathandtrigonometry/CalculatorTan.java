package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorTan class returns the tangent of the given argument which has to be in radians.<br>
 * Ranges are not allowed.<br>
 * In case of passing wrong value, the exception will be thrown.
 */
public final class CalculatorTan extends CalculatorBase {
    
    /**
     * This constructor allows to set parameters, which can differ on different continents
     * @param decimalSymbol decimal separator (typically "." or ",")
     * @param digitGroupingSymbol digits grouping symbol (typically ",", "." or empty string "")
     */
    public CalculatorTan(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: value)
     * @return double of the tangent of the given value
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        // Ranges are rejected before the values are converted to doubles.
        super.CheckForNotHavingRanges(objParams);

        double[] parameters = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
        // The converted array is checked against one expected parameter before index 0 is read.
        super.CheckParams(parameters, 1);
        
        // Input is in radians. Because Math.PI/2 is not exact, its tangent is a large finite
        // value, not infinity. NaN and infinities give NaN.
        return Math.tan(parameters[0]);
    }
}
