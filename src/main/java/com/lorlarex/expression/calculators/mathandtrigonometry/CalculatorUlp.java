package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorUlp class returns the size of an ulp of the argument.<br>
 * Ranges are not allowed.<br>
 * In case of passing wrong value, the exception will be thrown.
 */
public final class CalculatorUlp extends CalculatorBase {
    
    /**
     * The separators are kept for converting text arguments to numbers in Calculate.
     */
    public CalculatorUlp(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: value)
     * @return double value of the size of an ulp of the argument
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        double[] parameters = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 1);
        
        // Example: ulp(1.0) is 2^-52, about 2.22e-16, and ulp(0) is Double.MIN_VALUE. NaN gives
        // NaN and infinities give positive infinity.
        return Math.ulp(parameters[0]);
    }
}
