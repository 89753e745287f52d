package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * MID function: takes num_chars characters starting at the 1-based position start_num.
 */
public final class CalculatorMid extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorMid object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorMid(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 *  Returns a specific number of characters from a text string starting at the position you specify.
	 * MID(text, start_num, num_chars) 
	 * 
	 * Parameters 
	 * ======================
	 * text - the text string containing the characters you want to extract.  
	 * start_num - the position of the first character you want to extract in text. Start_num must be greater than or equal to 1.
	 * num_chars        - specifies the number of characters you want MID to return from text. Num_chars must be 
	 *                                    greater than or equal to 0.
	 * @return  Returns  returns from text, starting at the position you specify by start_num.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		super.CheckForNotHavingRanges(objParams);
		
		super.CheckParams(objParams, 3);
		
		// Both numeric arguments must be integers, otherwise the result is the text "NaN".
		if(Conversion.isLong(objParams[1], decimalSymbol, digitGroupingSymbol) &&
				Conversion.isLong(objParams[2], decimalSymbol, digitGroupingSymbol))	{
		}
		else	{
			return "NaN";
		}
		
		int startNum = (int) Conversion.objectToLong(objParams[1], decimalSymbol, digitGroupingSymbol);
		int numChars = (int) Conversion.objectToLong(objParams[2], decimalSymbol, digitGroupingSymbol);

		String srcText = objParams[0].toString();
		
		// A start below 1 or a negative count gives "NaN". A count of 0 or an empty text gives an
		// empty text.
		if(startNum < 1 || numChars < 0)	{
			return "NaN";
		}
		
		if(0 == numChars || null == srcText || 0 ==srcText.length())	{
			return "";
		}
		
		// A start past the end gives an empty text.
		if(startNum > srcText.length())	{
			return "";
		}
		else	{
			// The end is clipped to the text length. MID("abcdef", 2, 3) is substring(1, 4), which
			// gives "bcd". MID("abc", 2, 10) gives "bc".
			return srcText.substring(startNum - 1, 
					Math.min(srcText.length(), startNum - 1 + numChars));
		}
		
	}
	
}
