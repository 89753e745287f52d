/*
 * Defines a rule: processWholeText may edit the parsed document first, then processElements
 * receives the [table][row][cell] subject grid.
 */
package com.lorlarex.conditionalrules;

import com.lorlarex.expression.MathTextResolver;
import com.lorlarex.expression.PageContentProvider;

import org.jsoup.nodes.Document;

public interface IConditionalRule {
	void processWholeText(Document doc);
	void processElements(RuleSubject[][][] ruleSubjects, PageContentProvider pageContentProvider, MathTextResolver i18n);
}
