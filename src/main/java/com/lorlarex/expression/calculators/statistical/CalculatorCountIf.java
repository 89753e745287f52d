/*
 * Counts how many arguments meet a single criterion, such as ">=5", "<>abc" or a plain value.
 * Calculate takes the criterion from the end of the flattened arguments. getValue strips any
 * leading operator, getOperation turns that operator into a code, and getCalculator builds the
 * matching comparison calculator. That calculator is then run once for each remaining value, and
 * each Boolean TRUE adds one to the count.
 */
package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.calculators.operators.CalculatorEqual;
import com.lorlarex.expression.calculators.operators.CalculatorGreater;
import com.lorlarex.expression.calculators.operators.CalculatorGreaterOrEqual;
import com.lorlarex.expression.calculators.operators.CalculatorLess;
import com.lorlarex.expression.calculators.operators.CalculatorLessOrEqual;
import com.lorlarex.expression.calculators.operators.CalculatorNotEqual;

/**
 * Counts the values of the range that meet the criteria given as the last parameter.
 * 
 * Usage: COUNTIF(range, criteria)
 */
public final class CalculatorCountIf extends CalculatorBase {
	/**
	 * Operator codes produced by getOperation and consumed by getCalculator. NONE comes only from
	 * an empty criterion string and is handled like EQ.
	 */
	public static final int NONE = 0;
	public static final int EQ = 1;
	public static final int NE = 2;
	public static final int LE = 3;
	public static final int LT = 4;
	public static final int GT = 5;
	public static final int GE = 6;

	public CalculatorCountIf(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams) throws CalculatorException {
		// Ranges are expanded into their cell values first, so the criterion is always the last
		// flattened element and every earlier one is a candidate. This is why at least two
		// elements are required.
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		if(null != objParams && objParams.length>=2){
			Object objValue = objParams[objParams.length-1];
			// For ">=5" this gives "5", while a null criterion becomes "".
			String strValue = null==objValue?"":getValue(objValue.toString());

			CalculatorBase calc = null;
			// A changed length means an operator prefix was removed. For example, ">=5" (3
			// characters) against "5" (1 character) selects GE and compares each value with the
			// string "5". Without a prefix, the original object rather than its string is compared
			// for equality.
			if (null != objValue && strValue.length() != objValue.toString().length()){
				int operation = getOperation(objValue.toString());
				calc = getCalculator(operation);
				objValue = strValue;
			} else {
				calc = getCalculator(EQ);
			}
			
			// Slot 1 holds the fixed criterion and slot 0 is overwritten with each candidate, so
			// one array serves every comparison.
			Object[] calcParams=new Object[2];
			calcParams[1]=objValue;
			long count=0;
			for(int i=0;i<objParams.length-1;++i){
				Object obj = objParams[i];
				Object objResult = null;
				
				calcParams[0] = obj;
				objResult = calc.Calculate(calcParams);
				// Only a Boolean TRUE counts; a null or non-Boolean result from the comparer adds
				// nothing.
				if(null != objResult && objResult instanceof Boolean && (Boolean)objResult){
					count += 1;
				}
			}
			return count;
		}
		return 0;
	}
	
	
	/**
	 * Each call builds a new comparer that uses this calculator's decimal and grouping symbols.
	 * NONE and any unknown code fall back to equality.
	 */
	public CalculatorBase getCalculator(int operation){
		CalculatorBase calc = null;
		switch(operation){
		case NONE:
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
		default:
			calc = new CalculatorEqual(decimalSymbol, digitGroupingSymbol);
			break;
		}
		return calc;
	}
	
	/**
	 * The two-character forms "<=", "<>" and ">=" are checked before the one-character "<", ">"
	 * and "=". Any other first character, as in "5", means EQ. The prefix lengths read here must
	 * match those getValue strips, and param must not be null.
	 */
	public static int getOperation(String param){
		int len = param.length();
		if(len<1){
			return NONE;
		}
		switch(param.charAt(0)){
		case '<':
			if (len>1){
				switch(param.charAt(1)){
				case '=':
					return LE;
				case '>':
					return NE;
				}
			}
			return LT;
		case '=':
			return EQ;
		case '>':
			if (len>1){
				switch(param.charAt(1)){
				case '=':
					return GE;
				}
			}
			return GT;
		default:
			return EQ;
		}
	}
	
	/**
	 * Returns the text after the operator prefix that getOperation recognises, so "<>abc" gives
	 * "abc" and "<" gives "". Text with no prefix comes back unchanged.
	 */
	public static String getValue(String param){
		if(null == param){
			return "";
		}
		int len = param.length();
		if(len<1){
			return "";
		}
		switch(param.charAt(0)){
		case '<':
			if (len>1){
				switch(param.charAt(1)){
				case '=':
					return param.substring(2);
				case '>':
					return param.substring(2);
				}
			}
			return param.substring(1);
		case '=':
			return param.substring(1);
		case '>':
			if (len>1){
				switch(param.charAt(1)){
				case '=':
					return param.substring(2);
				}
			}
			return param.substring(1);
		default:
			return param;
		}
	}

}
