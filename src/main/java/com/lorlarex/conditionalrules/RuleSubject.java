package com.lorlarex.conditionalrules;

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
}
