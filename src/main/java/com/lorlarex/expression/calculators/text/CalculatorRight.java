package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * RIGHT function: returns the last num_chars characters, with a default of 1.
 */
public final class CalculatorRight extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorRight object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorRight(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 *  Returns the last character or characters in a text string, based on the number of characters specified.
	 * RIGHT(text, [num_chars]) 
	 * 
	 * Parameters 
	 * ======================
	 * text - the string that contains the characters you want to extract.   
	 * num_chars  - the number of characters you want RIGHT to extract. Num_chars must be greater than or equal to 0. 
	 *                             Optional - if omitted, 1 is assumed.
	 * @return  Returns the last character or characters in a text string, based on the number of characters specified
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		super.CheckForNotHavingRanges(objParams);
		
		// A wrong argument count, a non-integer count or a negative count gives the text "NaN".
		if(null == objParams || 1 != objParams.length && 2 != objParams.length) {
			return "NaN";
		}
		
		long numOfChars = 1;
		if (2 == objParams.length) {
			if (false == Conversion.isLong(objParams[1], decimalSymbol,
					digitGroupingSymbol)) {
				return "NaN";
			} else {
				numOfChars = Conversion.objectToLong(objParams[1], decimalSymbol,
						digitGroupingSymbol);
				if (numOfChars < 0) {
					return "NaN";
				}
			}
		}

		String srcText = objParams[0].toString();
		
		// A count of 0 or an empty source text gives an empty text.
		if(0 == numOfChars || null == srcText || 0 == srcText.length())	{
			return "";
		}
		
		// A count at or above the length returns the whole text. Otherwise the slice starts length
		// minus count chars in: RIGHT("abcd", 2) is substring(2, 4), which gives "cd".
		if(numOfChars >= srcText.length())	{
			return srcText;
		}
		else	{
			return srcText.substring(srcText.length() - (int)numOfChars, srcText.length());
		}
	}

}
