package com.lorlarex.conditionalrules;

import com.lorlarex.expression.NumericalExpressionMacroParams;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parameters of the conditional formatting macros into type safe values.
 * A missing parameter map, a missing or blank value, or a value not understood gives the default value.
 */
public final class CommonParamProcessingFunctions
{
	/** Value of colour parameters that keeps the element's own colour. */
	private static final String KEEP_ORIGINAL = "Keep original";

	/** Colour values accepted as they are: names (also highlight-*), #rgb, #rrggbb, rgb(...) and rgba(...). */
	private static final Pattern COLOR_VALUE = Pattern.compile("[a-zA-Z]+(-[a-zA-Z]+)?|#[0-9a-fA-F]{3}|#[0-9a-fA-F]{6}|rgba?\\([0-9., %]+\\)");

	/** rgb(r,g,b) as Confluence writes it. */
	private static final Pattern RGB = Pattern.compile("rgb\\(\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*\\)");

	/** CSS colour names (the basic ones and a few aliases), and the highlight colours of Confluence. */
	private static final Map<String, String> COLOR_NAMES = new HashMap<String, String>();

	static
	{
		String[] names = {
			"black", "#000000", "silver", "#c0c0c0", "gray", "#808080", "grey", "#808080", "white", "#ffffff",
			"maroon", "#800000", "red", "#ff0000", "purple", "#800080", "fuchsia", "#ff00ff", "magenta", "#ff00ff",
			"green", "#008000", "lime", "#00ff00", "olive", "#808000", "yellow", "#ffff00", "navy", "#000080",
			"blue", "#0000ff", "teal", "#008080", "aqua", "#00ffff", "cyan", "#00ffff", "orange", "#ffa500",
			"highlight-grey", "#f4f5f7", "highlight-red", "#ffebe6", "highlight-green", "#e3fcef",
			"highlight-blue", "#deebff", "highlight-yellow", "#fffae6" };
		for (int i = 0; i < names.length; i += 2)
		{
			COLOR_NAMES.put(names[i], names[i + 1]);
		}
	}

	private CommonParamProcessingFunctions()
	{
	}

	/**
	 * Returns the trimmed value of a parameter, or null when it is missing or blank.
	 */
	private static String readValue(String name, Map<String, String> parameters)
	{
		String value = null == parameters ? null : parameters.get(name);
		return null == value || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * Reads a string parameter, trimmed.
	 */
	public static String readStringParamValue(String name, Map<String, String> parameters, String defaultValue)
	{
		String value = readValue(name, parameters);
		return null == value ? defaultValue : value;
	}

	/**
	 * Reads a boolean parameter: "true" or "false" in any case.
	 */
	public static boolean readBooleanParamValue(String name, Map<String, String> parameters, boolean defaultValue)
	{
		String value = readValue(name, parameters);
		if ("true".equalsIgnoreCase(value))
		{
			return true;
		}
		if ("false".equalsIgnoreCase(value))
		{
			return false;
		}
		return defaultValue;
	}

	/**
	 * Reads the decimal symbol parameter as the numerical-expression macro does.
	 */
	public static char readDecimalSymbolParamValue(String name, Map<String, String> parameters, char defaultValue)
	{
		return NumericalExpressionMacroParams.readDecimalSymbol(null == parameters ? null : parameters.get(name), defaultValue);
	}

	/**
	 * Reads the digit grouping symbol parameter as the numerical-expression macro does (the space is a value).
	 */
	public static String readDigitGroupingSymbol(String name, Map<String, String> parameters, String defaultValue)
	{
		return NumericalExpressionMacroParams.readDigitGroupingSymbol(null == parameters ? null : parameters.get(name), defaultValue);
	}

	/**
	 * Reads an enumeration parameter by constant name or label, e.g. "ElementValueIsBetween" or
	 * "Element value is between": letters and digits compared in any case.
	 */
	private static <T extends Enum<T>> T readEnumParamValue(String name, Map<String, String> parameters, T defaultValue)
	{
		String value = readValue(name, parameters);
		if (null == value)
		{
			return defaultValue;
		}
		value = value.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		for (T constant : defaultValue.getDeclaringClass().getEnumConstants())
		{
			if (constant.name().toLowerCase().equals(value))
			{
				return constant;
			}
		}
		return defaultValue;
	}

	/**
	 * Reads the rule condition parameter.
	 */
	public static RuleCondition readRuleConditionParamValue(String name, Map<String, String> parameters, RuleCondition defaultValue)
	{
		return readEnumParamValue(name, parameters, defaultValue);
	}

	/**
	 * Reads a bold, italic or underline parameter.
	 */
	public static StyleApplicationType readStyleApplicationTypeParamValue(String name, Map<String, String> parameters, StyleApplicationType defaultValue)
	{
		return readEnumParamValue(name, parameters, defaultValue);
	}

	/**
	 * Reads a colour parameter: "Keep original" in any case gives exactly "Keep original"; otherwise a CSS colour
	 * value (name, #rgb, #rrggbb, rgb(...)) or a Confluence highlight colour (highlight-red etc.), as written.
	 * Any other value, which would break the style it is written into, gives the default value.
	 */
	public static String readColorParamValue(String name, Map<String, String> parameters, String defaultValue)
	{
		String value = readValue(name, parameters);
		if (null == value)
		{
			return defaultValue;
		}
		if (KEEP_ORIGINAL.equalsIgnoreCase(value))
		{
			return KEEP_ORIGINAL;
		}
		return COLOR_VALUE.matcher(value).matches() ? value : defaultValue;
	}

	/**
	 * Reads the minimum value type parameter of the 2-color scale.
	 */
	public static MinimumValueType readMinimumValueTypeParamValue(String name, Map<String, String> parameters, MinimumValueType defaultValue)
	{
		return readEnumParamValue(name, parameters, defaultValue);
	}

	/**
	 * Reads the maximum value type parameter of the 2-color scale.
	 */
	public static MaximumValueType readMaximumValueTypeParamValue(String name, Map<String, String> parameters, MaximumValueType defaultValue)
	{
		return readEnumParamValue(name, parameters, defaultValue);
	}

	/**
	 * Converts a colour to lowercase #rrggbb: #rgb, #rrggbb, rgb(r,g,b), a CSS colour name of the table above
	 * or a Confluence highlight colour, in any case.
	 * @return the colour as #rrggbb, or "" when it is not recognised
	 */
	public static String convertAnyColorToHex(String color)
	{
		if (null == color)
		{
			return "";
		}
		String value = color.trim().toLowerCase();
		if (value.matches("#[0-9a-f]{6}"))
		{
			return value;
		}
		if (value.matches("#[0-9a-f]{3}"))
		{
			return "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
		}
		Matcher matcher = RGB.matcher(value);
		if (matcher.matches())
		{
			int red = Integer.parseInt(matcher.group(1));
			int green = Integer.parseInt(matcher.group(2));
			int blue = Integer.parseInt(matcher.group(3));
			return red > 255 || green > 255 || blue > 255 ? "" : String.format("#%02x%02x%02x", red, green, blue);
		}
		String hex = COLOR_NAMES.get(value);
		return null == hex ? "" : hex;
	}
}
