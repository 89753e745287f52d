/*
 * Implements binary subtraction over converted operands. It returns a long when both sides are
 * whole numbers, a double when either side is fractional, a DateTime moved back by a number when
 * date support is enabled, and the string "NaN" otherwise. Two feature flags decide how loosely
 * operands are recognised as numbers and whether the date case is tried.
 */
package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.Features;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorSubtraction extends CalculatorBase {
    /**
     * Creates new operator object.
     *
     * @param decimalSymbol        Character, used as decimal symbol.
     * @param digitGroupingSymbols String, used as digit grouping symbol.
     */
    public CalculatorSubtraction(char decimalSymbol, String digitGroupingSymbols) {
        super(decimalSymbol, digitGroupingSymbols);
    }

    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);
        // convert/deserialize all string values to right types
        objParams = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(objParams, 2);
        // parse the parameters
        Object objParam1 = objParams[0];
        Object objParam2 = objParams[1];
        // With the friendly flag on, Conversion's own number tests decide the type; with it off,
        // only values already held as Long or Double after conversion qualify.
        if (Features.NUMERIC_FRIENDLY_SUBSTRACTION_FUNC) {
            if (Conversion.isLong(objParam1, decimalSymbol, digitGroupingSymbol) && Conversion.isLong(objParam2, decimalSymbol, digitGroupingSymbol)) {
                return Conversion.objectToLong(objParam1, decimalSymbol, digitGroupingSymbol) - Conversion.objectToLong(objParam2, decimalSymbol, digitGroupingSymbol);
            }
            if (Conversion.isDoubleOrLong(objParam1, decimalSymbol, digitGroupingSymbol) && Conversion.isDoubleOrLong(objParam2, decimalSymbol, digitGroupingSymbol)) {
                return Conversion.objectToDouble(objParam1, decimalSymbol, digitGroupingSymbol) - Conversion.objectToDouble(objParam2, decimalSymbol, digitGroupingSymbol);
            }
        } else {
            // Example: Long 7 minus Long 3 yields Long 4, while Long 7 minus Double 2.5 falls to
            // the next test and yields 4.5.
            if (objParam1 instanceof Long && objParam2 instanceof Long) {
                return ((Long) objParam1) - ((Long) objParam2);
            }
            if ((objParam1 instanceof Long && objParam2 instanceof Double) || (objParam1 instanceof Double && objParam2 instanceof Long) || (objParam1 instanceof Double && objParam2 instanceof Double)) {
                return Conversion.objectToDouble(objParam1, decimalSymbol, digitGroupingSymbol) - Conversion.objectToDouble(objParam2, decimalSymbol, digitGroupingSymbol);
            }
        }
        // This is reached only when no numeric case matched; the DateTime must be the left operand
        // and the amount, held as Long or Double, the right one.
        if (Features.DATETIME_SUPPORT_IN_PLUS_AND_MINUS_OPERATORS && (objParam2 instanceof Long || objParam2 instanceof Double) && Conversion.isDateTime(objParam1)) {
            return DateTime.minus((DateTime) objParam1, (objParam2 instanceof Long) ? ((Long) objParam2).longValue() : ((Double) objParam2).doubleValue());
        }
        return "NaN";
    }
}
