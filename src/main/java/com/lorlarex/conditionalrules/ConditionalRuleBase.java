/*
 * Holds the settings that conditional rules share: where a rule applies, which elements it
 * affects, whether it stops when true, the bold, italic and underline handling, the text and
 * background colours, the replacement text and the number-format symbols. The only constructor
 * assigns every field, so each construction overwrites the field initializers.
 */
package com.lorlarex.conditionalrules;

public abstract class ConditionalRuleBase implements IConditionalRule {
	protected String                         appliesTo                   = "All tables";
	protected AffectedElementsSpecification  affectedElementsSpecification= null;
	protected boolean                        stopIfTrue                  = false;
	protected StyleApplicationType           bold                        = StyleApplicationType.KeepOriginal;
	protected StyleApplicationType           italic                      = StyleApplicationType.KeepOriginal;
	protected StyleApplicationType           underline                   = StyleApplicationType.KeepOriginal;
	protected String                         textColor                   = "Keep original";
	protected String                         backgroundColor             = "Keep original";
	protected String                         replacementText             = "Keep original";
    protected char                           decimalSymbol               = '.';
    protected String                         digitGroupingSymbol         = "";
    
	//============================================================================================================
	/**
	 * Constructor.
	 */
	public ConditionalRuleBase(final String  appliesTo,   final String affectedElements,      final boolean stopIfTrue,
                               final StyleApplicationType bold,          final StyleApplicationType italic,          final StyleApplicationType underline,
							   final String  textColor,   final String backgroundColor,       final String  replacementText,
							   final char    decimalSymbol, final String digitGroupingSymbol) {
		this.appliesTo              = appliesTo;
		// The affected-elements string is parsed once here. Null, empty, "Self" or any
		// unrecognised form gives type Self with min and max of -1. "4:2" gives One_Two with min 2
		// and max 4. Letter pairs such as "B:AH" give A_B, using Excel column numbers that are
		// sorted the same way.
		this.affectedElementsSpecification  = new AffectedElementsSpecification(affectedElements);
		this.stopIfTrue             = stopIfTrue;
		this.textColor              = textColor;
		this.bold                   = bold;
		this.italic                 = italic;
		this.underline              = underline;
		this.backgroundColor        = backgroundColor;
		this.replacementText        = replacementText;
		this.decimalSymbol          = decimalSymbol;
		this.digitGroupingSymbol    = digitGroupingSymbol;
	}

	//============================================================================================================

}
