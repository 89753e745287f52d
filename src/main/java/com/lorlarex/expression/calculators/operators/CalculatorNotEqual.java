/*
 * Implements the not-equal operator. Both operands are first converted from strings to typed
 * values, then compared under the first type family they both belong to, in the order long,
 * boolean, double and finally text. Each of these paths returns a Boolean.
 */
package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorNotEqual extends CalculatorBase {
    /**
     * Creates new operator object.
     *
     * @param decimalSymbol        Character, used as decimal symbol.
     * @param digitGroupingSymbols String, used as digit grouping symbol.
     */
    public CalculatorNotEqual(char decimalSymbol, String digitGroupingSymbols) {
        super(decimalSymbol, digitGroupingSymbols);
    }

    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);
        // convert/deserialize all string values to right types
        objParams = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        // The two-operand check runs on the converted array, before either element is read.
        super.CheckParams(objParams, 2);
        // parse the parameters
        Object objParam1 = objParams[0];
        Object objParam2 = objParams[1];
        // Whole numbers are compared as longs first, so large values that a double cannot hold
        // exactly are not merged by rounding in the double test below.
        if (Conversion.isLong(objParam1, decimalSymbol, digitGroupingSymbol) && Conversion.isLong(objParam2, decimalSymbol, digitGroupingSymbol)) {
            return Conversion.objectToLong(objParam1, decimalSymbol, digitGroupingSymbol) != Conversion.objectToLong(objParam2, decimalSymbol, digitGroupingSymbol);
        }
        if (Conversion.isBoolean(objParam1) && Conversion.isBoolean(objParam2)) {
            return Conversion.objectToBoolean(objParam1, decimalSymbol, digitGroupingSymbol) != Conversion.objectToBoolean(objParam2, decimalSymbol, digitGroupingSymbol);
        }
        if (Conversion.isDoubleOrLong(objParam1, decimalSymbol, digitGroupingSymbol) && Conversion.isDoubleOrLong(objParam2, decimalSymbol, digitGroupingSymbol)) {
            return Conversion.objectToDouble(objParam1, decimalSymbol, digitGroupingSymbol) != Conversion.objectToDouble(objParam2, decimalSymbol, digitGroupingSymbol);
        }
        // Anything else falls back to an exact, case-sensitive String.compareTo of the two
        // toString forms, so "a" and "A" count as not equal.
        return objParam1.toString().compareTo(objParam2.toString()) != 0;
    }
}
