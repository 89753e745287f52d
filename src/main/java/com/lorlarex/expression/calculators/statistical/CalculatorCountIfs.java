package com.lorlarex.expression.calculators.statistical;

import com.lorlarex.expression.VariableRange;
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
 * Applies the criteria to cells across multiple ranges and counts the number of times all criteria are "TRUE".
 * 
 * Usage: COUNTIFS(range1, criteria1, ...)
 */
public final class CalculatorCountIfs extends CalculatorBase {
	//CONSTANTS
	public static final int NONE = 0;
	public static final int EQ = 1;
	public static final int NE = 2;
	public static final int LE = 3;
	public static final int LT = 4;
	public static final int GT = 5;
	public static final int GE = 6;

	//CTOR
	public CalculatorCountIfs(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	
	//OVERRIDES
	public Object Calculate(Object[] objParams) throws CalculatorException {
		// Parameters must come in (range, criteria) pairs. Fewer than two, or an odd count, gives
		// 0. Nothing is flattened yet, because each range must stay whole to be paired with its
		// criteria.
		if(null != objParams && objParams.length>=2 && objParams.length%2==0){
			Object[] objRanges = null;
			Object[] objCriterias = null;
			
			//Prepare Ranges=[] and Criterias=[] arrays from the (range, criteria) pairs
			{
				int numOfCriterias = objParams.length/2;
				objRanges = new Object[numOfCriterias];
				objCriterias = new Object[numOfCriterias];
				
				for(int i=0; i<numOfCriterias; ++i){
					// Pair i sits at positions 2i and 2i+1. With four parameters, the ranges are
					// at 0 and 2 and the criteria at 1 and 3.
					objRanges[i]=objParams[i*2];
					objCriterias[i]=objParams[i*2+1];
					
					//The range of each pair must be a VariableRange and the criteria must not be. If not then it's error and we return 0;
					if(!(objRanges[i] instanceof VariableRange) || objCriterias[i] instanceof VariableRange){
						// A single malformed pair makes the whole result 0. The pair is not just
						// skipped.
						return 0L;
					}
				}
			}
			
			//Prepare flattened ranges, comparers and criteria values for each pair
			CalculatorBase[] calcComparers;
			Object[][] arrRanges;
			Object[] arrCriterias;
			{
				int numOfCriterias = objRanges.length;
				calcComparers = new CalculatorBase[numOfCriterias];
				arrRanges = new Object[numOfCriterias][];
				arrCriterias = new Object[numOfCriterias];
				
				for(int i=0; i<numOfCriterias; ++i){
					//Flatten the range through Conversion.objectArrayWithRangesToFlatObjectArray; use single-dimentional array with one element;
					Object[] tmpObj = new Object[1];
					tmpObj[0] = objRanges[i];
					// Each range is flattened on its own, so index j refers to the same position
					// in every range.
					arrRanges[i] = Conversion.objectArrayWithRangesToFlatObjectArray(tmpObj);
					// Every range must flatten to the same length as the first. A null or a
					// mismatch gives 0. The null test comes first, so arrRanges[0] is never null
					// past this point.
					if(null == arrRanges[i] || arrRanges[i].length != arrRanges[0].length){
						return 0L;
					}
					
		      	    //Prepare comparer to compare values; length of Ranges=[] and Criterias=[] is same; Let's use it in 'for' loop
					Object objValue = objCriterias[i];
					String strValue = null==objValue?"":getValue(objValue.toString());
					
					// Same prefix detection as COUNTIF. If stripping shortened the text, an
					// operator was given and the stripped string becomes the criterion.
					if (null != objValue && strValue.length() != objValue.toString().length()){
						int operation = getOperation(objValue.toString());
						calcComparers[i] = getCalculator(operation);
						arrCriterias[i] = strValue;
					} else {
						calcComparers[i] = getCalculator(EQ);
						// Without an operator, the criteria object is kept unchanged, so a number
						// is still compared as a number.
						arrCriterias[i] = objValue;
					}
				}
			}
			
			//INNER LOOP;
			{
				// One argument array is reused for every comparison, and both slots are
				// overwritten before each call.
				Object[] calcComparerParams = new Object[2];
				long resCount = 0;
				
				//Counting 'TRUE' of comparers and do loop by Ranges[]
				//Number of elements in ranges arrays should be same.
				//Should find length for Ranges[0] element, it's enough because arrRanges[i].length should be same for all 'i';
				int rangeElemCount = null==arrRanges[0]?0:arrRanges[0].length;
				
				// Example: ranges {1,5,9} and {"a","b","a"} with criteria ">2" and "a". Position 0
				// fails ">2", position 1 fails "a", and only position 2 passes both, giving 1.
				for(int j=0; j<rangeElemCount; ++j){
					//loop by Criterias[]; If all 'true' then increase 'resCount'
					boolean bResult = true;
					for(int i=0; i<objCriterias.length; ++i){
						//Run comparer for each pair
						calcComparerParams[1] = arrCriterias[i];
						Object objParam = arrRanges[i][j];
						
						calcComparerParams[0] = objParam;
						Object objComparerResult = calcComparers[i].Calculate(calcComparerParams);
						
						if(null == objComparerResult || !(objComparerResult instanceof Boolean) || !(Boolean)objComparerResult){
							//result of this comparison (j row) not true; it's enough to do not do other comparisons for current 'j-row';
							bResult = false;
							break;
						}
					}
					if(bResult){
						resCount += 1;
					}
				}//end for(j)
				
				return resCount;
				
			}//end INNER'LOOP'
		}
		return 0L;
	}
	
	
	/**
	 * NONE and unknown codes fall back to equality.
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
	 * Same prefix mapping as COUNTIF. param must not be null.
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
	 * Must strip exactly the prefix getOperation recognises, because Calculate detects an operator
	 * by the length change.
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
