package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.Features;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorAddition class returns the sum of two specified numbers or dates.<br>
 * If it is used with dates, only the first parameter can be date and the second one has to be a
 * decimal number in DAYS.
 */
public class CalculatorAddition extends CalculatorBase {
    
    public CalculatorAddition(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    
    /**
     * @param objParams (algorithm: First + Second), where First may be integer, decimal or
     * datetime, and Second integer or decimal.
     * @return long, double or datetime, or 'NaN' string in case of wrong arguments
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        Object[] parameters = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 2);
        Object param1 = parameters[0];
        Object param2 = parameters[1];

        // Two longs stay long, and overflow wraps around as Java long arithmetic does.
        if (param1 instanceof Long && param2 instanceof Long) {
            return (Long)param1 + (Long)param2;
        }
        // Any mix of long and double is added as double.
        if ((param1 instanceof Long && param2 instanceof Double) ||
                (param1 instanceof Double && param2 instanceof Long) ||
                (param1 instanceof Double && param2 instanceof Double)) {
            return Conversion.objectToDouble(param1, decimalSymbol, digitGroupingSymbol) +
                    Conversion.objectToDouble(param2, decimalSymbol, digitGroupingSymbol);
        }
        // Date arithmetic applies only when the feature flag is on and the date comes first. A
        // number plus a date falls through to 'NaN'. A value of 1.5 adds a day and a half.
        if (Features.DATETIME_SUPPORT_IN_PLUS_AND_MINUS_OPERATORS &&
                (param2 instanceof Long || param2 instanceof Double) &&
                Conversion.isDateTime(param1)) {
                return DateTime.sum((DateTime)param1, 
                    param2 instanceof Long ? ((Long)param2).longValue() : ((Double)param2).doubleValue());
        }
        // Strings, booleans and other combinations return 'NaN' instead of throwing.
        return "NaN";
    }
}
