/*
 * Tests a rule can apply to a cell: numeric comparisons, text matches, blank checks, a
 * numeric-value check and a formula result.
 */
package com.lorlarex.conditionalrules;

public enum RuleCondition {
	ElementValueIsBetween,
	ElementValueIsNotBetween,
	ElementValueIsEqualTo,
	ElementValueIsNotEqualTo,
	ElementValueIsGreaterThan,
	ElementValueIsLessThan,
	ElementValueIsGreaterThanOrEqualTo,
	ElementValueIsLessThanOrEqualTo,
	
	ElementTextContains,
	ElementTextDoesNotContain,
	ElementTextBeginsWith,
	ElementTextEndsWith,
	
	ElementIsBlank,
	ElementIsNotBlank,

	ElementIsANumericValue,
	FormulaResultValueIsTrue
}
