package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.Calculator;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorEqual class compares values and returns boolean<br>
 * Comparing '' (empty string) and null values does not produce 'NaN' value, which means that if
 * both of them are null or empty strings, they are considered equal.
 */
public final class CalculatorEqual extends CalculatorBase {
    
    public CalculatorEqual(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: First = Second)
     * @return boolean result
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        Object[] parameters = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 2);
        Object param1 = parameters[0];
        Object param2 = parameters[1];

        // allow to compare '' with null
        if (!((null == param1 || param1.toString().length() < 1) &&
                (null == param2 || param2.toString().length() < 1))) {

            // The order of these checks sets the comparison rule. Booleans come first, then exact
            // long comparison, then exact datetime values, then doubles within eps, and finally
            // strings.
            if (Conversion.isBoolean(param1) && Conversion.isBoolean(param2)){
                boolean val1 = Conversion.objectToBoolean(
                        param1,
                        decimalSymbol, digitGroupingSymbol);
                boolean val2 = Conversion.objectToBoolean(
                        param2,
                        decimalSymbol, digitGroupingSymbol);
                return val1 == val2;                
            } else if (Conversion.isLong(param1, decimalSymbol, digitGroupingSymbol)
                    && Conversion.isLong(param2, decimalSymbol, digitGroupingSymbol)){
                long val1 = Conversion.objectToLong(
                        param1,
                        decimalSymbol, digitGroupingSymbol);
                long val2 = Conversion.objectToLong(
                        param2,
                        decimalSymbol, digitGroupingSymbol);
                // Longs are compared exactly, so large values that a double cannot tell apart are
                // still kept distinct.
                return val1 == val2;                
            } else if (Conversion.isDateTime(param1) && Conversion.isDateTime(param2)){
                double val1 = (Conversion.objectToDateTime(param1).getValue());
                double val2 = (Conversion.objectToDateTime(param2).getValue());
                // Datetimes are compared by exact value, without the eps tolerance used for
                // doubles.
                return val1 == val2;
            } else if (Conversion.isDoubleOrLong(param1, decimalSymbol, digitGroupingSymbol)
                    && Conversion.isDoubleOrLong(param2, decimalSymbol, digitGroupingSymbol)){
                double val1 = Conversion.objectToDouble(
                        param1,
                        decimalSymbol, digitGroupingSymbol);
                double val2 = Conversion.objectToDouble(
                        param2,
                        decimalSymbol, digitGroupingSymbol);
                // values are equal within a small tolerance
                return Math.abs(val1 - val2) < Calculator.eps;
            } else {
                // a null value is compared as an empty string
                String str1 = null == param1 ? "" : param1.toString();
                String str2 = null == param2 ? "" : param2.toString();

                // The string fallback is case-sensitive, so "a" and "A" are not equal.
                return str1.compareTo(str2) == 0;
            }
        } else {
            // Both sides null or empty are equal, and this is checked before any type test.
            return true;
        }
    }
}
