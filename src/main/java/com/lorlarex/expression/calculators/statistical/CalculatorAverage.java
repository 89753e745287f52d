/*
 * Computes the arithmetic mean of the arguments after ranges are expanded into their cells and the
 * values are converted to doubles.
 */
package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorAverage extends CalculatorBase {
    /**
     * Creates new operator object.
     *
     * @param decimalSymbol        Character, used as decimal symbol.
     * @param digitGroupingSymbols String, used as digit grouping symbol.
     */
    public CalculatorAverage(char decimalSymbol, String digitGroupingSymbols) {
        super(decimalSymbol, digitGroupingSymbols);
    }

    @Override
    public Object Calculate(Object[] objParams) {
        objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
        double[] paramsDouble = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
        // When there are no usable values the result is the Integer 0, not a double, so callers
        // see a different boxed type in this case.
        if (null == paramsDouble || paramsDouble.length < 1) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < paramsDouble.length; i++) {
            sum += paramsDouble[i];
        }
        // Example: 2, 4 and 9 sum to 15 and give 15 / 3 = 5.0.
        return sum / paramsDouble.length;
    }
}
