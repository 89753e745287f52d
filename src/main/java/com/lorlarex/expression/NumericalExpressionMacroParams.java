package com.lorlarex.expression;

import java.util.Map;

/**
 * Represents macro parameters.
 * Type safe structure.
 */
public class NumericalExpressionMacroParams {
	
	/**
	 * Represents "Expression placement" macro parameter.
	 */
	public enum ExpressionPlacementKind {
		SINGLE_EXPRESSION,
		IN_CURLY_BRACES,
		IN_SQUARE_BRACES
	}
	/**
	 * Represents "Outer values source" macro parameter.<br>
	 * Where do we take values of the variables with?
	 */
	public enum OuterValuesSource {		
		MACRO_BODY,		
		CURRENT_CONFLUENCE_PAGE,
		OTHER_CONFLUENCE_PAGE
	}
	
	// default parameter values
	private static ExpressionPlacementKind DEF_PLACEMENT = ExpressionPlacementKind.SINGLE_EXPRESSION;
	private static OuterValuesSource DEF_SOURCE = OuterValuesSource.MACRO_BODY;
	private static char DEF_DECIMAL_SYMBOL = '.';
	private static String DEF_DIGIT_GROUPING_SYMBOL = "";
	private static int DEF_DECIMAL_PLACES = 340;
	private static boolean DEF_SHOW_RESULT_ONLY = true;
	private static boolean DEF_LOAD_MACRO_DYNAMICALLY = false;
	private static boolean DEF_BACKWARD_COMPATIBILITY_MODE = false;
	
	/**
	 * Every constructor branch assigns this, so it is never null and the brace switches below
	 * cannot fail.
	 */
	public ExpressionPlacementKind placement;
	public char decimalSymbol;
	public String digitGroupingSymbol = "";
	public OuterValuesSource outerValuesSource;
	public int decimalPlaces;
	public boolean showResultOnly;
	public boolean loadMacroDynamically;
	/**
	 * Set only when source is "Other page" and a non-empty page name is given; otherwise it stays
	 * null.
	 */
	public String otherConfluencePage;
	
	public boolean backwardCompatibilityMode = false;
	
	/**
	 * For SINGLE_EXPRESSION both braces are a space.
	 */
	public char getOpenBrace() {
		switch (placement) {
		case IN_CURLY_BRACES: {
			return '{';
		}
		case IN_SQUARE_BRACES: {
			return '[';
		}
		default: {
			return ' ';
		}
		}
	}
	public char getCloseBrace() {
		switch (placement) {
		case IN_CURLY_BRACES: {
			return '}';
		}
		case IN_SQUARE_BRACES: {
			return ']';
		}
		default: {
			return ' ';
		}
		}
	}
	
