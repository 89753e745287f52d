/*
 * Conditional sum function: it compares each cell of a range with a criterion and adds up the
 * cells at the same index in a sum range. If no sum range is given, the range itself is summed.
 * The criterion's leading operator is split off by getOperation and getValue, which must strip and
 * recognise the same prefixes. getCalculator then turns that operation code into a comparison
 * calculator. Matching values are added with CalculatorAddition, and invalid input or no match
 * gives 0L.
 */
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

//SUMIF(range, criteria[, sum_range]) - the criteria may start with =, <>, <, <=, > or >=

public final class CalculatorSumIf extends CalculatorBase {

	/**
	 * Operation codes are produced by getOperation and mapped to comparison calculators by
	 * getCalculator; NONE marks an empty criterion and is treated like EQ.
	 */
	public final static int NONE = 0;
	public final static int EQ = 1;
	public final static int NE = 2;
	public final static int LE = 3;
	public final static int LT = 4;
	public final static int GT = 5;
	public final static int GE = 6;

	public CalculatorSumIf(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams) throws CalculatorException {
		// A wrong argument count returns 0L rather than throwing.
		if (null == objParams || !(objParams.length >= 2 && objParams.length <= 3)){
			return 0L;
		}
		Object objRange = null;
		Object objCriteria = null;
		Object objSumRange = null;
		
		if (2 == objParams.length){
			objRange = objParams[0];
			objCriteria = objParams[1];
			objSumRange = objParams[0]; //without a sum range the range itself is summed
		}
		else{
			objRange = objParams[0];
			objCriteria = objParams[1];
			objSumRange = objParams[2];
		}
		
		//the range and the sum range must be ranges, the criteria must not be one
		if (!(objRange instanceof VariableRange) || (objCriteria instanceof VariableRange) || !(objSumRange instanceof VariableRange)){
			return 0L; //Ranges are required in SUMIF function
		}

		// Each range is flattened on its own so that index i in both arrays refers to the same
		// position.
		Object[] arrRange = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objRange});
		Object[] arrSumRange = Conversion.objectArrayWithRangesToFlatObjectArray(new Object[]{objSumRange});
		
		// Entries in the sum range beyond the length of the range are never read; a shorter sum
		// range gives 0L.
		if (null == arrRange || null == arrSumRange || arrSumRange.length < arrRange.length){
			return 0L;
		}


		Object objValue = objCriteria;
		// getValue strips any operator prefix, so a change in length shows that an operator was
		// present; for example, ">=10" becomes "10".
		String strValue = null == objValue ? "" : getValue(objValue.toString());
		CalculatorBase calcSummarizer = new CalculatorAddition(decimalSymbol,digitGroupingSymbol);
		CalculatorBase calcComparer = null;
		
		// With an operator, the stripped string becomes the value to compare against; without one,
		// the criterion object keeps its own type, so a numeric criterion is compared as a number.
		if (null != objValue && strValue.length() != objValue.toString().length()){
			int operation = getOperation(objValue.toString());
			calcComparer = getCalculator(operation);
			objValue = strValue;
		}
		else{
			calcComparer = getCalculator(EQ);
		}

		Object []calcSummarizerParams = new Object[2];
		Object []calcComparerParams = new Object[2];
		// The criterion stays in slot 1 for the whole loop, and each cell is placed in slot 0, so
		// comparisons read as "cell operator criterion".
		calcComparerParams[1] = objValue;
		boolean bFirstTime = true;
		Object objSumResult = null;
		
		for (int i = 0; i < arrRange.length; i++){
			Object objParam = arrRange[i];
			calcComparerParams[0] = objParam;
			Object objComparerResult = calcComparer.Calculate(calcComparerParams);
			// A cell is added only if the comparison returns Boolean true and the matching sum
			// cell is numeric or a date; other sum cells are skipped silently.
			if (null != objComparerResult && (objComparerResult instanceof Boolean) && ((Boolean) objComparerResult) 
					&& (Conversion.isDoubleOrLong(arrSumRange[i], decimalSymbol, digitGroupingSymbol) || Conversion.isDateTime(arrSumRange[i]))){
				// The first match is taken as it is, so a single matching value keeps its original
				// type; later matches go through CalculatorAddition.
				if (bFirstTime){
					objSumResult = arrSumRange[i];
					bFirstTime = false;
				}
				else{
					calcSummarizerParams[0] = objSumResult;
					calcSummarizerParams[1] = arrSumRange[i];
					objSumResult = calcSummarizer.Calculate(calcSummarizerParams);
				}
			}
		}
		//if there is not a single cell for which the condition is satisfied, then the result is 0
		if (null == objSumResult){
			objSumResult = 0L;
		}
		return objSumResult;
	}
	
	/**
	 * Builds a new comparison calculator that shares this instance's decimal and grouping symbols;
	 * NONE, EQ and any unknown code all give an equality test.
	 */
	public CalculatorBase getCalculator(int operation){
		CalculatorBase calc = null;
		switch(operation){
		case EQ:
		case NONE:
			calc = new CalculatorEqual(decimalSymbol,digitGroupingSymbol);
			break;
		case NE:
			calc = new CalculatorNotEqual(decimalSymbol,digitGroupingSymbol);
			break;
		case LE:
			calc = new CalculatorLessOrEqual(decimalSymbol,digitGroupingSymbol);
			break;
		case LT:
			calc = new CalculatorLess(decimalSymbol,digitGroupingSymbol);
			break;
		case GT:
			calc = new CalculatorGreater(decimalSymbol,digitGroupingSymbol);
			break;
		case GE:
			calc = new CalculatorGreaterOrEqual(decimalSymbol,digitGroupingSymbol);
			break;
		default:
			calc = new CalculatorEqual(decimalSymbol,digitGroupingSymbol);
			break;
		}
		return calc;
	}
	
	/**
	 * Reads at most two leading characters: "<=" gives LE, "<>" gives NE, a lone "<" gives LT, "="
	 * gives EQ, ">=" gives GE, a lone ">" gives GT, and any other start gives EQ.
	 */
	public static int getOperation(String param){
		int len = param.length();
		if (len < 1){
			return NONE;
		}
		char firstChar = param.charAt(0);
		switch (firstChar) {
		case 60: //"<"
			if (len>1){
				switch(param.charAt(1)){
				case 61: return LE;
				case 62: return NE;
				}
			}
			return LT;
		case 61: //"="
			return EQ;
		case 62: //">"
			if (len>1){
				switch(param.charAt(1)){
				case 61: return GE;
				}
			}
			return GT;
		default:
			return EQ;
		}
	}

	/**
	 * Removes exactly the prefix getOperation recognised, two characters for "<=", "<>" and ">="
	 * and one for "<", "=" and ">", so "<>abc" gives "abc"; null or empty input gives "".
	 */
	public static String getValue(String param){
		if (null == param){
			return "";
		}
		int len = param.length();
		if (len < 1){
			return "";
		}
		char firstChar = param.charAt(0);
		switch (firstChar) {
		case 60: //"<"
			if (len>1){
				switch(param.charAt(1)){
				case 61: return param.substring(2);
				case 62: return param.substring(2);
				}
			}
			return param.substring(1);
		case 61: //"="
			return param.substring(1);
		case 62: //">"
			if (len>1){
				switch(param.charAt(1)){
				case 61: return param.substring(2);
				}
			}
			return param.substring(1);
		default:
			return param;
		}
	}
}
