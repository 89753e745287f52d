/*
 * Kinds of value that can set the maximum end of a range.
 */
package com.lorlarex.conditionalrules;

public enum MaximumValueType {
	HighestValue,
	Number,
	Percent,
	Formula,
	Percentile,
}
