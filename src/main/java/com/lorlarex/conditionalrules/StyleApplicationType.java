/*
 * Per-style choice: leave the style as it is, add it, or strip it.
 */
package com.lorlarex.conditionalrules;

public enum StyleApplicationType {
	KeepOriginal,
    ApplyStyle,
    RemoveStyle,
}
