package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;

/**
 *
 *  Oct2Dec
 *
 *  Converts an octal number to decimal
 */
public final class CalculatorOct2Dec extends CalculatorBase {

    public CalculatorOct2Dec(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    static final int OCTAL_BASE = 8;
    static final int MAX_NUMBER_OF_PLACES = 10;

    /**
     * Converts to Dec a number ( Number ).
     * Number - The octal number that you want to convert. Number cannot contain more than 10 characters.
     *
     * @param objParams an array of objects whose type could be double, long or string
     * @return the decimal value as Long, or 0 if the parameter is null
     */
    @Override
    public Object Calculate(Object[] objParams) {

        super.CheckParams(objParams, 1);
        super.CheckForNotHavingRanges(objParams);

        // A null argument, or one whose toString() gives null, yields 0 without any parsing.
        if ((null != objParams[0]) && (null != objParams[0].toString())) {

            String src = objParams[0].toString();

            // At most 10 octal characters are allowed. The parsed Double is truncated to a long on
            // return.
            Double result = NumberUtils.convertToDecimal(src, OCTAL_BASE, MAX_NUMBER_OF_PLACES);

            return result.longValue();
        }

        return 0;
    }


}
