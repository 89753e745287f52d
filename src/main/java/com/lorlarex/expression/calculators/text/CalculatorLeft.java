package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * LEFT function: returns the first num_chars characters, with a default of 1.
 */
public final class CalculatorLeft extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorLeft object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorLeft(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 *  Returns the first character or characters in a text value, based on the number of characters you specify.
	 * LEFT(text, [num_chars]) 
	 * 
	 * Parameters 
	 * ======================
	 * text - is a text expression that contains the character 
	 * num_chars  - the number of characters you want LEFT to return. Num_chars must be greater than or equal to 0. 
	 *                                   Optional - if omitted, 1 is assumed.
	 * @return  Returns  the first character or characters in a text value, based on the number of characters you specify
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		super.CheckForNotHavingRanges(objParams);
		
		// Invalid input gives the text "NaN", not an error. This covers a wrong argument count, a
		// non-integer count or a negative count.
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
		
		// If the count reaches the length, the whole text is returned. Past this point the count
		// is below the length, so the int cast cannot overflow. LEFT("abcd", 2) gives "ab".
		if(numOfChars >= srcText.length())	{
			return srcText;
		}
		else	{
			return srcText.substring(0, (int) numOfChars);
		}
	}

}
