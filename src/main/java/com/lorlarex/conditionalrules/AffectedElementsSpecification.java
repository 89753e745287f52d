package com.lorlarex.conditionalrules;

import com.lorlarex.expression.MacroHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an affected-elements string into a type and an inclusive min/max range. Any input that
 * does not parse leaves the object as Self with min and max at -1.
 */
public class AffectedElementsSpecification {
	//=== Affected elements specification types ===================================================================    
    public static enum SpecificationType {
    	Self,
    	A_B,
    	One_Two
    }
    
    /**
     * min and max stay -1 unless a range parses fully. They carry meaning only for A_B and
     * One_Two.
     */
    protected SpecificationType specificationType = SpecificationType.Self;
    protected int min					   		   = -1;
    protected int max							   = -1;
    
    public SpecificationType getSpecificationType() { return specificationType; }
    public int               getMin()               { return min;               }
    public int               getMax()               { return max;               }
    
	public AffectedElementsSpecification(final String affectedElements) {
		this.specificationType = SpecificationType.Self;
		this.min                                   = -1;
		this.max                                   = -1;
    
		// Null or empty input keeps the Self defaults set just above.
		if (null == affectedElements || affectedElements.length() < 1) return;
		
		// The match ignores case, so "self" and "SELF" also select Self.
		if (affectedElements.equalsIgnoreCase("Self")) {
			this.min                  = -1;
			this.max                  = -1;
            this.specificationType = SpecificationType.Self;
            return;
		} else if (AffectedElementsSpecification.matchesRegexp(affectedElements, "[a-zA-Z]+:[a-zA-Z]+")) {
			// Inserted value is in the format such as "B:AH"
			int startIndex      = 0;
			int endIndex        = affectedElements.indexOf(":", startIndex);
			if (endIndex < 0) return;   // Format error

			String strFirstColumnIndex = affectedElements.substring(startIndex, endIndex);
			startIndex          = endIndex + 1;
			endIndex            = affectedElements.length();
			if (endIndex <= startIndex) return;  // Format error

			String strLastColumnIndex = affectedElements.substring(startIndex, endIndex);
			int firstColumnIndex   = -1;
			int lastColumnIndex    = -1;
			try {
				// If either conversion throws, the fields keep their Self defaults, because they
				// are assigned only after both conversions succeed.
				firstColumnIndex   = MacroHelper.getExcelColumnNumber(strFirstColumnIndex);
				lastColumnIndex    = MacroHelper.getExcelColumnNumber(strLastColumnIndex);
			} catch (final Exception e) {
			    // Format error
			    return;
			}
			
			// Reversed ranges are normalised so that min <= max. For example, "AH:B" yields the
			// same range as "B:AH".
			if (lastColumnIndex < firstColumnIndex) {
			    final int tmp = lastColumnIndex;
			    lastColumnIndex  = firstColumnIndex;
			    firstColumnIndex = tmp;
			}
			
			this.min = firstColumnIndex;
			this.max = lastColumnIndex;
            this.specificationType = SpecificationType.A_B;
            return;
		} else if (AffectedElementsSpecification.matchesRegexp(affectedElements, "[0-9]+:[0-9]+")) {
			// Inserted value is in the format such as "2:4"
			int startIndex      = 0;
			int endIndex        = affectedElements.indexOf(":", startIndex);
			if (endIndex < 0) return;   // Format error

			String strFirstRowIndex = affectedElements.substring(startIndex, endIndex);
			startIndex          = endIndex + 1;
			endIndex            = affectedElements.length();
			if (endIndex <= startIndex) return;  // Format error

			String strLastRowIndex = affectedElements.substring(startIndex, endIndex);
			int firstRowIndex   = -1;
			int lastRowIndex    = -1;
			try {
				// A number too large for int makes parseInt throw, so "99999999999:1" falls back
				// to Self. The numbers are stored as written, with no offset applied.
				firstRowIndex   = Integer.parseInt(strFirstRowIndex);
				lastRowIndex    = Integer.parseInt(strLastRowIndex);
			} catch (final Exception e) {
			    // Format error
			    return;
			}
			
			// "4:2" is swapped to min 2, max 4.
			if (lastRowIndex < firstRowIndex) {
                final int tmp = lastRowIndex;
                lastRowIndex  = firstRowIndex;
                firstRowIndex = tmp;
            }
			
			this.min = firstRowIndex;
			this.max = lastRowIndex;
            this.specificationType = SpecificationType.One_Two;
            return;
		} else {
			// Wrong format: do nothing
			return;
		}
	}
	
	/**============================================================================================================
     * Returns true if the input string is matched by the one (and only one) regular expression given in the input.
     * False will be returned if the input string is null, or has no length, or the input regular expression is null
     * or has no length, or the input string is not matched by the input regular expression.
     *
     *
     * @param str    Input string which we want to test
     * @param regexp Regular expression to be used for testing the input string.
     * @return <code>true</code> if the input string is matched by the one (and only one) regular expression given
     *         in the input; <code>false</code> otherwise.
     *         In particular, <code>true</code> will be returned if and only if:
     *         <ul>
     *            <li>         the input string is not null and has non-zero length; and
     *            <li>         the input regular expression is not null and has non-zero length; and
     *            <li>         the input string is matched by the input regular expression.
     *         </ul>
     */
    protected static boolean matchesRegexp(final String str, final String regexp) {
        if (null == str || str.length() < 1) return false;
        if (null == regexp || regexp.length() < 1) return false;
        // matches() requires the whole string to fit the pattern, so "2:4x" is rejected instead of
        // matching in part.
        final Pattern p = Pattern.compile(regexp);
        final Matcher m = p.matcher(str);
        if      (m.matches()) return true;
        else                  return false;
    }
}
