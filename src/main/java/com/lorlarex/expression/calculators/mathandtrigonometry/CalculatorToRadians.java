package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorToRadians class converts an angle measured in degrees, to an approximately
 * equivalent angle measured in radians.<br>
 * Ranges are not allowed.<br>
 * In case of passing wrong value, the exception will be thrown.
 */
public final class CalculatorToRadians extends CalculatorBase {
    
    /**
     * The separators are kept for converting text arguments to numbers in Calculate.
     */
    public CalculatorToRadians(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: value in degrees)
     * @return double value in radians, or if the argument was NaN or infinity, the result is the same.
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        double[] parameters = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 1);
        
        // Example: 180 gives Math.PI. NaN and infinities pass through unchanged, as documented
        // above.
        return Math.toRadians(parameters[0]);
    }
}
