package com.lorlarex.expression.calculators.engineering;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.ErrorEval;

import java.util.Locale;

/**
 *
 *  Dec2Hex
 *
 *  Converts a decimal number to hexadecimal
 */
public final class CalculatorDec2Hex extends CalculatorBase {

    public CalculatorDec2Hex(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * The bounds are -2^39 and 2^39-1, the 40-bit two's-complement range that fits in 10 hex
     * digits.
     */
    private static final long MIN_VALUE = Long.parseLong("-549755813888");
    private static final long MAX_VALUE = Long.parseLong("549755813887");
    private static final int DEFAULT_PLACES_VALUE = 10;

    /**
     * Converts to Hex a number ( Number, Places ).
     * If Places is omitted, the function uses the minimum number of characters necessary.
     * Places is useful for padding the return value with leading 0s (zeros).
     * If the number is outside -549,755,813,888 (8000000000) and 549,755,813,887 (7FFFFFFFFF) the function returns #NUM! .
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);
        if (objParams.length < 1 || objParams.length > 2)
            throw new IllegalArgumentException("Wrong parameter count, which should be not less than 1 and no more than 2.");
        Conversion.checkToBeDouble(objParams[0], "Number", decimalSymbol, digitGroupingSymbol);
        Double srcNumber = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
        int placesNumber = 0;
        if (objParams.length > 1) {
            Conversion.checkToBeLong(objParams[1], "Places", decimalSymbol, digitGroupingSymbol);
            placesNumber = Long.valueOf(Conversion.objectToLong(objParams[1], decimalSymbol, digitGroupingSymbol)).intValue();

        }
        if (srcNumber.longValue() < MIN_VALUE || srcNumber.longValue() > MAX_VALUE) {
            return ErrorEval.NUM_ERROR;
        }
        // Negative numbers always get 10 digits, whatever Places says.
        if (srcNumber < 0) placesNumber = DEFAULT_PLACES_VALUE;
        String hex;
        if (placesNumber != 0) {
            // The format width is only a minimum, so a wider value still prints in full and is
            // caught below. Locale.ROOT keeps the digits ASCII.
            hex = String.format(Locale.ROOT, "%0" + placesNumber + "X", srcNumber.longValue());
        } else {
            hex = Long.toHexString(srcNumber.longValue());
        }
        // A negative long formats as 16 hex digits of two's complement, and the last 10 are kept,
        // e.g. -1 gives FFFFFFFFFF.
        if (srcNumber.longValue() < 0) hex = hex.substring(hex.length() - DEFAULT_PLACES_VALUE);
        // For example, 255 with Places 1 gives "FF", which is two digits, so #NUM! is returned.
        if (placesNumber > 0 && hex.length() > placesNumber) return ErrorEval.NUM_ERROR;
        // Long.toHexString gives lowercase, so the result is always uppercased.
        return hex.toUpperCase(Locale.ROOT);
    }

}
