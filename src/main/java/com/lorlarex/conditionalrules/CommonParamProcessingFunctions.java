package com.lorlarex.conditionalrules;

import java.util.Map;

/** SKELETON: to be written. */
public final class CommonParamProcessingFunctions
{
	public static String readStringParamValue(String name, Map<String, String> parameters, String defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static boolean readBooleanParamValue(String name, Map<String, String> parameters, boolean defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static char readDecimalSymbolParamValue(String name, Map<String, String> parameters, char defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static String readDigitGroupingSymbol(String name, Map<String, String> parameters, String defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static RuleCondition readRuleConditionParamValue(String name, Map<String, String> parameters, RuleCondition defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static StyleApplicationType readStyleApplicationTypeParamValue(String name, Map<String, String> parameters, StyleApplicationType defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static String readColorParamValue(String name, Map<String, String> parameters, String defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static MinimumValueType readMinimumValueTypeParamValue(String name, Map<String, String> parameters, MinimumValueType defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static MaximumValueType readMaximumValueTypeParamValue(String name, Map<String, String> parameters, MaximumValueType defaultValue) { throw new UnsupportedOperationException("TODO"); }
	public static String convertAnyColorToHex(String color) { throw new UnsupportedOperationException("TODO"); }
}
