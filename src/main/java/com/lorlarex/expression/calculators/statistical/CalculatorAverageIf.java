/*
 * Averages the cells of one range whose paired cells in a criteria range pass a single criterion.
 * The criterion may start with =, <>, <=, <, > or >=. getOperation picks the operation,
 * getCalculator turns it into a comparer, and getValue strips the prefix so that the rest is
 * compared against each cell. Passing values are summed pairwise with the addition operator and
 * the total is divided by their count; malformed arguments or no matches give 0L.
 */
package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.VariableRange;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.operators.CalculatorAddition;
import com.lorlarex.expression.calculators.operators.CalculatorEqual;
import com.lorlarex.expression.calculators.operators.CalculatorGreater;
import com.lorlarex.expression.calculators.operators.CalculatorGreaterOrEqual;
import com.lorlarex.expression.calculators.operators.CalculatorLess;
import com.lorlarex.expression.calculators.operators.CalculatorLessOrEqual;
import com.lorlarex.expression.calculators.operators.CalculatorNotEqual;

public final class CalculatorAverageIf extends CalculatorBase {
    /**
     * These are the operation codes returned by getOperation and mapped to comparers by
     * getCalculator; NONE comes only from an empty string and maps to equality.
     */
    public static final int NONE = 0;
    public static final int EQ = 1;
    public static final int NE = 2;
    public static final int LE = 3;
    public static final int LT = 4;
    public static final int GT = 5;
    public static final int GE = 6;

