/*
 * Averages the cells of one range at those indexes where every criteria range passes its own
 * criterion. Arguments are the average range followed by range and criterion pairs. Before the
 * scan, getOperation and getValue split each criterion's optional =, <>, <=, <, > or >= prefix,
 * and getCalculator turns it into a comparer. Each index is tested against all pairs in turn,
 * passing values are summed pairwise with the addition operator, and the total is divided by their
 * count; malformed arguments or no matches give 0L.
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

public final class CalculatorAverageIfs extends CalculatorBase {
    /**
     * These operation codes are produced by getOperation and mapped by getCalculator; NONE arises
     * only from an empty string and maps to equality.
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
    public CalculatorAverageIfs(char decimalSymbol, String digitGroupingSymbols) {
        super(decimalSymbol, digitGroupingSymbols);
    }

    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException {
        // The call needs the average range plus at least one pair, so the count must be odd and at
        // least 3: 3 arguments give one criterion and 5 give two.
        if (null == objParams || objParams.length < 3 || (objParams.length - 1) % 2 != 0) {
            return 0L;
        }
        Object objAvgRange = null;
        Object[] objRanges = null;
        Object[] objCriterias = null;
        int i = 0;
        objAvgRange = objParams[0];
        if (!(objAvgRange instanceof VariableRange)) {
            return 0L;
        }
        // Pair i sits at indexes 1 + 2i and 2 + 2i; with 5 arguments the pairs are (1, 2) and (3,
        // 4).
        int numOfCriterias = (objParams.length - 1) / 2;
        objRanges = new Object[numOfCriterias];
        objCriterias = new Object[numOfCriterias];
        for (i = 0; i < numOfCriterias; i++) {
            objRanges[i] = objParams[1 + i * 2];
            objCriterias[i] = objParams[1 + i * 2 + 1];
            // Every criteria range must be a VariableRange and every criterion a single value; a
            // single bad pair returns 0L.
            if (!(objRanges[i] instanceof VariableRange) || objCriterias[i] instanceof VariableRange) {
                return 0L;
            }
        }
        CalculatorBase calcSumCalculator = new CalculatorAddition(decimalSymbol, digitGroupingSymbol);
        CalculatorBase[] calcComparers = new CalculatorBase[numOfCriterias];
        Object[] arrAvgRanges = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objAvgRange});
        Object[][] arrRanges = new Object[numOfCriterias][];
        Object[] arrCriterias = new Object[numOfCriterias];
        for (i = 0; i < numOfCriterias; i++) {
            arrRanges[i] = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objRanges[i]});
            // Unlike the single-criterion form, each criteria range must have exactly as many
            // cells as the average range, since all of them are indexed by the same k.
            if (null == arrRanges[i] || arrRanges[i].length != arrAvgRanges.length) {
                return 0L;
            }
            Object objValue = objCriterias[i];
            String strValue = (null == objValue) ? "" : getValue(objValue.toString());
            // A prefix exists only if getValue shortened the text. In that case the stripped
            // string is stored as the criterion; otherwise the original object is kept and
            // compared for equality.
            if (null != objValue && strValue.length() != objValue.toString().length()) {
                int operation = getOperation(objValue.toString());
                calcComparers[i] = getCalculator(operation);
                arrCriterias[i] = strValue;
            } else {
                calcComparers[i] = getCalculator(EQ);
                arrCriterias[i] = objValue;
            }
        }
        // These parameter arrays are shared by all comparisons and additions, and each slot is set
        // just before its call.
        Object[] calcSummarizerParams = new Object[2];
        Object[] calcComparerParams = new Object[2];
        Object objSumResult = null;
        boolean bFirstTime = true;
        long sumCountResult = 0;
        for (int k = 0; k < arrAvgRanges.length; k++) {
            boolean bResult = true;
            // Criteria are combined with AND: the first comparer that does not return Boolean true
            // marks the index as failed and skips the remaining pairs.
            for (i = 0; i < numOfCriterias; i++) {
                calcComparerParams[1] = arrCriterias[i];
                Object objParam = arrRanges[i][k];
                calcComparerParams[0] = objParam;
                Object objComparerResult = calcComparers[i].Calculate(calcComparerParams);
                if (null == objComparerResult || !(objComparerResult instanceof Boolean) || !((Boolean) objComparerResult)) {
                    bResult = false;
                    break;
                }
            }
            // Even an index that matches every criterion is counted only when its average-range
            // value is numeric or a DateTime.
            if (bResult && (Conversion.isDoubleOrLong(arrAvgRanges[k], decimalSymbol, digitGroupingSymbol) || Conversion.isDateTime(arrAvgRanges[k]))) {
                if (bFirstTime) {
                    // The first accepted value becomes the running sum as it is; later ones are
                    // added through CalculatorAddition.
                    objSumResult = arrAvgRanges[k];
                    bFirstTime = false;
                    sumCountResult++;
                } else {
                    calcSummarizerParams[0] = objSumResult;
                    calcSummarizerParams[1] = arrAvgRanges[k];
                    objSumResult = calcSumCalculator.Calculate(calcSummarizerParams);
                    sumCountResult++;
                }
            }
        }
        if (null == objSumResult || 0 == sumCountResult) {
            return 0L;
        }
        // Example: average range 10, 20, 30 with criteria range 1, 2, 3 and criterion ">1" keeps
        // the last two indexes if the comparer finds 2 and 3 greater, giving 50 / 2 = 25.0.
        return Conversion.objectToDouble(objSumResult, decimalSymbol, digitGroupingSymbol) / sumCountResult;
    }

    /**
     * Returns an instance of some operator-objects.
     *
     * @param operation Operation.
     * @return A new instance of operator-objects.
     */
    public CalculatorBase getCalculator(int operation) {
        // Creates a fresh comparer on each call with this calculator's symbols; NONE and any
        // unknown code yield the equality operator.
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
        // Only the leading one or two characters are examined: "<>x" maps to NE, "<=x" to LE, "<x"
        // to LT, ">=x" to GE, ">x" to GT, "=x" to EQ, and an empty string to NONE.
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
        // A string with no recognised prefix is treated as an equality criterion.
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
        // Removes exactly the prefix that getOperation recognises, one or two characters; ">="
        // alone leaves an empty string.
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
        // Unprefixed text comes back unchanged with the same length, which is how Calculate
        // decides that no operator was given.
        return param;
    }
}