	/**
	 * Constructs a NumericalExpressionMacroParams object from untyped
	 * string key-value map, which actually contains parameters.
	 * Here parameters are converted into type-safe values.
	 * @param parameters to be converted
	 */
	public NumericalExpressionMacroParams(Map<String, String> parameters) {
		
		String value = null;
		
		value = parameters.get("expression-placement");
		
		// Placement labels must match exactly, apart from surrounding whitespace. Any other value,
		// or a missing one, gives SINGLE_EXPRESSION.
		if (value != null && value.trim().equals("Single expression")) {
			placement = ExpressionPlacementKind.SINGLE_EXPRESSION;
		} else if (value != null && 
				value.trim().equals("Text and expressions in curly braces")) {
			placement = ExpressionPlacementKind.IN_CURLY_BRACES;
		} else if (value != null && 
				value.trim().equals("Text and expressions in square braces")) {
			placement = ExpressionPlacementKind.IN_SQUARE_BRACES;
		} else {
			placement = DEF_PLACEMENT;
		}
		
		value = parameters.get("outer-values-source");
		// "Macro body" and "Page content" are case-sensitive, while "Current page" and "Other
		// page" ignore case.
		if (value != null && value.trim().equals("Macro body")) {
			outerValuesSource = OuterValuesSource.MACRO_BODY;			
		} else if (value != null && 
				(value.trim().equals("Page content") ||
				 value.trim().equalsIgnoreCase("Current page"))
				) {
			outerValuesSource = OuterValuesSource.CURRENT_CONFLUENCE_PAGE;
		} else if (value != null &&
				value.trim().equalsIgnoreCase("Other page")) {
			outerValuesSource = OuterValuesSource.OTHER_CONFLUENCE_PAGE;
			
			value = parameters.get("other-confluence-page");
			// An empty or missing page name falls back to the current page, not to the MACRO_BODY
			// default.
			if (null != value && 0 < value.length()) {
				this.otherConfluencePage = value;
				outerValuesSource = OuterValuesSource.OTHER_CONFLUENCE_PAGE;
			} else {
				//No outer confluence page was set, fall back to the current page
				outerValuesSource = OuterValuesSource.CURRENT_CONFLUENCE_PAGE;
			
				
			}
			
		} else {
			outerValuesSource = DEF_SOURCE;
		}
		
		decimalSymbol = readDecimalSymbol(parameters.get("decimal-symbol"), DEF_DECIMAL_SYMBOL);
		
		digitGroupingSymbol = readDigitGroupingSymbol(parameters.get("digit-grouping-symbol"), DEF_DIGIT_GROUPING_SYMBOL);
		
		value = parameters.get("decimal-places");
		try {
			// Any parse failure, including non-numeric text or an int overflow, gives the default.
			// Negative numbers are accepted as they are.
			decimalPlaces = null == value ? DEF_DECIMAL_PLACES : Integer.parseInt(value.trim());
		} catch (Exception ex) {
			decimalPlaces = DEF_DECIMAL_PLACES;
		}
		
		value = parameters.get("show-result-only");
		// Only "true" or "false", ignoring case, are recognised. Anything else keeps the default
		// of true.
		if (value != null && value.trim().equalsIgnoreCase("true")) {
			showResultOnly = true;
		} else if (value != null && value.trim().equalsIgnoreCase("false")) {
			showResultOnly = false;
		} else {
			showResultOnly = DEF_SHOW_RESULT_ONLY;
		}
		
		value = parameters.get("load-macro-dynamically");
		if (value != null && value.trim().equalsIgnoreCase("true")) {
			loadMacroDynamically = true;
		} else if (value != null && value.trim().equalsIgnoreCase("false")) {
			loadMacroDynamically = false;
		} else {
			loadMacroDynamically = DEF_LOAD_MACRO_DYNAMICALLY;
		}
		
		
		value = parameters.get("backward-compatibility-mode");

		if (value != null && value.trim().equalsIgnoreCase("true")) {
			backwardCompatibilityMode = true;
		} else if (value != null && value.trim().equalsIgnoreCase("false")) {
			backwardCompatibilityMode = false;
		} else {
			backwardCompatibilityMode = DEF_BACKWARD_COMPATIBILITY_MODE;
		}
		
	}
	
	/**
	 * Reads a decimal symbol parameter value: "." or ".(dot)", "," or ",(comma)".
	 * @param value parameter value, may be null
	 * @param defaultValue returned for any other value
	 * @return the decimal symbol
	 */
	public static char readDecimalSymbol(String value, char defaultValue) {
		// The value is trimmed, so " , " reads as ','. The "(dot)" and "(comma)" labels are
		// accepted only when the feature flag is on.
		if (value != null && (value.trim().equals(".") || 
				(Features.BETTER_READ_PARAM_VALUES && value.trim().equalsIgnoreCase(".(dot)")))) {
			return '.';
		} else if (value != null && (value.trim().equals(",") || 
				(Features.BETTER_READ_PARAM_VALUES && value.trim().equalsIgnoreCase(",(comma)")))) {
			return ',';
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Reads a digit grouping symbol parameter value: " " or " (space)", "." or ".(dot)",
	 * "," or ",(comma)", "'" or "'(apostrophe)".
	 * @param value parameter value, may be null; the space is not trimmed
	 * @param defaultValue returned for any other value
	 * @return the digit grouping symbol
	 */
	public static String readDigitGroupingSymbol(String value, String defaultValue) {
		// The space check does not trim, because trimming would turn " " into an empty string. The
		// single-character forms also compare untrimmed, so " ." gives the default.
		if (null != value && 
				(value.equals(" ") || (Features.BETTER_READ_PARAM_VALUES && value.equalsIgnoreCase(" (space)")))) {
			return " ";
		} else if (null != value && 
				(value.equals(".") || (Features.BETTER_READ_PARAM_VALUES && value.trim().equalsIgnoreCase(".(dot)")))) {
			return ".";
		} else if (null != value && 
				(value.equals(",") || (Features.BETTER_READ_PARAM_VALUES && value.trim().equalsIgnoreCase(",(comma)")))) {
			return ",";
		} else if (null != value && 
				(value.equals("'") || (Features.BETTER_READ_PARAM_VALUES && value.trim().equalsIgnoreCase("'(apostrophe)")))) {
			return "'";
		} else {
			return defaultValue;
		}
	}
	
	
}
