/*
 * Reads the parameters of a single conditional rule from a string map: the condition and its two
 * values, where the rule applies and which elements it affects, whether it stops when true, three
 * style switches, two colours and a replacement text. Each public field starts at its private
 * static default. The constructor then replaces every field with the result of a
 * CommonParamProcessingFunctions reader, chosen by the field's type and given the key, the map and
 * that default.
 */
package com.lorlarex.conditionalrules;

import java.util.Map;

public class ConditionalRuleMacroParams {
	//=============================================================================================================================
	// Constant values

	public static String        VALUE_WHOLE_TEXT             = "Whole text";
	public static String        VALUE_ALL_TABLES             = "All tables";

	//=============================================================================================================================
	// Default values

	private static RuleCondition DEF_RULE_CONDITION       = RuleCondition.ElementValueIsEqualTo;
	private static String        DEF_VALUE_1              = "";
	private static String        DEF_VALUE_2              = "";
	private static String        DEF_APPLIES_TO           = VALUE_ALL_TABLES;
	/**
	 * AffectedElementsSpecification compares "Self" case-insensitively, so this default parses to
	 * type Self with min and max of -1.
	 */
	private static String        DEF_AFFECTED_ELEMENTS    = "Self";
	private static boolean       DEF_STOP_IF_TRUE         = false;
	private static StyleApplicationType DEF_BOLD         = StyleApplicationType.KeepOriginal;
	private static StyleApplicationType DEF_ITALIC       = StyleApplicationType.KeepOriginal;
	private static StyleApplicationType DEF_UNDERLINE    = StyleApplicationType.KeepOriginal;
	/**
	 * These "Keep original" strings and the KeepOriginal style defaults equal the initial values
	 * of the matching fields in ConditionalRuleBase.
	 */
	private static String        DEF_TEXT_COLOR           = "Keep original";
	private static String        DEF_BACKGROUND_COLOR     = "Keep original";
	private static String        DEF_REPLACEMENT_TEXT     = "Keep original";

	//=============================================================================================================================
	// Parsed macro parameters

	public RuleCondition        ruleCondition       = DEF_RULE_CONDITION;
	public String               value1              = DEF_VALUE_1;
	public String               value2              = DEF_VALUE_2;
	public String               appliesTo           = DEF_APPLIES_TO;
	public String               affectedElements    = DEF_AFFECTED_ELEMENTS;
	public boolean              stopIfTrue          = DEF_STOP_IF_TRUE;
	public StyleApplicationType styleBold           = DEF_BOLD;
	public StyleApplicationType styleItalic         = DEF_ITALIC;
	public StyleApplicationType styleUnderline      = DEF_UNDERLINE;
	public String               textColor           = DEF_TEXT_COLOR;
	public String               backgroundColor     = DEF_BACKGROUND_COLOR;
	public String               replacementText     = DEF_REPLACEMENT_TEXT;

	//=============================================================================================================================
	// Methods

	public ConditionalRuleMacroParams(final Map<String, String> parameters) {
		// Every field is reassigned here in declaration order. No call receives another call's
		// result, so the order carries no dependency between the reads.
		ruleCondition    = CommonParamProcessingFunctions.readRuleConditionParamValue     ("rule-condition",    parameters, ConditionalRuleMacroParams.DEF_RULE_CONDITION);
		value1           = CommonParamProcessingFunctions.readStringParamValue            ("value-1",           parameters, ConditionalRuleMacroParams.DEF_VALUE_1);
		value2           = CommonParamProcessingFunctions.readStringParamValue            ("value-2",           parameters, ConditionalRuleMacroParams.DEF_VALUE_2);
		appliesTo        = CommonParamProcessingFunctions.readStringParamValue            ("applies-to",        parameters, ConditionalRuleMacroParams.DEF_APPLIES_TO);
		affectedElements = CommonParamProcessingFunctions.readStringParamValue            ("affected-elements", parameters, ConditionalRuleMacroParams.DEF_AFFECTED_ELEMENTS);
		// stop-if-true is the only value read as a boolean. The three style keys go through the
		// StyleApplicationType reader, and the two colours go through the colour reader rather
		// than being read as plain strings.
		stopIfTrue       = CommonParamProcessingFunctions.readBooleanParamValue           ("stop-if-true",      parameters, ConditionalRuleMacroParams.DEF_STOP_IF_TRUE);
		styleBold        = CommonParamProcessingFunctions.readStyleApplicationTypeParamValue("style-bold",      parameters, ConditionalRuleMacroParams.DEF_BOLD);
		styleItalic      = CommonParamProcessingFunctions.readStyleApplicationTypeParamValue("style-italic",    parameters, ConditionalRuleMacroParams.DEF_ITALIC);
		styleUnderline   = CommonParamProcessingFunctions.readStyleApplicationTypeParamValue("style-underline", parameters, ConditionalRuleMacroParams.DEF_UNDERLINE);
		textColor        = CommonParamProcessingFunctions.readColorParamValue             ("text-color",        parameters, ConditionalRuleMacroParams.DEF_TEXT_COLOR);
		backgroundColor  = CommonParamProcessingFunctions.readColorParamValue             ("background-color",  parameters, ConditionalRuleMacroParams.DEF_BACKGROUND_COLOR);
		replacementText  = CommonParamProcessingFunctions.readStringParamValue            ("replacement-text",  parameters, ConditionalRuleMacroParams.DEF_REPLACEMENT_TEXT);
	}
}
