package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorToDegrees class converts an angle measured in radians, to an approximately
 * equivalent angle measured in degrees.<br>
 * Ranges are not allowed.<br>
 * In case of passing wrong value, the exception will be thrown.
 */
public final class CalculatorToDegrees extends CalculatorBase {
    
    /**
     * The separators are kept for converting text arguments to numbers in Calculate.
     */
    public CalculatorToDegrees(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: value in radians)
     * @return double value in degrees
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        double[] parameters = Conversion.objectArrayToDoubleArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 1);
        
        // Example: Math.PI gives 180.0. The conversion goes through floating point, so results are
        // approximate.
        return Math.toDegrees(parameters[0]);
    }
}
