/*
 * Reads rule-manager settings from a string map: where the rules apply, whether heading cells are
 * skipped, and the decimal and digit-grouping symbols for numbers. The constructor assigns all
 * four fields through CommonParamProcessingFunctions readers, passing each key, the map and a
 * private default.
 */
package com.lorlarex.conditionalrules;

import java.util.Map;

public class ConditionalRulesManagerMacroParams {
	//=============================================================================================================================
	// Default values

	private static String        DEF_APPLIES_TO            = "All tables";
	private static boolean       DEF_SKIP_HEADING_CELLS    = true;
    private static char          DEF_DECIMAL_SYMBOL        = '.';
    private static String        DEF_DIGIT_GROUPING_SYMBOL = "";

	//=============================================================================================================================
	// Parsed macro parameters

	public String        appliesTo            = DEF_APPLIES_TO;
	public boolean       skipHeadingCells     = DEF_SKIP_HEADING_CELLS;
	/**
	 * This field has no initializer, so it holds the char zero until the constructor assigns it;
	 * the default passed there is '.'.
	 */
	public char          decimalSymbol;
	/**
	 * Initialised with a literal equal to DEF_DIGIT_GROUPING_SYMBOL, and later overwritten by the
	 * constructor.
	 */
	public String        digitGroupingSymbol  = "";
	
	//=============================================================================================================================
	// Methods

	public ConditionalRulesManagerMacroParams(final Map<String, String> parameters) {
		appliesTo         = CommonParamProcessingFunctions.readStringParamValue("applies-to", parameters, DEF_APPLIES_TO);
		skipHeadingCells  = CommonParamProcessingFunctions.readBooleanParamValue("skip-heading-cells", parameters, DEF_SKIP_HEADING_CELLS);
		decimalSymbol     = CommonParamProcessingFunctions.readDecimalSymbolParamValue("decimal-symbol", parameters, DEF_DECIMAL_SYMBOL);
		digitGroupingSymbol = CommonParamProcessingFunctions.readDigitGroupingSymbol("digit-grouping-symbol", parameters, DEF_DIGIT_GROUPING_SYMBOL);
	}
}
