package com.lorlarex.conditionalrules;

/**
 * One cell in the rule grid plus the styles the rules chose for it. The "Keep original" strings
 * and KeepOriginal leave the cell unchanged.
 */
public class RuleSubject {
	public Object subject = null;
	public String originalValue = null;
	public String newValue = null;
	public boolean ruleApplied = false;
	public boolean shouldContinueRuleProcessing = true;
	public StyleApplicationType bold = StyleApplicationType.KeepOriginal;
	public StyleApplicationType italic = StyleApplicationType.KeepOriginal;
	public StyleApplicationType underline = StyleApplicationType.KeepOriginal;
	public String textColor = "Keep original";
	public String backgroundColor = "Keep original";
	public String replacementText = "Keep original";

	public RuleSubject(Object subject, String originalValue) {
		this.subject = subject;
		this.originalValue = originalValue;
	}

	/** Rows of the largest of the tables: a later table may be larger than the first. */
	public static int maxRowCount(RuleSubject[][][] tables) {
		int count = 0;
		for (RuleSubject[][] table : tables) {
			count = Math.max(count, null == table ? 0 : table.length);
		}
		return count;
	}

	/** Columns of the widest of the tables, as their first rows have them. */
	public static int maxColumnCount(RuleSubject[][][] tables) {
		int count = 0;
		for (RuleSubject[][] table : tables) {
			// processRules pads every row of a table to one length, so the first row stands for
			// all of them.
			count = Math.max(count, null == table || 0 == table.length ? 0 : table[0].length);
		}
		return count;
	}
}
