package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorPositivation extends CalculatorBase {
    /**
     * Creates new operator object.
     *
     * @param decimalSymbol        Character, used as decimal symbol.
     * @param digitGroupingSymbols String, used as digit grouping symbol.
     */
    public CalculatorPositivation(char decimalSymbol, String digitGroupingSymbols) {
        super(decimalSymbol, digitGroupingSymbols);
    }

    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);
        // convert/deserialize all string values to right types
        objParams = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(objParams, 1);
        // parse the parameters
        Object objParam1 = objParams[0];
        // Unary plus returns the same value with its type kept. It does not pass non-numeric
        // operands through; those give "NaN".
        if (objParam1 instanceof Long) {
            return ((Long) objParam1).longValue();
        }
        if (objParam1 instanceof Double) {
            return ((Double) objParam1).doubleValue();
        }
        return "NaN";
    }
}
