/*
 * Tests whether the first of two operands is strictly less than the second. Both are compared as
 * doubles when both are numeric, and the string 'NaN' is returned otherwise.
 */
package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorLess class compares values and returns boolean<br>
 */
public final class CalculatorLess extends CalculatorBase {
    
    public CalculatorLess(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: First < Second)
     * @return boolean result or its 'NaN' string in case of wrong arguments
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        Object[] parameters = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 2);
        Object param1 = parameters[0];
        Object param2 = parameters[1];

        // Mixed long and double operands both convert to double. For example, -2 < 1.5 is true,
        // and 2 < 2.0 is false because the test is strict.
        if (Conversion.isDoubleOrLong(param1, decimalSymbol, digitGroupingSymbol) &&
                Conversion.isDoubleOrLong(param2, decimalSymbol, digitGroupingSymbol)){
            return Conversion.objectToDouble(
                    param1,
                    decimalSymbol, digitGroupingSymbol) < Conversion.objectToDouble(
                    param2,
                    decimalSymbol, digitGroupingSymbol);
        } else {
            // 'NaN' is a String, not a Boolean, so the conditional-sum calculator treats it as an
            // unmet criterion and skips that cell.
            return "NaN";
        }
    }
}
