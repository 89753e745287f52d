package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * SUBSTITUTE function: replaces every occurrence of old_text, or only the occurrence numbered
 * instance_num.
 */
public final class CalculatorSubstitute extends CalculatorBase {

	
	/** 
	 * Creates a CalculatorSubstitute object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorSubstitute(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}
	
	/** 
	 * Substitutes one set of text for another of your choosing 
	 * SUBSTITUTE(text, old_text, new_text, [instance_num]) 
	 * 
	 * Parameters 
	 * =========================
	 * text - the text in which you want to substitute characters. 
	 * old_text - the text you want to replace.  
	 * new_text  - the text you want to replace old_text with. 
	 * instance_num  - Optional. Specifies which occurrence of old_text you want to replace with new_text. 
	 *                 If you specify instance_num, substitution occurs only for that occurrence of old_text.
	 * @return - text - the text with old_text substituted by new_text.
	 */
	@Override
	public Object Calculate(Object[] objParams) {
	
		super.CheckForNotHavingRanges(objParams);
		
		// A wrong argument count or a non-integer instance_num gives an empty text.
		if(null == objParams ||
				 objParams.length != 3 && objParams.length !=4) {
			return new String("");
		}
		
		if(objParams.length == 4 &&
				!(Conversion.isLong(objParams[3], decimalSymbol, digitGroupingSymbol)))	{
			return new String("");
		}
		
		String text = objParams[0].toString(); 
		String old_text = objParams[1].toString();
		String new_text = objParams[2].toString();
		
		Long instance_num = null;
		String result;
		
		// With instance_num, only that 1-based occurrence changes. Without it, every occurrence
		// changes.
		if(4 == objParams.length)	{
			instance_num = Conversion.objectToLong(objParams[3], decimalSymbol, digitGroupingSymbol);
			result = replaceOneOccurrence(text, old_text, new_text, instance_num.intValue());
		}
		else	{
			result = replaceAllOccurrences(text, old_text, new_text);
		}
		
        return result;	
	}
	
	/**
	 * Replace all occurrences of <code>old_text</code> with <code>new_text</code> 
	 * in string <code>text</code>
	 * @param text Original string
	 * @param old_text String to be replaced with <code>new_text</code>
	 * @param new_text The new string.
	 * @return A new string which contains the results of replacing all occurrences of <code>old_text</code>
	 * with <code>new_text</code>.
	 */
    public static String replaceAllOccurrences(String text, String old_text, String new_text) 
    {
        // An empty old_text returns the text unchanged. indexOf would match "" at every index, and
        // startIndex would never advance, so the loop would never end.
        if(old_text.length() < 1)	{
        	return text;
        }
        
        StringBuffer sb     = new StringBuffer();
        int startIndex  = 0;
        int nextMatch   = -1;
        while(true)
        {
              // Matches are found left to right and never overlap, because the search resumes
              // after the replaced match. Replacing "aa" with "b" in "aaa" gives "ba".
              nextMatch = text.indexOf(old_text, startIndex);
              if(nextMatch < 0)
              {
            	  sb.append(text.substring(startIndex));
            	  break;
              }
              
              sb.append(text.substring(startIndex, nextMatch));
              sb.append(new_text);
              // The replacement text is never searched again, so a new_text that contains old_text
              // cannot cause repeated replacement.
              startIndex = nextMatch + old_text.length();          
        }
      
        return sb.toString();
    }
     
    /**
	 * Replace one specific occurrence of <code>old_text</code> with <code>new_text</code> 
	 * in string <code>text</code>
	 * @param text Original string
	 * @param old_text String to be replaced with <code>new_text</code>
	 * @param new_text The new string.
	 * @param instance_num Specifies which occurrence of old_text you want to replace with new_text.
	 * @return A new string which contains the results of replacing the <code>instance_num</code>th occurrence of <code>old_text</code>
	 * with <code>new_text</code>.
	 */
    private static String replaceOneOccurrence(String text, String old_text, String new_text, int instance_num) 
    {   	
        // An empty old_text returns the text unchanged, for the same reason as in
        // replaceAllOccurrences.
        if(old_text.length() < 1)	{
        	return text;
        }
        	
        int startIndex  = 0;
        int nextMatch   = -1;
        int count = 0;
        while(true)
        {
              nextMatch = text.indexOf(old_text, startIndex);
              
              if(nextMatch < 0)
              {
            	  break;
              }
              
              
              
              // Matches are counted from 1 and do not overlap. An instance_num of 0 or below, or
              // one larger than the number of matches, leaves the text unchanged.
              // SUBSTITUTE("a-b-c", "-", "+", 2) gives "a-b+c".
              count++;
              if(count != instance_num)	{
            	  startIndex = nextMatch + old_text.length();
            	  continue;
              }
              
              // The capacity is only an initial size. The buffer grows if needed.
              StringBuffer sb     = new StringBuffer(text.length() + new_text.length());
     
            	  sb.append(text.substring(0, nextMatch));
            	  sb.append(new_text);
            	  sb.append(text.substring(nextMatch + old_text.length()));

            	  return sb.toString();
              
        }
      
        return text;
    }    
    
}