    /**
     * Creates new operator object.
     *
     * @param decimalSymbol        Character, used as decimal symbol.
     * @param digitGroupingSymbols String, used as digit grouping symbol.
     */
    public CalculatorAverageIf(char decimalSymbol, String digitGroupingSymbols) {
        super(decimalSymbol, digitGroupingSymbols);
    }

    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException {
        // Only two or three arguments are accepted; any other count returns 0L rather than
        // throwing.
        if (null == objParams || objParams.length < 2 || objParams.length > 3) {
            return 0L;
        }
        Object objRange = null;
        Object objCriteria = null;
        Object objAvgRange = null;
        // With two arguments the criteria range also serves as the range to average, so the tested
        // cells and the averaged values are the same.
        if (2 == objParams.length) {
            objRange = objParams[0];
            objCriteria = objParams[1];
            objAvgRange = objParams[0];
        } else if (3 == objParams.length) {
            objRange = objParams[0];
            objCriteria = objParams[1];
            objAvgRange = objParams[2];
        }
        // Both ranges must be VariableRange objects and the criterion must be a single value, not
        // a range; otherwise the result is 0L.
        if (!(objRange instanceof VariableRange) || objCriteria instanceof VariableRange || !(objAvgRange instanceof VariableRange)) {
            return 0L;
        }
        Object[] arrRange = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objRange});
        Object[] arrAvgRange = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objAvgRange});
        // Cells are paired by index, so the average range must have at least as many cells as the
        // criteria range; extra cells at its end are never read.
        if (null == arrRange || null == arrAvgRange || arrAvgRange.length < arrRange.length) {
            return 0L;
        }

        Object objValue = objCriteria;
        String strValue = (null == objValue) ? "" : getValue(objValue.toString());
        CalculatorBase calcSumCalculator = new CalculatorAddition(decimalSymbol, digitGroupingSymbol);
        CalculatorBase calcComparer = null;
        // A prefix was stripped only if getValue shortened the text. For example, ">=10" becomes
        // GE with the value "10", while "10" keeps its original object and is compared for
        // equality.
        if (null != objValue && strValue.length() != objValue.toString().length()) {
            int operation = getOperation(objValue.toString());
            calcComparer = getCalculator(operation);
            objValue = strValue;
        } else {
            calcComparer = getCalculator(EQ);
        }
        Object[] calcSummarizerParams = new Object[2];
        Object[] calcComparerParams = new Object[2];
        // The criterion sits in the second slot for the whole loop; only the first slot changes
        // per cell.
        calcComparerParams[1] = objValue;
        Object objSumResult = null;
        boolean bFirstTime = true;
        long sumCount = 0;
        for (int i = 0; i < arrRange.length; i++) {
            Object objParam = arrRange[i];
            calcComparerParams[0] = objParam;
            Object objComparerResult = calcComparer.Calculate(calcComparerParams);
            // A cell is skipped unless the comparer returned Boolean true and the paired value is
            // numeric or a DateTime, so text in the average range never adds to the count.
            if (null == objComparerResult || !(objComparerResult instanceof Boolean) || !((Boolean) objComparerResult) || (!(Conversion.isDoubleOrLong(arrAvgRange[i], decimalSymbol, digitGroupingSymbol)) && !Conversion.isDateTime(arrAvgRange[i]))) {
                continue;
            }
            if (bFirstTime) {
                // The first accepted value becomes the running sum as it is, so no zero seed is
                // added to it.
                objSumResult = arrAvgRange[i];
                bFirstTime = false;
                sumCount++;
            } else {
                calcSummarizerParams[0] = objSumResult;
                calcSummarizerParams[1] = arrAvgRange[i];
                objSumResult = calcSumCalculator.Calculate(calcSummarizerParams);
                sumCount++;
            }
        }
        if (null == objSumResult || 0 == sumCount) {
            return 0L;
        }

        // Example: criterion ">3" over cells 1, 5 and 9, averaging the same cells, accepts 5 and 9
        // if the comparer finds them greater, giving 14 / 2 = 7.0.
        return Conversion.objectToDouble(objSumResult, decimalSymbol, digitGroupingSymbol) / sumCount;
    }

    /**
     * Returns an instance of some operator-objects.
     *
     * @param operation Operation.
     * @return A new instance of operator-objects.
     */
    public CalculatorBase getCalculator(int operation) {
        // Builds a new comparer on every call with this calculator's decimal and grouping symbols;
        // NONE and unknown codes fall back to equality.
        CalculatorBase calc = null;
        switch (operation) {
            case EQ:
                calc = new CalculatorEqual(decimalSymbol, digitGroupingSymbol);
                break;
            case NE:
                calc = new CalculatorNotEqual(decimalSymbol, digitGroupingSymbol);
                break;
            case LE:
                calc = new CalculatorLessOrEqual(decimalSymbol, digitGroupingSymbol);
                break;
            case LT:
                calc = new CalculatorLess(decimalSymbol, digitGroupingSymbol);
                break;
            case GT:
                calc = new CalculatorGreater(decimalSymbol, digitGroupingSymbol);
                break;
            case GE:
                calc = new CalculatorGreaterOrEqual(decimalSymbol, digitGroupingSymbol);
                break;
            case NONE:
            default:
                calc = new CalculatorEqual(decimalSymbol, digitGroupingSymbol);
                break;
        }
        return calc;
    }

    /**
     * Returns operation, as int, in string.
     * Analyze first character(s) of the string and detects operation: (=)(<>)(<=)(<)(>)(>=).
     *
     * @param param String to be analyzed.
     * @return Operation, as int.
     */
    public static int getOperation(String param) {
        // Only the first one or two characters are read: "<>x" gives NE, "<=x" gives LE, "<x" LT,
        // ">=x" GE, ">x" GT, "=x" EQ, and an empty string gives NONE.
        int len = param.length();
        if (len < 1) {
            return NONE;
        }
        char firstChar = param.charAt(0);
        switch (firstChar) {
            case '=':
                return EQ;
            case '<':
                if (len > 1) {
                    switch (param.charAt(1)) {
                        case '>':
                            return NE;
                        case '=':
                            return LE;
                        default:
                            break;
                    }
                }
                return LT;
            case '>':
                if (len > 1) {
                    switch (param.charAt(1)) {
                        case '=':
                            return GE;
                        default:
                            break;
                    }
                }
                return GT;
            default:
                break;
        }
        // Text with no operator prefix counts as an equality test.
        return EQ;
    }

    /**
     * Returns value, as string , from the string.
     * Removes first character(s) if are and from one of list: (=)(<>)(<=)(<)(>)(>=).
     *
     * @param param String to be analyzed.
     * @return Value, as string.
     */
    public static String getValue(String param) {
        // Mirrors getOperation and drops the same one or two prefix characters; "<>" alone yields
        // an empty string.
        if (null == param) {
            return "";
        }
        int len = param.length();
        if (len < 1) {
            return "";
        }
        char firstChar = param.charAt(0);
        switch (firstChar) {
            case '=':
                return param.substring(1);
            case '<':
                if (len > 1) {
                    switch (param.charAt(1)) {
                        case '>':
                            return param.substring(2);
                        case '=':
                            return param.substring(2);
                        default:
                            break;
                    }
                }
                return param.substring(1);
            case '>':
                if (len > 1) {
                    switch (param.charAt(1)) {
                        case '=':
                            return param.substring(2);
                        default:
                            break;
                    }
                }
                return param.substring(1);
            default:
                break;
        }
        // Text without a prefix is returned unchanged, so its length matches the input; Calculate
        // relies on this to tell whether a prefix existed.
        return param;
    }
}
