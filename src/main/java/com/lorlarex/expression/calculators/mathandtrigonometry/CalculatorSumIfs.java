package com.lorlarex.expression.calculators.mathandtrigonometry;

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

/**
 * CalculatorSumIfs class returns the sum of the cells specified by a given set of conditions
 * or criteria.<br>
 * Take into account, that wildcard characters (* or ?) are not allowed.
 */
public final class CalculatorSumIfs extends CalculatorBase {
    /**
     * Operation codes returned by getOperation and mapped to comparers by getCalculator. NONE is
     * produced only for an empty string and behaves like EQ.
     */
    public static final int NONE = 0;
    public static final int EQ = 1;
    public static final int NE = 2;
    public static final int LE = 3;
    public static final int LT = 4;
    public static final int GT = 5;
    public static final int GE = 6;
    
    /**
     * This constructor allows to set parameters, which can differ on different continents
     * @param decimalSymbol decimal separator (typically "." or ",")
     * @param digitGroupingSymbol digits grouping symbol (typically ",", "." or empty string "")
     */
    public CalculatorSumIfs(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: SumRange,Range1,Criteria1[,Range2,Criteria2...])<br>
     * The sum range and every criteria range must be ranges of the same size, criteria must not
     * be ranges.<br>
     * Criteria could be any result type: boolean, double, long or String. If it is starting with
     * "<", "<=", ">", or ">=", then it is parsed to a <i>less than</i>, <i>less than or
     * equal</i>, <i>greater than</i>, or <i>greater than or equal</i> expression, and only the
     * rest of the string for comparison is used. You can also prepend it with "NOT EQUAL" symbol
     * "&lt;&gt;", which is a <i>not equal</i> expression.
     * Empty string is allowed, which does not produce 'NaN' value.<br>
     * NOTE: only numeric or datetime cells of the sum range are summed.
     * @return sum of cells or 0 if arguments were wrong
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException{
        // Parameters are the sum range plus one or more range/criteria pairs, so the count must be
        // odd and at least 3. Any other shape returns 0 instead of throwing. For example, 5
        // parameters give 2 criteria.
        if (null == objParams || objParams.length < 3 ||
                (objParams.length - 1) % 2 != 0) {
            return 0L;
        }

        Object objSumRange = null;
        Object[] objRanges = null;
        Object[] objCriterias = null;

        objSumRange = objParams[0];
        // A scalar sum range returns 0, like any other argument error.
        if (!(objSumRange instanceof VariableRange)) {
            return 0L;
        }

        // receive ranges and criterias
        int numOfCriterias = (objParams.length - 1) / 2;
        objRanges = new Object[numOfCriterias];
        objCriterias = new Object[numOfCriterias];
        for (int i = 0; i < numOfCriterias; i++) {
            // Pair i sits at positions 1+2i and 2+2i; for i=1 these are positions 3 and 4.
            objRanges[i] = objParams[1 + i * 2];
            objCriterias[i] = objParams[1 + i * 2 + 1];
            if (!(objRanges[i] instanceof VariableRange) || objCriterias[i] instanceof VariableRange) {
                return 0L;
            }
        }

        // One adder is reused for the whole sum. Comparers are kept per criteria because each
        // criteria may carry its own operator.
        CalculatorBase calcSummarizer = new CalculatorAddition(decimalSymbol, digitGroupingSymbol);
        CalculatorBase[] calcComparers = new CalculatorBase[numOfCriterias];

        // prepare all calculators and criteria parameter
        Object[] arrSumRanges = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objSumRange});
        Object[][] arrRanges = new Object[numOfCriterias][];
        Object[] arrCriterias = new Object[numOfCriterias];
        for (int i = 0; i < numOfCriterias; i++) {
            arrRanges[i] = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objRanges[i]});
            // Criteria cells are matched to sum cells by flat index, so a size mismatch returns 0
            // rather than pairing cells wrongly.
            if (null == arrRanges[i] || arrRanges[i].length != arrSumRanges.length) {
                return 0L;
            }

            // extract the comparison operator from the criteria first
            Object objValue = objCriterias[i];
            String strValue = null == objValue ? "" : getValue(objValue.toString());
            
            // A shorter stripped text means an operator prefix was present, and the stripped text
            // is then compared as a String. Without a prefix the original object is kept, so a
            // numeric or boolean criteria keeps its type. For example, "<=5" gives LE and "5",
            // while 5L gives EQ and 5L. A null criteria stays null, and CalculatorEqual treats it
            // as equal to an empty cell.
            if (null != objValue && strValue.length() != objValue.toString().length()) {
                // take the comparison operator that is in front of the 2nd parameter
                int operation = getOperation(objValue.toString());
                calcComparers[i] = getCalculator(operation);
                arrCriterias[i] = strValue;
            } else {
                calcComparers[i] = getCalculator(EQ);
                arrCriterias[i] = objValue;
            }
        }

        // temporary parameter arrays
        Object[] calcSummarizerParams = new Object[2];
        Object[] calcComparerParams = new Object[2];
        Object objSumResult = null;

        // compute
        boolean bFirstTime = true;
        // A cell matches only if every comparer returns Boolean true. False or a 'NaN' string
        // rejects the cell and skips the remaining criteria.
        for (int j = 0; j < arrSumRanges.length; j++) {
            boolean bResult = true;
            for (int i = 0; i < numOfCriterias; i++) {
                Object objParam = arrRanges[i][j];
                calcComparerParams[0] = objParam;
                calcComparerParams[1] = arrCriterias[i];
                Object objComparerResult = calcComparers[i].Calculate(calcComparerParams);
                if (null == objComparerResult || !(objComparerResult instanceof Boolean) ||
                        !((Boolean)(objComparerResult))) {
                    bResult = false;
                    break;
                }
            }
            // Matching cells that are not numeric or datetime are skipped rather than breaking the
            // sum.
            if (bResult && (Conversion.isDoubleOrLong(
                    arrSumRanges[j],
                    decimalSymbol, digitGroupingSymbol)
                    || Conversion.isDateTime(arrSumRanges[j])
                    )) {
                // The first match is taken as it is, so a single datetime stays a datetime. Later
                // matches go through CalculatorAddition, which adds days only when the running
                // total is the datetime.
                if (bFirstTime) {
                    objSumResult = arrSumRanges[j];
                    bFirstTime = false;
                } else {
                    calcSummarizerParams[0] = objSumResult;
                    calcSummarizerParams[1] = arrSumRanges[j];
                    objSumResult = calcSummarizer.Calculate(calcSummarizerParams);
                }
            }
        }
        // With no matching numeric cell the result is 0 as a Long.
        if (null == objSumResult) {
            objSumResult = 0L;
        }
        return objSumResult;
    }
    
    /**
     * Each call creates a new comparer. NONE and unknown codes fall back to equality.
     */
    public CalculatorBase getCalculator(int operation) {
        CalculatorBase calc = null;
        switch (operation) {
            case NONE:
                // without any operator it is equal
            case EQ:
                calc = new CalculatorEqual(decimalSymbol, digitGroupingSymbol);
                break;
            case NE:
                calc = new CalculatorNotEqual(decimalSymbol, digitGroupingSymbol);
                break;
            case LT:
                calc = new CalculatorLess(decimalSymbol, digitGroupingSymbol);
                break;
            case LE:
                calc = new CalculatorLessOrEqual(decimalSymbol, digitGroupingSymbol);
                break;
            case GT:
                calc = new CalculatorGreater(decimalSymbol, digitGroupingSymbol);
                break;
            case GE:
                calc = new CalculatorGreaterOrEqual(decimalSymbol, digitGroupingSymbol);
                break;
            default:
                calc = new CalculatorEqual(decimalSymbol, digitGroupingSymbol);
                break;
        }
        return calc;
    }
    
    /**
     * Looks for comparison operators in front of the criteria and returns the specific integer
     * value
     * @param param criteria text
     * @return operation constant, <b>EQ</b> if expression has none of the comparison operators,
     * or <b>NONE</b> for an empty string
     */
    public static int getOperation(String param) {
        // This must recognise exactly the prefixes that getValue strips, because CalculatorSumIfs
        // detects an operator by the length difference. Two-character operators are checked before
        // their one-character prefix: "<>3" gives NE, "<=3" gives LE and "<3" gives LT. Unlike
        // getValue, null is not handled here.
        int len = param.length();
        
        // need at least one character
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
                    }
                }
                return LT;
            case '>':
                if (len > 1) {
                    switch (param.charAt(1)) {
                        case '=':
                            return GE;
                    }
                }
                return GT;
        }
        // by default the equal operator will be added
        return EQ;
    }
    
    /**
     * Returns the criteria text after any leading comparison operator. For example, ">=10" gives
     * "10", "<>" gives "" and "abc" is returned unchanged. Null gives "".
     */
    public static String getValue(String param) {
        if (null == param) {
            return "";
        }
        int len = param.length();
        
        // need at least one character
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
                    }
                }
                return param.substring(1);
            case '>':
                if (len > 1) {
                    switch (param.charAt(1)) {
                        case '=':
                            return param.substring(2);
                    }
                }
                return param.substring(1);
        }
        // by default the whole string will be returned
        return param;
    }
}
