package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * REPLACE function: deletes num_chars characters at the 1-based position start_num, then inserts
 * new_text there.
 */
public final class CalculatorReplace extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorReplace object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorReplace(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 *  Replaces part of a text string with a different text string.
	 * REPLACE(old_text, start_num, num_chars, new_text) 
	 * 
	 * Parameters 
	 * ======================
	 * old_text - the text for which you want to replace some characters.  
	 * start_num  -the position of the character in old_text that you want to 
	 *            replace with new_text. Start_num must be greater than or equal to 1.
	 * num_chars  - the number of characters in old_text that you want Replace to replace with new_text. Num_chars must be 
	 *                                    greater than or equal to 0.
	 * new_text  -  the text that will replace characters in old_text. 
	 * @return  Returns the text string created by replacing characters in text.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		super.CheckParams(objParams, 4);
		super.CheckForNotHavingRanges(objParams);
		
		// A non-integer position or count, a start below 1, or a negative count gives an empty
		// text.
		if(!(Conversion.isLong(objParams[1], decimalSymbol, digitGroupingSymbol)) ||
				!(Conversion.isLong(objParams[2], decimalSymbol, digitGroupingSymbol)))	{
			return new String("");
		}
		
		String old_text = objParams[0].toString();
		Long start_num = Conversion.objectToLong(objParams[1], decimalSymbol, digitGroupingSymbol);
		Long num_chars = Conversion.objectToLong(objParams[2], decimalSymbol, digitGroupingSymbol);
		String new_text = objParams[3].toString();
		
		if(start_num < 1 || num_chars < 0)	{
			return "";
		}
		
		StringBuffer strBuff = new StringBuffer(old_text);
		
		// Deletion runs only when the start lies inside the text. StringBuffer.delete clamps an
		// end past the length.
		if(start_num <= old_text.length() && num_chars.longValue() != 0)	{
			strBuff.delete(
					start_num.intValue() - 1, 
					start_num.intValue() - 1 + num_chars.intValue());
		}
		
		// This check uses the buffer after deletion, so a start beyond the remaining text appends
		// new_text. REPLACE("abcdef", 2, 3, "XY") deletes (1, 4) to leave "aef" and then inserts
		// to give "aXYef". REPLACE("abc", 5, 1, "X") gives "abcX".
		if(start_num > strBuff.length())	{
			strBuff.append(new_text);
		}
		else	{
			strBuff.insert(start_num.intValue() - 1, new_text);
		}

		return strBuff.toString();
	}
	
}
