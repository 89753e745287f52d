/*
 * Kinds of value that can set the minimum end of a range.
 */
package com.lorlarex.conditionalrules;

public enum MinimumValueType {
	LowestValue,
    Number,
    Percent,
    Formula,
    Percentile,
}
