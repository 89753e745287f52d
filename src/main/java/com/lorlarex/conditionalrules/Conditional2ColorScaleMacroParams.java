/*
 * Turns a map of macro parameters into the settings of a two-colour scale: a minimum and a
 * maximum, each with a value type, a value and a colour, plus the tables the scale applies to. The
 * constructor fills each public field by passing its parameter key, the whole map and the matching
 * class default to a CommonParamProcessingFunctions reader, and the reader it picks depends on the
 * field's type.
 */
package com.lorlarex.conditionalrules;

import java.util.Map;

public class Conditional2ColorScaleMacroParams {
	//===========================================================================================
	// Default values

	protected static MinimumValueType DEF_MINIMUM_VALUE_TYPE     = MinimumValueType.LowestValue;
	protected static String           DEF_MINIMUM_VALUE          = "";
	protected static String           DEF_MINIMUM_VALUE_COLOR    = "white";
	protected static MaximumValueType DEF_MAXIMUM_VALUE_TYPE     = MaximumValueType.HighestValue;
	protected static String           DEF_MAXIMUM_VALUE          = "";
	protected static String           DEF_MAXIMUM_VALUE_COLOR    = "green";
	protected static String           DEF_APPLIES_TO             = "All tables";

	//===========================================================================================
	// Parsed macro parameters

	// General settings
	public MinimumValueType minimumValueType  = DEF_MINIMUM_VALUE_TYPE;                 
	/**
	 * These initializers hold only until the constructor body runs, because the constructor
	 * reassigns all seven fields.
	 */
	public String           minimumValue      = DEF_MINIMUM_VALUE;     
	public String           minimumValueColor = DEF_MINIMUM_VALUE_COLOR;                    
	public MaximumValueType maximumValueType  = DEF_MAXIMUM_VALUE_TYPE;                 
	public String           maximumValue      = DEF_MAXIMUM_VALUE;
	public String           maximumValueColor = DEF_MAXIMUM_VALUE_COLOR;
	public String           appliesTo         = DEF_APPLIES_TO;

	//===========================================================================================
	// Methods

	public Conditional2ColorScaleMacroParams(final Map<String, String> parameters) {
		// The minimum and maximum types go through their own enum readers and the two colours
		// through the colour reader. The plain values and applies-to are read as strings.
		minimumValueType  = CommonParamProcessingFunctions.readMinimumValueTypeParamValue("minimum-value-type", parameters, Conditional2ColorScaleMacroParams.DEF_MINIMUM_VALUE_TYPE);
		minimumValue      = CommonParamProcessingFunctions.readStringParamValue          ("minimum-value",       parameters, Conditional2ColorScaleMacroParams.DEF_MINIMUM_VALUE);
		minimumValueColor = CommonParamProcessingFunctions.readColorParamValue           ("minimum-value-color", parameters, Conditional2ColorScaleMacroParams.DEF_MINIMUM_VALUE_COLOR);
		maximumValueType  = CommonParamProcessingFunctions.readMaximumValueTypeParamValue("maximum-value-type",  parameters, Conditional2ColorScaleMacroParams.DEF_MAXIMUM_VALUE_TYPE);
		maximumValue      = CommonParamProcessingFunctions.readStringParamValue          ("maximum-value",       parameters, Conditional2ColorScaleMacroParams.DEF_MAXIMUM_VALUE);
		maximumValueColor = CommonParamProcessingFunctions.readColorParamValue           ("maximum-value-color", parameters, Conditional2ColorScaleMacroParams.DEF_MAXIMUM_VALUE_COLOR);
		appliesTo         = CommonParamProcessingFunctions.readStringParamValue          ("applies-to",          parameters, Conditional2ColorScaleMacroParams.DEF_APPLIES_TO);
	}
}
