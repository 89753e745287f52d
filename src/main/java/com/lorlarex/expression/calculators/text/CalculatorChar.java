package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CHAR function: turns a code from 1 to 255 into a one-character text. Every invalid input gives
 * an empty text rather than an error.
 */
public final class CalculatorChar extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorChar object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorChar(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * Returns the character specified by the code number from the character set. 
	 * This function is the reverse of the CODE function. 
	 * CHAR(number) 
	 * 
	 * Parameters 
	 * ======================
	 * number  The number from 1 to 255 specifying which character you want. 
	 * @return  Returns  a text - the character specified by the code number from the character set.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		super.CheckForNotHavingRanges(objParams);
		
		// A missing, null or extra argument gives an empty text.
		if(null == objParams || 1 != objParams.length || null == objParams[0])		{
			return new String("");
		}

		final Long codePoint = Conversion.objectToLong(objParams[0], decimalSymbol, digitGroupingSymbol);
		// Codes outside 1..255 give an empty text. Within that range toChars always yields a
		// single char, so taking element [0] loses nothing.
		if(codePoint < 1 || codePoint > 255)	{
			return new String("");
		}
		try	{
			return Character.toString(Character.toChars(codePoint.intValue())[0]);
		}
		catch (Exception e)	{
			return new String("");
		}
		
		
	}

}
