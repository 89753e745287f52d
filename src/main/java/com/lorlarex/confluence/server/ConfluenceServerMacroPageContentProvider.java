/*
 * Supplies the expression engine with page text: the macro's own page, a page named by
 * otherConfluencePage, or any page looked up by id or space and title, each returned in storage
 * form and in rendered form. setChangableParams loads the per-macro state and clears the cached
 * own and outer pages; initOwnPage and initOuterPage then fill a storage string and a rendered
 * string and skip the work once both are non-empty. Every rendering records the ConversionContext
 * it used in conversionContexts, keyed by the rendered string. replaceMacroDefinitionsWithString
 * can then re-render text taken from that string in the same page context. Rendered macro results
 * go through the shared MacroResultCache under keys built by makeKeyFromMacroDef, so a macro
 * already rendered is returned from the cache instead of being rendered again.
 */
package com.lorlarex.confluence.server;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XhtmlTimeoutException;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.ConversionContextCreator;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.user.User;
import com.lorlarex.expression.Features;
import com.lorlarex.expression.MacroHelper;
import com.lorlarex.expression.MacroResultCache;
import com.lorlarex.expression.MathTextResolver;
import com.lorlarex.expression.PageContentProvider;
import com.lorlarex.expression.VariableValue;
import com.lorlarex.expression.exceptions.ExpressionCalculationException;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * <p>
 * Confluence Server implementation of {@link PageContentProvider}: gives the calculation access to the content
 * of the page that the expression goes to, and of other pages it refers to.
 * </p> 
 */
public class ConfluenceServerMacroPageContentProvider implements PageContentProvider
{
	/**
	 * Fixed storage-format page body. initOwnPage uses it in place of the entity's real body only
	 * when Features.TEST_BIG_PAGE is set; nothing else in the class reads it.
	 */
	private String testString = "<ac:layout><ac:layout-section ac:type=\"two_equal\"><ac:layout-cell>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<p><strong style=\"font-size: 20.0px;\">Release Dates and CRQ's</strong></p>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<table class=\"relative-table wrapped\" style=\"width: 78.05%;\"><colgroup><col style=\"width: 17.52%;\" /><col style=\"width: 18.1%;\" /><col style=\"width: 26.14%;\" /><col style=\"width: 38.21%;\" /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th>Environment</th>\r\n" + 
			"<th>Release Date</th>\r\n" + 
			"<th>PCF Change Ticket</th>\r\n" + 
			"<th colspan=\"1\">CSHOSTED Change Ticket</th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td style=\"text-align: center;\"><strong>Pre Prod &amp; Prod Prep</strong></td>\r\n" + 
			"<td>\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><time datetime=\"2019-02-12\" />&nbsp;</p></div></td>\r\n" + 
			"<td>\r\n" + 
			"<p><span style=\"color: black;\"><a href=\"https://remedy.examplecorp.example/arsys/servlet/ViewFormServlet?form=CHG%3AInfrastructure+Change&amp;server=itsm&amp;eid=CRQ000000362111\">CRQ000000429415</a></span></p>\r\n" + 
			"<p><span style=\"color: black;\"><a href=\"https://remedy.examplecorp.example/arsys/servlet/ViewFormServlet?form=CHG%3AInfrastructure+Change&amp;server=itsm&amp;eid=CRQ000000362113\">CRQ000000429314</a></span></p></td>\r\n" + 
			"<td colspan=\"1\"><a href=\"https://remedy.examplecorp.example/arsys/servlet/ViewFormServlet?form=CHG%3AInfrastructure+Change&amp;server=itsm&amp;eid=CRQ000000374098\">CRQ000000443816</a></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td style=\"text-align: center;\" colspan=\"1\"><strong>Prod</strong></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><time datetime=\"2019-02-13\" />&nbsp;</p></div></td>\r\n" + 
			"<td colspan=\"1\"><span style=\"color: black;\"><a href=\"https://remedy.examplecorp.example/arsys/servlet/ViewFormServlet?form=CHG%3AInfrastructure+Change&amp;server=itsm&amp;eid=CRQ000000371684\">CRQ000000441010</a></span></td>\r\n" + 
			"<td colspan=\"1\"><a href=\"https://remedy.examplecorp.example/arsys/servlet/ViewFormServlet?form=CHG%3AInfrastructure+Change&amp;server=itsm&amp;eid=CRQ000000374100\">CRQ000000443906</a></td></tr></tbody></table>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p></ac:layout-cell><ac:layout-cell>\r\n" + 
			"<p><strong>Page Index</strong></p>\r\n" + 
			"<ol>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Document_Objectives\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Document Objectives</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Risk_Type\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Risk Type</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Executive_Release_Summary\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Executive Release Summary</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Release_Content\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Release Content</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li>\r\n" + 
			"<p><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"QA_Test_Results\"><ac:link-body><span style=\"color: rgb(0,0,0);\">QA Test Results</span></ac:link-body></ac:link>&nbsp;&nbsp;</span></u></p></li>\r\n" + 
			"<li>\r\n" + 
			"<p><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"QA Bug Fixes\"><ac:link-body><span style=\"color: rgb(0,0,0);\">QA Bug Fixes</span> </ac:link-body></ac:link><br /></span></u></p></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Defects_Logged\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Defects Logged</span></ac:link-body></ac:link>&nbsp;</span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Validation_Scenarios\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Validation Scenarios&nbsp;for PP and Prod</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Release_Testing_Strategy\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Release Testing Strategy</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Browser_Strategy\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Browser Strategy</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Performance_Test\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Performance Test Plan and Results</span></ac:link-body></ac:link></span></u></li>\r\n" + 
			"<li><u><span style=\"color: rgb(0,0,0);\"><ac:link ac:anchor=\"Leadership_Approvals\"><ac:link-body><span style=\"color: rgb(0,0,0);\">Leadership Approvals</span></ac:link-body></ac:link></span></u></li></ol></ac:layout-cell></ac:layout-section><ac:layout-section ac:type=\"single\"><ac:layout-cell>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<hr />\r\n" + 
			"<h2><strong>Document Objectives&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"09ad82a3-80ac-486e-bce9-94b24618c12f\"><ac:parameter ac:name=\"\">Document_Objectives</ac:parameter></ac:structured-macro></strong></h2>\r\n" + 
			"<p>The main goal of the document is to collect information in one place, all the information related to the entire scope of QA work for the PC Release. Wherever a related separate document is referenced in this document, a hyperlink is provided.</p>\r\n" + 
			"<p><br /></p></ac:layout-cell></ac:layout-section><ac:layout-section ac:type=\"two_equal\"><ac:layout-cell>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<p><strong style=\"font-size: 20.0px;\">Risk Type&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"5fe90869-c564-43eb-9d67-96192183460a\"><ac:parameter ac:name=\"\">Risk_Type</ac:parameter></ac:structured-macro></strong></p>\r\n" + 
			"<p><sub><span style=\"color: rgb(255,0,0);\"><strong><span style=\"color: rgb(51,153,102);\">Engineering&nbsp;Managers will update for their teams, and Overall&nbsp;Risk will be calculated&nbsp;by the&nbsp;formula once all values are present. </span></strong></span></sub></p>\r\n" + 
			"<p><sub><span style=\"color: rgb(255,0,0);\"><strong><span style=\"color: rgb(51,153,102);\">See guideline to the right for Risk Levels</span></strong></span></sub></p><ac:task-list>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>13</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><sub><strong><ac:link><ri:user ri:userkey=\"8ae42edb5ac0bc5b015b8f62215801da\" /></ac:link></strong></sub></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>25</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><strong><sub><span style=\"color: rgb(255,0,0);\"><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e2ee1120a8\" /></ac:link></span></sub></strong></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>14</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><sub><span style=\"color: rgb(255,0,0);\"><strong><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e31dad34ce\" /></ac:link></strong></span></sub></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"</ac:task-list>\r\n" + 
			"<table class=\"relative-table wrapped\"><colgroup><col /><col /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th style=\"text-align: center;\" colspan=\"1\">Team</th>\r\n" + 
			"<th style=\"text-align: center;\" colspan=\"1\">Risk Factor</th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>BattleCat</td>\r\n" + 
			"<td colspan=\"1\">4</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">Warriors</td>\r\n" + 
			"<td colspan=\"1\">4</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">BattleUnicorn</td>\r\n" + 
			"<td colspan=\"1\">4</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">IceDragon</td>\r\n" + 
			"<td colspan=\"1\">4</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">Agni</td>\r\n" + 
			"<td colspan=\"1\">4</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">Morpheus</td>\r\n" + 
			"<td colspan=\"1\">4</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<th colspan=\"1\"><strong>Over All Risk</strong></th>\r\n" + 
			"<th colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p><ac:macro ac:name=\"numerical-expression\"><ac:parameter ac:name=\"outer-values-source\">Page content</ac:parameter><ac:parameter ac:name=\"load-macro-dynamically\">true</ac:parameter><ac:parameter ac:name=\"atlassian-macro-output-type\">INLINE</ac:parameter><ac:rich-text-body>\r\n" + 
			"<p>min(Table2.B2:B8)</p></ac:rich-text-body></ac:macro>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p></div></th></tr></tbody></table>\r\n" + 
			"<p>Will this change affect the Volume of Traffic to any partners&rsquo; upstream or downstream systems?</p>\r\n" + 
			"<p>Will this change require an update to a Disaster Recovery Plan?</p>\r\n" + 
			"<p>Will this change require an update to a Service Level Agreement(SLA)?</p>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p></ac:layout-cell><ac:layout-cell>\r\n" + 
			"<p><strong>Risk Level Summary from CM:</strong></p>\r\n" + 
			"<p><strong>HIGH&nbsp;</strong>(Risk Level 1)</p>\r\n" + 
			"<ul>\r\n" + 
			"<li>Potential for customer impact</li>\r\n" + 
			"<li>Potential for service outage or market open impact</li>\r\n" + 
			"<li>Not successfully implemented in the past (e.g. new technology or difficult environment)</li></ul>\r\n" + 
			"<p><strong>MEDIUM</strong>&nbsp;(Risk Level 3)</p>\r\n" + 
			"<ul>\r\n" + 
			"<li>Low potential for customer impact</li>\r\n" + 
			"<li>Low potential for service outage or market open impact</li>\r\n" + 
			"<li>Successfully implemented in the past</li>\r\n" + 
			"<li>Backout plan exists</li></ul>\r\n" + 
			"<p><strong>LOW</strong>&nbsp;(Risk Level 4)</p>\r\n" + 
			"<ul>\r\n" + 
			"<li>No potential for customer impact</li>\r\n" + 
			"<li>No potential for service outage or market open impact</li>\r\n" + 
			"<li>Successfully implemented in the past</li>\r\n" + 
			"<li>Backout plan exists</li></ul>\r\n" + 
			"<p><strong>ROUTINE</strong>&nbsp;(Risk level 5)</p>\r\n" + 
			"<ul>\r\n" + 
			"<li>Documentation purposes only</li>\r\n" + 
			"<li>Informational purposes only</li></ul></ac:layout-cell></ac:layout-section><ac:layout-section ac:type=\"single\"><ac:layout-cell>\r\n" + 
			"<div class=\"wiki-content\">\r\n" + 
			"<h1><strong><br /></strong></h1>\r\n" + 
			"<h1><strong>Executive Release Summary&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"d373d202-69ee-456e-86ed-c55b4e67c65c\"><ac:parameter ac:name=\"\">Executive_Release_Summary</ac:parameter></ac:structured-macro></strong></h1>\r\n" + 
			"<h2><strong>Features</strong></h2>\r\n" + 
			"<p><strong>These stories represent work toward features, not necessarily features delivered&nbsp;</strong></p><ac:structured-macro ac:name=\"panelbox\" ac:schema-version=\"2\" ac:macro-id=\"57f8973a-d3e0-4298-b947-c1ad7e0022c0\"><ac:parameter ac:name=\"id\">1</ac:parameter><ac:parameter ac:name=\"title\">What Data Does This Query Pull?</ac:parameter><ac:rich-text-body>\r\n" + 
			"<h6 style=\"text-align: center;\">All <u>scope </u>linked to the monthly release that meet the following criteria:</h6>\r\n" + 
			"<h6 style=\"text-align: center;\">Status is NOT : Obsolete, Summary : Summary !~ TECH and Summary !~ QA: and Summary !~ EUS and Summary !~ SPIKE and Summary !~ Regression and Summary !~Testing and Summary !~Validation</h6><ac:structured-macro ac:name=\"pivot-table\" ac:schema-version=\"1\" ac:macro-id=\"834f7ebc-30e8-4003-a0e6-ac3dd632832e\"><ac:parameter ac:name=\"hideTotal\">true</ac:parameter><ac:parameter ac:name=\"literalseparator\">, </ac:parameter><ac:parameter ac:name=\"column\">epic name&sbquo;Key&sbquo;Summary&sbquo;team (examplecorp)</ac:parameter><ac:parameter ac:name=\"datepattern\">dd M yy</ac:parameter><ac:parameter ac:name=\"decimalseparator\">Point (.)</ac:parameter><ac:parameter ac:name=\"id\">1536160843488_-1902751063</ac:parameter><ac:parameter ac:name=\"sort\">false</ac:parameter><ac:parameter ac:name=\"worklog\">5|8|w d h m|w d h m</ac:parameter><ac:parameter ac:name=\"type\" /><ac:parameter ac:name=\"version\">3</ac:parameter><ac:parameter ac:name=\"vvpattern\">v</ac:parameter><ac:rich-text-body>\r\n" + 
			"<p><br /></p><ac:structured-macro ac:name=\"table-filter\" ac:schema-version=\"1\" ac:macro-id=\"e916bf97-a828-4298-8afb-cccd9567dc1e\"><ac:parameter ac:name=\"sparkName\">Sparkline</ac:parameter><ac:parameter ac:name=\"datepattern\">dd M yy</ac:parameter><ac:parameter ac:name=\"id\">1535026575171_629179971</ac:parameter><ac:parameter ac:name=\"limitHeight\">0</ac:parameter><ac:parameter ac:name=\"worklog\">5|8|w d h m|w d h m</ac:parameter><ac:parameter ac:name=\"isOR\">AND</ac:parameter><ac:parameter ac:name=\"separator\">Point (.)</ac:parameter><ac:rich-text-body><ac:structured-macro ac:name=\"jira\" ac:schema-version=\"1\" ac:macro-id=\"bc3530a3-552a-4c3c-b24f-ed796132339b\"><ac:parameter ac:name=\"server\">Example Corp JIRA</ac:parameter><ac:parameter ac:name=\"columns\">key,summary,team (examplecorp),epic name,team,priority,issuelinks</ac:parameter><ac:parameter ac:name=\"maximumIssues\">99</ac:parameter><ac:parameter ac:name=\"jqlQuery\">project = &quot;Portfolio Connect&quot; AND issuetype = story AND fixversion = &quot;PC Rel: 19.02&quot; AND status not in (obsolete) AND summary !~ TECH AND summary !~ QA: AND summary !~ EUS AND summary !~ SPIKE AND summary !~ Regression AND summary !~ Testing AND summary !~ Validation and &quot;Epic Link&quot; is not EMPTY ORDER BY cf[10006] ASC, status ASC               </ac:parameter><ac:parameter ac:name=\"serverId\">e4d531f6-caf2-3f41-ae86-9b909b12db68</ac:parameter></ac:structured-macro></ac:rich-text-body></ac:structured-macro>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p></ac:rich-text-body></ac:structured-macro>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p></ac:rich-text-body></ac:structured-macro>\r\n" + 
			"<h2 class=\"auto-cursor-target\"><strong>Bugs</strong></h2>\r\n" + 
			"<p><strong>These bugs were identified during this release's regression/UAT testing phase, but were not resolved in this release</strong></p><ac:structured-macro ac:name=\"panelbox\" ac:schema-version=\"2\" ac:macro-id=\"6f8d7c60-dc46-4300-87ce-9499a66c1798\"><ac:parameter ac:name=\"id\">1</ac:parameter><ac:parameter ac:name=\"title\">What Data Does This Query Pull?</ac:parameter><ac:rich-text-body>\r\n" + 
			"<h6 style=\"text-align: center;\">All <u>bugs</u> with affectedVersion = <em>this release</em> and status not Done or Obsolete and Component = AP: PC</h6>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p><ac:structured-macro ac:name=\"pivot-table\" ac:schema-version=\"1\" ac:macro-id=\"5ba493d9-7c27-484d-9540-1e1eaa6a09f8\"><ac:parameter ac:name=\"hideTotal\">true</ac:parameter><ac:parameter ac:name=\"literalseparator\">, </ac:parameter><ac:parameter ac:name=\"column\">epic name&sbquo;Key&sbquo;Summary&sbquo;team (examplecorp)</ac:parameter><ac:parameter ac:name=\"datepattern\">dd M yy</ac:parameter><ac:parameter ac:name=\"decimalseparator\">Point (.)</ac:parameter><ac:parameter ac:name=\"id\">1536161167558_189831486</ac:parameter><ac:parameter ac:name=\"sort\">false</ac:parameter><ac:parameter ac:name=\"worklog\">5|8|w d h m|w d h m</ac:parameter><ac:parameter ac:name=\"type\" /><ac:parameter ac:name=\"version\">3</ac:parameter><ac:parameter ac:name=\"vvpattern\">v</ac:parameter><ac:rich-text-body>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p><ac:structured-macro ac:name=\"table-filter\" ac:schema-version=\"1\" ac:macro-id=\"a310f7f8-7c6d-4799-9af7-40d110875ad4\"><ac:parameter ac:name=\"sparkName\">Sparkline</ac:parameter><ac:parameter ac:name=\"datepattern\">dd M yy</ac:parameter><ac:parameter ac:name=\"id\">1535038194627_1716144597</ac:parameter><ac:parameter ac:name=\"limitHeight\">0</ac:parameter><ac:parameter ac:name=\"worklog\">5|8|w d h m|w d h m</ac:parameter><ac:parameter ac:name=\"isOR\">AND</ac:parameter><ac:parameter ac:name=\"separator\">Point (.)</ac:parameter><ac:rich-text-body><ac:structured-macro ac:name=\"jira\" ac:schema-version=\"1\" ac:macro-id=\"bd591f77-7775-4418-83fe-3b04490b246d\"><ac:parameter ac:name=\"server\">Example Corp JIRA</ac:parameter><ac:parameter ac:name=\"columns\">key,summary,team (examplecorp)</ac:parameter><ac:parameter ac:name=\"maximumIssues\">1000</ac:parameter><ac:parameter ac:name=\"jqlQuery\">issuetype = Bug AND affectedVersion = &quot;PC Rel: 19.02&quot; AND status not in (Done,obsolete) AND Component = &quot;AP: PC&quot;            </ac:parameter><ac:parameter ac:name=\"serverId\">e4d531f6-caf2-3f41-ae86-9b909b12db68</ac:parameter></ac:structured-macro></ac:rich-text-body></ac:structured-macro>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p></ac:rich-text-body></ac:structured-macro>\r\n" + 
			"<p class=\"auto-cursor-target\"><br /></p></ac:rich-text-body></ac:structured-macro>\r\n" + 
			"<p><strong><br /></strong></p>\r\n" + 
			"<h2><strong>Release Content&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"67084450-fc2c-41b3-ade5-d497be3f72f0\"><ac:parameter ac:name=\"\">Release_Content</ac:parameter></ac:structured-macro></strong></h2>\r\n" + 
			"<h3><u><a href=\"https://jira.examplecorp.example/projects/PC/versions/43509\">PC Release 19.02 Contents in Jira</a></u></h3>\r\n" + 
			"<p><u><br /></u></p>\r\n" + 
			"<h2><strong>QA Test Results&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"10cd6715-64fe-4490-b282-a14e7f801b0e\"><ac:parameter ac:name=\"\">QA_Test_Results</ac:parameter></ac:structured-macro></strong></h2>\r\n" + 
			"<p><sub><span style=\"color: rgb(51,153,102);\">Updated by Teams Automated Report&nbsp;</span></sub></p><ac:task-list>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>23</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e31dad34ce\" /></ac:link></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"</ac:task-list>\r\n" + 
			"<table class=\"relative-table wrapped\" style=\"width: 38.26%;\"><colgroup><col style=\"width: 37.01%;\" /><col style=\"width: 62.98%;\" /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th style=\"text-align: center;\">Team</th>\r\n" + 
			"<th style=\"text-align: center;\">Results</th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>BattleCat / Warriors</td>\r\n" + 
			"<td rowspan=\"4\">\r\n" + 
			"<p><strong><strong><strong><strong><strong><strong><br /></strong></strong></strong></strong></strong></strong></p><br />\r\n" + 
			"<p><strong><strong><strong><strong><strong><strong><strong><ac:link><ri:attachment ri:filename=\"QA Test Results 19.02.docx\" /></ac:link><br /></strong></strong></strong></strong></strong></strong></strong></p>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><br /></p></div></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>BattleUnicorn</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>\r\n" + 
			"<p>IceDragon / Agni</p></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">Morpheus</td></tr></tbody></table>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<h2><strong>QA-Bug-Fixes Applied During Regression Window&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"d8ebae21-465d-4a41-ba28-7e3833fd4db0\"><ac:parameter ac:name=\"\">QA Bug Fixes</ac:parameter></ac:structured-macro></strong></h2>\r\n" + 
			"<p><strong>Any QA Bug Fixes that require a change to the QA main environment during the testing period must come through a Product Owner or Engineering Manager by Front Door Request (JW = sapc prod), and the Product Owner and Engineering Manager must be in agreement.&nbsp; These QA Bug Fixes will be communicated to PC-FeatureTeams so that all teams can decide whether they need to re-test.<br /></strong></p>\r\n" + 
			"<table class=\"wrapped relative-table\" style=\"width: 76.26%;\"><colgroup><col style=\"width: 7.86%;\" /><col style=\"width: 10.11%;\" /><col style=\"width: 33.77%;\" /><col style=\"width: 40.39%;\" /><col style=\"width: 7.86%;\" /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th>Team</th>\r\n" + 
			"<th>Front Door Request</th>\r\n" + 
			"<th>\r\n" + 
			"<p>Jira Issue / Pull Request</p></th>\r\n" + 
			"<th colspan=\"1\">Description</th>\r\n" + 
			"<th colspan=\"1\">Reporter</th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>BattleCat / Warriors</td>\r\n" + 
			"<td>\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><a href=\"https://jira.examplecorp.example/browse/ASTSAVESD-1134\" class=\"issue-link\">ASTSAVESD-1134</a></p>\r\n" + 
			"<p><span><br /></span></p></div></td>\r\n" + 
			"<td>\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p>Jira</p>\r\n" + 
			"<p><a class=\"issue-link\" href=\"https://jira.examplecorp.example/browse/PC-33638\">PC-33638</a></p>\r\n" + 
			"<p>PR</p>\r\n" + 
			"<p><a href=\"https://bitbucket.examplecorp.example/projects/AD00006751/repos/pcwebui/pull-requests/404/overview\">https://bitbucket.examplecorp.example/projects/AD00006751/repos/pcwebui/pull-requests/404/overview</a></p>\r\n" + 
			"<p><br /></p></div></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p style=\"white-space: normal;\">Firm Overview: No Data Displayed for Widgets Sourced By FirmCoCSummary for time periods longer than actual firm performance date</p>\r\n" + 
			"<p>Expected Result:</p>\r\n" + 
			"<p>For any time period where the FirmCoCSummary service returns data, the dashboard should display the data returned from the service.</p>\r\n" + 
			"<p>Actual Result:</p>\r\n" + 
			"<p>The dashboard displays No Data for a time period where the start date is longer than firm peformance start date</p>\r\n" + 
			"<p><span>PCWebUI version 56.61.500.1</span></p></td>\r\n" + 
			"<td colspan=\"1\">John Doe</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\"><span>BattleCat / Warriors</span></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><a class=\"issue-link\" href=\"https://jira.examplecorp.example/browse/ASTSAVESD-1180\">ASTSAVESD-1180</a></p>\r\n" + 
			"<p>and</p>\r\n" + 
			"<p><a href=\"https://jira.examplecorp.example/browse/ASTSAVESD-1192\" class=\"issue-link\">ASTSAVESD-1192</a></p></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p>Jira</p>\r\n" + 
			"<p><a href=\"https://jira.examplecorp.example/browse/PC-33773\" class=\"issue-link\">PC-33773</a></p>\r\n" + 
			"<p>PR</p>\r\n" + 
			"<p><br /></p></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><ins>Expected Result</ins></p>\r\n" + 
			"<p>Advisor would be able to view Positions from Client Overview and Meeting Book for the same day, and see the same Total Value for the Account and each position in the Web view and Print (pdf) view</p>\r\n" + 
			"<p><ins>Actual Result</ins></p>\r\n" + 
			"<p>Print View of the Positions Summary displays the &quot;Value&quot; property instead of the &quot;TotalValue&quot; property for the Account Total Row, each component Total row, and for each individual position.</p>\r\n" + 
			"<p>Details of issue are documented here:&nbsp;<a title=\"Follow link\" rel=\"nofollow\" href=\"https://jira.examplecorp.example/browse/ASTSAVESD-1180\" class=\"external-link\">https://jira.examplecorp.example/browse/ASTSAVESD-1180</a>&nbsp;</p>\r\n" + 
			"<p><span>PCWebUI version 56.61.500.3</span></p></td>\r\n" + 
			"<td colspan=\"1\">John Doe</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><span>BattleUnicorn</span></p>\r\n" + 
			"<p><span><br /></span></p></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><span>None</span></p></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><span>None</span></p></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><span>None</span></p>\r\n" + 
			"<p><br /></p></td>\r\n" + 
			"<td colspan=\"1\">None</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>IceDragon / Agni</td>\r\n" + 
			"<td>\r\n" + 
			"<p><a href=\"https://jira.examplecorp.example/servicedesk/customer/portal/14/ASTSAVESD-1163\">ASTSAVESD-1163</a></p></td>\r\n" + 
			"<td>\r\n" + 
			"<p>JIRA</p>\r\n" + 
			"<p><a href=\"https://jira.examplecorp.example/browse/PC-17384\">PC-17384</a></p>\r\n" + 
			"<p>PR</p>\r\n" + 
			"<p><a href=\"https://bitbucket.examplecorp.example/projects/AD00006751/repos/pcwebui/pull-requests/408/overview\">https://bitbucket.examplecorp.example/projects/AD00006751/repos/pcwebui/pull-requests/408/overview</a></p>\r\n" + 
			"<p><span><br /></span></p></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p>Billing Overview: (Previous Billing Period) 'Transmit All Fees' bulk action should exclude all 'Projected' invoices for Accounts and Account groups;</p>\r\n" + 
			"<p>Expected Result:</p>\r\n" + 
			"<p>For any previous period (not current period), all invoices in a non Pending state should appear in the Excluded tab of the Transmit modal. If an Account Group has only Account Invoices which do not have a Pending status, then the Account Group and Account(s) should both appear in the Excluded tab of the transmit modal.</p>\r\n" + 
			"<p>Actual Result:</p>\r\n" + 
			"<p>For Account Groups which only have Accounts with non Pending status invoices, the Account appears in the 'Excluded' tab as expected; however, the Account Group incorrectly displays in the 'Fees to Transmit' tab.</p></td>\r\n" + 
			"<td colspan=\"1\">Jane Roe</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><span>Morpheus</span></p>\r\n" + 
			"<p><span><br /></span></p></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><span>None</span></p></div></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><span>None</span></p></td>\r\n" + 
			"<td colspan=\"1\">None</td>\r\n" + 
			"<td colspan=\"1\">None</td></tr></tbody></table>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<p><strong style=\"font-size: 20.0px;\">Defects Logged&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"fdf6b343-e182-4ebd-a949-1f67a15ac4da\"><ac:parameter ac:name=\"\">Defects_Logged</ac:parameter></ac:structured-macro></strong></p>\r\n" + 
			"<h3><u><a href=\"https://jira.examplecorp.example/issues/?filter=83743\">PC Release 19.02 Bugs Logged in Jira</a></u></h3>\r\n" + 
			"<h2><strong>Validation Scenarios&nbsp;for PP and Prod&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"0d893004-acc7-4c3c-b431-bbbf9c184253\"><ac:parameter ac:name=\"\">Validation_Scenarios</ac:parameter></ac:structured-macro></strong></h2>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<table class=\"relative-table wrapped\" style=\"width: 45.92%;\"><colgroup><col style=\"width: 25.03%;\" /><col style=\"width: 44.98%;\" /><col style=\"width: 29.98%;\" /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th style=\"text-align: center;\">Team</th>\r\n" + 
			"<th style=\"text-align: center;\">Scenarios (attach)</th>\r\n" + 
			"<th colspan=\"1\">Updated By</th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>BattleCat / Warriors</td>\r\n" + 
			"<td>\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><strong><strong><strong><strong><strong><strong><ac:link><ri:attachment ri:filename=\"Battle Cat Warriors 19.02 Validation Scenarios.xlsx\" /></ac:link><br /></strong></strong></strong></strong></strong></strong></p></div></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\"><ac:task-list>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>16</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e36f9656ea\" /></ac:link><span><br /></span></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>33</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><ac:link><ri:user ri:userkey=\"8ae42edb5d3002d8015d9e5786660116\" /></ac:link></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"</ac:task-list></div></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>BattleUnicorn / Avengers</td>\r\n" + 
			"<td>\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><strong><strong><strong><strong><strong><strong><strong><ac:link><ri:attachment ri:filename=\"BattleUnicorns 19.02 Validation Scenarios.xlsx\" /></ac:link><br /></strong></strong></strong></strong></strong></strong></strong></p></div></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\"><ac:task-list>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>17</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><ac:link><ri:user ri:userkey=\"8ae42eda5c8fca9a015cd1876f5300be\" /></ac:link></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"</ac:task-list></div></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>IceDragon / Agni</td>\r\n" + 
			"<td>\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><ac:link><ri:attachment ri:filename=\"Ice Dragon 19.02 Validation Scenarios.xlsx\" /></ac:link></p>\r\n" + 
			"<p><ac:link><ri:attachment ri:filename=\"Agni 19.02 Validation Scenarios.xlsx\" /></ac:link></p></div></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\"><ac:task-list>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>18</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><ac:link><ri:user ri:userkey=\"8ae42edb5dc47de8015e52ce2b0201d5\" /></ac:link></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>31</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e37eba5d0c\" /></ac:link></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"</ac:task-list></div></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td colspan=\"1\">Morpheus</td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><ac:link><ri:attachment ri:filename=\"Morpheus Validation Scenarios.xlsx\" /></ac:link></p></div></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\"><ac:task-list>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>19</ac:task-id>\r\n" + 
			"<ac:task-status>complete</ac:task-status>\r\n" + 
			"<ac:task-body><ac:link><ri:user ri:userkey=\"8ae42ed4536d292b015373edea030003\" /></ac:link></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"</ac:task-list></div></td></tr></tbody></table>\r\n" + 
			"<p><br /></p>\r\n" + 
			"<h2><strong>Release Testing Strategy&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"01c024a1-f991-4670-bb7c-5a3521c3aa01\"><ac:parameter ac:name=\"\">Release_Testing_Strategy</ac:parameter></ac:structured-macro></strong></h2>\r\n" + 
			"<p>FUNCTIONAL &amp; REGRESSION TESTING CYCLES:</p>\r\n" + 
			"<table class=\"wrapped\"><colgroup><col /><col /><col /><col /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th>\r\n" + 
			"<p align=\"center\"><strong>#</strong></p></th>\r\n" + 
			"<th>\r\n" + 
			"<p align=\"center\"><strong>Test Cycle</strong></p></th>\r\n" + 
			"<th>\r\n" + 
			"<p align=\"center\"><strong>Environment</strong></p></th>\r\n" + 
			"<th>\r\n" + 
			"<p align=\"center\"><strong>Testing Scope</strong></p></th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">1</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">Informal</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">DEV</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p>19.02 Functional Features</p></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">2</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">QA Cycle</p>\r\n" + 
			"<p align=\"center\">&nbsp;</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">QA</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p>Functional Testing and Regression Testing</p>\r\n" + 
			"<ul>\r\n" + 
			"<li>Automation and manual testing of functional features in Chrome browser.</li></ul></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">3</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">Pre Prod</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">PP</p></td>\r\n" + 
			"<td>\r\n" + 
			"<ul>\r\n" + 
			"<li>No Portfolio Connect QA Validation in Pre Prod, only SAVE health checks</li>\r\n" + 
			"<li>Morpheus Data Conversion QA Validation will be executed in Pre Prod</li>\r\n" + 
			"<li>Rep Tool QA Validation will be executed in Pre Prod</li></ul></td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">4</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">Production</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">Production</p></td>\r\n" + 
			"<td>\r\n" + 
			"<ul>\r\n" + 
			"<li>Verification of PC to ensure application is stable in production.</li></ul></td></tr></tbody></table>\r\n" + 
			"<p><strong><br /></strong></p>\r\n" + 
			"<h2><strong>Browser Strategy&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"1dc28f22-b5ba-4cc1-86c2-b27e2d8da769\"><ac:parameter ac:name=\"\">Browser_Strategy</ac:parameter></ac:structured-macro></strong></h2>\r\n" + 
			"<p>&nbsp;</p>\r\n" + 
			"<table class=\"wrapped\"><colgroup><col /><col /><col /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th>\r\n" + 
			"<p align=\"center\"><strong>Browser</strong></p></th>\r\n" + 
			"<th>\r\n" + 
			"<p align=\"center\"><strong>Operating System</strong></p></th>\r\n" + 
			"<th>\r\n" + 
			"<p align=\"center\"><strong>Scope of Testing</strong></p></th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">Chrome v.70.x</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">Win 8.1</p></td>\r\n" + 
			"<td>\r\n" + 
			"<p align=\"center\">Full Functional and Regression</p></td></tr></tbody></table>\r\n" + 
			"<p><strong><br /></strong></p>\r\n" + 
			"<h2><strong>Performance Test Plan and Results&nbsp;&nbsp;<ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"28ec188f-eb00-4985-8b86-14a85947b18e\"><ac:parameter ac:name=\"\">Performance_Test</ac:parameter></ac:structured-macro></strong></h2><ac:task-list>\r\n" + 
			"<ac:task>\r\n" + 
			"<ac:task-id>20</ac:task-id>\r\n" + 
			"<ac:task-status>incomplete</ac:task-status>\r\n" + 
			"<ac:task-body><span style=\"color: rgb(51,153,102);\"><strong><span style=\"color: rgb(51,153,102);\">To be updated by</span><strong>&nbsp;<ac:link><ri:user ri:userkey=\"8ae42edb63aebbdf016419a3f155013e\" /></ac:link></strong></strong></span></ac:task-body>\r\n" + 
			"</ac:task>\r\n" + 
			"</ac:task-list>\r\n" + 
			"<table class=\"relative-table wrapped\" style=\"width: 30.33%;\"><colgroup><col style=\"width: 30.95%;\" /><col style=\"width: 48.9%;\" /><col style=\"width: 20.14%;\" /></colgroup>\r\n" + 
			"<tbody>\r\n" + 
			"<tr>\r\n" + 
			"<th>Test Item</th>\r\n" + 
			"<th>Link</th>\r\n" + 
			"<th colspan=\"1\">Pass/Fail</th></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>Test Plan</td>\r\n" + 
			"<td>\r\n" + 
			"<p><strong><strong><ac:link><ri:attachment ri:filename=\"PC_Performance_TestPlan_R19.02_v0.1.docx\" /><ac:plain-text-link-body><![CDATA[R19.02 Performance Test Plan]]></ac:plain-text-link-body></ac:link></strong></strong></p></td>\r\n" + 
			"<td colspan=\"1\">N/A</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>Load Test Results</td>\r\n" + 
			"<td><strong><ac:link><ri:attachment ri:filename=\"R19 02 Portfolio Connect - Load Test Run   PASS.msg\" /><ac:plain-text-link-body><![CDATA[R19.02 Load Test Results]]></ac:plain-text-link-body></ac:link></strong></td>\r\n" + 
			"<td colspan=\"1\">Pass</td></tr>\r\n" + 
			"<tr>\r\n" + 
			"<td>Endurance Test Results</td>\r\n" + 
			"<td><strong><ac:link><ri:attachment ri:filename=\"R19.02_Endurance_TestResults.docx\" /><ac:plain-text-link-body><![CDATA[R19.02 Endurance Test Results]]></ac:plain-text-link-body></ac:link></strong></td>\r\n" + 
			"<td colspan=\"1\">Pass</td></tr></tbody></table>\r\n" + 
			"<p style=\"margin-left: 30.0px;\"><span style=\"color: rgb(0,51,102);\"><strong><br /></strong></span><span style=\"color: rgb(0,0,0);\"><strong>Performance&nbsp;Test Highlights</strong></span></p>\r\n" + 
			"<table class=\"relative-table wrapped\" style=\"margin-left: 30.0px;width: 81.86%;\"><colgroup><col style=\"width: 10.8%;\" /><col style=\"width: 50.62%;\" /><col style=\"width: 38.55%;\" /></colgroup>\r\n" + 
			"<tbody style=\"margin-left: 30.0px;\">\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<th style=\"margin-left: 30.0px;\">Ticket</th>\r\n" + 
			"<th>Description</th>\r\n" + 
			"<th colspan=\"1\">Action Plan</th></tr>\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<td><a rel=\"nofollow\" class=\"external-link\" href=\"https://jira.examplecorp.example/browse/PC-31514\">PC-31514</a></td>\r\n" + 
			"<td>ClientReportList -&nbsp;Response times increased by 1.5 to 2 seconds consistently.</td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p>Closed - With the fix ClientReportList API Response times have improved by 2.2 sec compared to R19.01</p>\r\n" + 
			"<p><em>(R19.01 &ndash; 2.831 seconds and R19.02 &ndash; 0.549 seconds)</em></p></td></tr></tbody></table>\r\n" + 
			"<p style=\"margin-left: 30.0px;\"><br /><br /></p>\r\n" + 
			"<h2><strong>Leadership Approvals&nbsp;&nbsp;</strong><strong><ac:structured-macro ac:name=\"anchor\" ac:schema-version=\"1\" ac:macro-id=\"66bcbf14-dd10-41e7-9509-8a56647e7ca3\"><ac:parameter ac:name=\"\">Leadership_Approvals</ac:parameter></ac:structured-macro></strong></h2><br />\r\n" + 
			"<table class=\"relative-table wrapped\" style=\"width: 36.85%;margin-left: 30.0px;\"><colgroup><col style=\"width: 29.88%;\" /><col style=\"width: 26.66%;\" /><col style=\"width: 43.21%;\" /></colgroup>\r\n" + 
			"<tbody style=\"margin-left: 30.0px;\">\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<th style=\"text-align: center;margin-left: 30.0px;\">Leader</th>\r\n" + 
			"<th style=\"text-align: center;margin-left: 30.0px;\" colspan=\"1\">Date</th>\r\n" + 
			"<th style=\"text-align: center;margin-left: 30.0px;\">Sign Off Document</th></tr>\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<td style=\"margin-left: 30.0px;\"><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e2f2382228\" /></ac:link>\r\n" + 
			"<div class=\"content-wrapper\" style=\"margin-left: 30.0px;\">\r\n" + 
			"<p><br /></p></div></td>\r\n" + 
			"<td colspan=\"1\">2/8/2019</td>\r\n" + 
			"<td><ac:link><ri:attachment ri:filename=\"PC 19.02 Alice Example Approval.msg\" /></ac:link></td></tr>\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<td style=\"margin-left: 30.0px;\"><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e361bb5136\" /></ac:link>\r\n" + 
			"<div class=\"content-wrapper\" style=\"margin-left: 30.0px;\">\r\n" + 
			"<p><br /></p></div></td>\r\n" + 
			"<td colspan=\"1\"><span>2/8/2019</span></td>\r\n" + 
			"<td><ac:link><ri:attachment ri:filename=\"PC 19.02 Bob Example Approval.msg\" /></ac:link></td></tr>\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<td colspan=\"1\"><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e2ee1120a8\" /></ac:link></td>\r\n" + 
			"<td colspan=\"1\"><span>2/8/2019</span></td>\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<p><ac:link><ri:attachment ri:filename=\"PC 19.02 Carol Example Approval.msg\" /></ac:link></p>\r\n" + 
			"<p><br /></p></td></tr>\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><ac:link><ri:user ri:userkey=\"8ae42edb63aebbdf0164491541ac01cf\" /></ac:link></p>\r\n" + 
			"<p><br /></p></div></td>\r\n" + 
			"<td colspan=\"1\"><span>2/8/2019</span></td>\r\n" + 
			"<td colspan=\"1\"><ac:link><ri:attachment ri:filename=\"PC 19.02 Dave Example Approval.msg\" /></ac:link></td></tr>\r\n" + 
			"<tr style=\"margin-left: 30.0px;\">\r\n" + 
			"<td colspan=\"1\">\r\n" + 
			"<div class=\"content-wrapper\">\r\n" + 
			"<p><ac:link><ri:user ri:userkey=\"8ae632114ed5d3a0014ed5e33c034167\" /></ac:link></p>\r\n" + 
			"<p><br /></p></div></td>\r\n" + 
			"<td colspan=\"1\"><span>2/8/2019</span></td>\r\n" + 
			"<td colspan=\"1\"><ac:link><ri:attachment ri:filename=\"PC 19.02 Eve Example Approval.msg\" /></ac:link></td></tr></tbody></table>\r\n" + 
			"<p style=\"margin-left: 30.0px;\"><strong><br /></strong></p></div>\r\n" + 
			"<p class=\"MsoListParagraph\" style=\"margin-left: 30.0px;\"><br /></p></ac:layout-cell></ac:layout-section></ac:layout>";
	/**
	 * Always "en_us": getLocale returns it and this class has no setter for it.
	 */
	private String locale = "en_us";
	
	/**
	 * Context of the macro being evaluated. It supplies the page context for the own page and the
	 * space key for page references that carry no space. It is also the fallback context in
	 * replaceMacroDefinitionsWithString. initOuterPage, getPage and
	 * replaceMacroDefinitionsWithString dereference it without a null check on some paths, so
	 * setChangableParams must have set it before those are called.
	 */
	private ConversionContext conversionContext;
	
	/**
	 * Either "SPACE:Title" or a bare title; initOuterPage splits it at the first colon. For
	 * example, "DOC:Budget" gives space "DOC" and title "Budget", while "A:B:C" gives space "A"
	 * and title "B:C". A bare "Budget" is looked up in the current space. The initial empty string
	 * yields an empty title, so no page is loaded.
	 */
	private String otherConfluencePage = "";
	
	/**
	 * Decimal separator passed to MacroHelper when backward-compatibility mode parses macro output
	 * into numbers, and when getPage decides whether a page reference is numeric.
	 */
	private char decimalSymbol = '.';
	
	/**
	 * Digit grouping separator, used together with decimalSymbol by MacroHelper.findNumber and
	 * MacroHelper.isNumeric.
	 */
	private String digitGroupingSymbol = "";
	
	/**
	 * When true, replaceMacroDefinitionsWithString replaces every rendered macro with a single
	 * number parsed from its text instead of with the text itself.
	 */
	private boolean backwardCompatibilityMode = false;
	
	/**
	 * Null turns initOuterPage and getPage into no-ops: both then return an empty string without
	 * looking up any page.
	 */
	private PageManager pageManager;
	
	/**
	 * Package-private. When null, the read-permission checks in initOuterPage and getPage are
	 * skipped entirely, because both test for null before calling isUserAuthorizedToReadThePage.
	 */
	PermissionManager permissionManager;

	/**
	 * Performs every storage-to-view conversion and every macro-by-macro replacement in this
	 * class.
	 */
	private XhtmlContent xhtmlUtils;
	
	/**
	 * Source of the localized "not authorised" message. When null, the permission errors fall back
	 * to a fixed English sentence.
	 */
	private MathTextResolver mathTextResolver;
	
	/**
	 * Page URL mixed into cache keys for macros on the own page. replaceMacroDefinitionsWithString
	 * prefers the URL path of the context's entity when there is one.
	 */
	private String pageUrl = "";
	
	/**
	 * Variables referenced by the expression. renderPage fully renders only those
	 * numerical-expression macros whose table cell matches one of these names. The field stays
	 * null until setVarNames receives a non-null array.
	 */
	private VariableValue[] varNames = null;
	
	/**
	 * Maps each rendered page string to the context it was rendered with. Lookups match on exact
	 * string equality, so only an unchanged returned string finds its context. Nothing in this
	 * class removes entries, so the map grows with every init and getPage call.
	 */
	private HashMap<String, ConversionContext> conversionContexts = new HashMap<>();
	
	/**
	 * Table's index in the page, one based.
	 */
	private int currentTableIndexOneBased = -1;
	
	/**
	 * Set by setMacroId and returned by getMacroId; no other code in this class reads it.
	 */
	private String macroId = "";
	
	/**
	 * Body text of the macro under evaluation, set by setChangableParams or setMacroBody.
	 */
	private String macroBody = "";
	
	/**
	 * Own page after macro rendering. An empty value means it is not computed yet, and initOwnPage
	 * uses that to decide whether to render again.
	 */
	private String ownPage = "";
	
	/**
	 * Own page in storage form after the MacroHelper rewrites and any root-table removal, not the
	 * entity's untouched body.
	 */
	private String ownPageInStorageFormat = "";
	
	/**
	 * Outer page after rendering. An empty value makes initOuterPage compute it again.
	 */
	private String outerPage  = "";
	
	/**
	 * Outer page in storage form after the MacroHelper rewrites. initOuterPage needs both this and
	 * outerPage to be non-empty before it treats the work as done.
	 */
	private String outerPageInStorageFormat  = "";
	
	/**
	 * Outer pages, if cached. The main goal of this setting is to speed up calculations. 
	 */
	private Map<String, String> pages = new HashMap<String, String>();
	
	
	/**
	 * Constructor.
	 * 
	 * @param pageManager
	 * @param permissionManager 
	 * @param xhtmlUtils
	 */
	public ConfluenceServerMacroPageContentProvider(PageManager pageManager, PermissionManager permissionManager,
			XhtmlContent xhtmlUtils)
	{
		// None of the collaborators is checked here. A null pageManager or permissionManager
		// changes behaviour later, when pages are loaded, rather than failing at construction.
		this.pageManager = pageManager;
		
		this.permissionManager = permissionManager;

		this.xhtmlUtils = xhtmlUtils;
		
	}
		
	/**
	 * Setter.
	 * 
	 * @param bodyContent
	 * @param conversionContext
	 * @param otherConfluencePage
	 * @param decimalSymbol
	 * @param digitGroupingSymbol
	 * @param backwardCompatibilityMode
	 * @param mathTextResolver
	 * @param pageUrl
	 */
	public void setChangableParams(String bodyContent, ConversionContext conversionContext, String otherConfluencePage,
			char decimalSymbol, String digitGroupingSymbol, boolean backwardCompatibilityMode, MathTextResolver mathTextResolver,
			String pageUrl)
	{
		// Clearing the four page strings forces the next getOwnPage or getOuterPage call to render
		// again for the new macro. The per-id cache in pages, conversionContexts, varNames,
		// macroId and the table index are all kept.
		this.ownPage = "";
		this.ownPageInStorageFormat = "";
		this.outerPage  = "";
		this.outerPageInStorageFormat = "";
		
		// The bodyContent argument becomes the macro body that getMacroBody returns.
		this.macroBody = bodyContent;
		this.conversionContext = conversionContext;
		this.otherConfluencePage = otherConfluencePage;
		this.decimalSymbol = decimalSymbol;
		this.digitGroupingSymbol = digitGroupingSymbol;
		this.backwardCompatibilityMode  = backwardCompatibilityMode;
		this.mathTextResolver = mathTextResolver;
		this.pageUrl = pageUrl;
	}

	@Override
	public String getMacroBody() throws ExpressionCalculationException 
	{
		return macroBody;
	}
	
	/**
	 * Sets the current table index.
	 * 
	 * @param currentTableIndexOneBased
	 */
	public void setCurrentTableIndexOneBased(int currentTableIndexOneBased) 
	{
		this.currentTableIndexOneBased = currentTableIndexOneBased;
	}
	
	/**
	 * Setter for the macro body.
	 * 
	 * @param macroBody
	 */
	public void setMacroBody(String macroBody)
	{
		this.macroBody = macroBody;
	}
	
	@Override
	public VariableValue[] getVarNames() throws ExpressionCalculationException 
	{
		return varNames;
	}

	@Override
	public void setVarNames(VariableValue[] varNames) throws ExpressionCalculationException 
	{
		// A null argument leaves the previously stored array in place rather than clearing it.
		if(null != varNames)
		{
			int size = varNames.length;
			
			// The new array holds the same VariableValue objects as the caller's array. Later
			// changes to the caller's array slots do not reach this field, but changes to the
			// objects themselves do.
			this.varNames = new VariableValue[size];
			
			for (int i = 0; i < size; i++)
			{
				this.varNames[i] = varNames[i];
			}
		}
	}
	
	@Override
	public String getOwnPage(boolean previewMode)
	{
		// initOwnPage fills both own-page fields, so the rendered text returned here matches the
		// storage text from getOwnPageInStorageFormat for the same state.
		initOwnPage(previewMode);
		
		return ownPage;
	}
	
	@Override
	public String getOwnPageInStorageFormat(boolean previewMode)
	{
		// Calls the same initialisation as getOwnPage. Whichever of the two runs first does the
		// rendering.
		initOwnPage(previewMode);
		
		return ownPageInStorageFormat;
	}
	
	/**
	 * Obtains own page.
	 * 
	 * @param previewMode 
	 */
	public void initOwnPage(boolean previewMode)
	{
		// The early return applies only when this optimisation flag is set; without it every call
		// renders the page again. Both strings must be non-empty, so a page whose rendering comes
		// out empty is rendered again on every call.
		if (Features.PAGE_CONTENT_PROVIDER_OPTIMIZATIONS)
		{
			if (null != ownPage && ownPage.length() > 0 && null != ownPageInStorageFormat && ownPageInStorageFormat.length() > 0)
			{
				// already computed
				return;
			}
		}
		
		// Stays null unless rendering actually starts. That null is what gets recorded in
		// conversionContexts when there is no context, page context or entity.
		ConversionContext pageConversionContext = null;
		String strResult = "";
		String strTextToSearchVariablesFor = "";

		if (null != conversionContext)
		{				
			PageContext pageContext = conversionContext.getPageContext();
			
			if (null != pageContext)
			{		
				if(Features.REAL_PREVIEW_MODE_SUPPORT)
				{
					// Switches the shared page context to "display" output before any macro is
					// rendered through it. The change persists on the caller's context object.
					pageContext.setOutputType("display");		
				}
				
				ContentEntityObject contentObject = pageContext.getEntity();
				
				if (null != contentObject)
				{
					// The entity's body in storage format; it is the starting point for both the
					// stored and the rendered copy.
					String wholePage = contentObject.getBodyAsString();
					
					if(Features.TEST_BIG_PAGE)
					{
						wholePage = testString;
					}
					
					// The raw body is assigned first. If anything below throws, ownPage ends up as
					// this untransformed storage text instead of an empty string.
					strTextToSearchVariablesFor = wholePage;
					
					try
					{
						if(Features.JIRA_MACRO_STATIC_LOAD)
						{
							// MacroHelper rewrites Jira issues macro parameters in the storage
							// text before it is stored or rendered, so both copies see the same
							// markup.
							wholePage = MacroHelper.getJiraIssuesMacroBodyWithReplacedParam(wholePage);
						}
						
						if(Features.ASYNC_MACRO_LOAD)
						{
							// Same as above for the math macros, and likewise applied before
							// storing.
							wholePage = MacroHelper.getMathMacroBodyWithReplacedParam(wholePage);
						}

						// Only in preview mode, and only when the flags allow it, the page is
						// reduced to the inner HTML of its first table's first cell.
						if(Features.REMOVE_EXTRA_TABLE_IN_PREVIEW_MODE && previewMode && !Features.DO_NOT_RM_ROOT_TABLE_IN_PREVIEW_MODE)
						{
							wholePage = removeRootTable(wholePage);
						}
						
						// The own page is rendered with the macro's own context, unlike outer
						// pages, which get a context built from their own page.
						pageConversionContext = conversionContext;
						
						// Stored after the rewrites and root-table removal, so storage and
						// rendered copies are derived from identical input.
						ownPageInStorageFormat = wholePage;
						
						// With RENDER_REFERENCED_CELLS_ONLY, renderPage renders only the
						// expression macros referenced by varNames. Otherwise the anonymous
						// replacer below handles every macro.
						if (Features.RENDER_REFERENCED_CELLS_ONLY) // rends referenced cells only
						{
							strTextToSearchVariablesFor = renderPage(wholePage, varNames, this.pageUrl, pageConversionContext, xhtmlUtils);
						}
						else // renders everything
						{
							// Captures the field's current value for the anonymous replacer, so
							// the cache keys it builds use this call's URL.
							final String pageUrl = this.pageUrl;
												
							strTextToSearchVariablesFor = xhtmlUtils.replaceMacroDefinitionsWithString(wholePage, pageConversionContext, new MacroDefinitionReplacer() 
							{
								public String replace(MacroDefinition macro) throws XhtmlException 
								{
									String macroName = macro.getName();
									
									// A numerical-expression macro whose key is already cached is
									// returned from the cache without being converted.
									if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && macro.getName().equalsIgnoreCase("numerical-expression"))
									{
										String strKey = makeKeyFromMacroDef(macro, pageUrl);
										
										if (MacroResultCache.macroResultCache.contains(strKey))
										{
											return MacroResultCache.macroResultCache.get(strKey);
										}
									}

									String result;
			
									// numerical-expression macros are converted back to storage
									// markup, so they stay unevaluated. Every other macro is
									// rendered to view HTML through the macro's own context.
									if (null != macroName && macroName.equalsIgnoreCase("numerical-expression"))
									{
										result = xhtmlUtils.convertMacroDefinitionToStorage(macro, conversionContext);
									}
									else
									{
										result = xhtmlUtils.convertMacroDefinitionToView(macro, conversionContext);
										
										if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && macro.getName().equalsIgnoreCase("numerical-expression"))
										{
											String strKey = makeKeyFromMacroDef(macro, pageUrl);

											MacroResultCache.macroResultCache.put(strKey, result);
										}
									}

									return result;
								}
							});
						}
					}
					catch (Exception e)
					{
					}		
				}
			}
		}
		
		// Holds the rendered page, or the raw body if rendering threw, or an empty string when
		// there was no context, page context or entity.
		strResult = strTextToSearchVariablesFor;
		
		// Records which context produced this text, so replaceMacroDefinitionsWithString can
		// render fragments of it the same way.
		conversionContexts.put(strResult, pageConversionContext);
		
		ownPage = strResult;
	}
	
	/**
	 * Removes root table fragments.
	 * 
	 * @param page
	 * @return the content of the first cell of the first table, or the page unchanged
	 */
	protected static String removeRootTable(String page) 
	{	
		// When the flag is set, no parsing happens at all.
		if(Features.DO_NOT_RM_ROOT_TABLE_IN_PREVIEW_MODE)
		{
			// not needed
			return page;
		}
		
		// The XML parser keeps the ac: and ri: elements as written and adds no html or body
		// wrapper, so the cell's inner markup can be returned as storage text.
		Document doc = Jsoup.parse(page, "" , Parser.xmlParser()); 
		
		Elements rootElements = null;
		
		Element rootElement = null;
		
		// The method continues only if at least one element has sibling index 0; a page with no
		// elements is returned unchanged.
		rootElements = doc.getElementsByIndexLessThan(1);
		
		if(null != rootElements && rootElements.size() >= 1)
		{
			rootElement = rootElements.get(0);
			
			if(null == rootElement)
			{
				return page;
			}
			
			Elements tableElements = null;
			
			Element tableElement = null;
			
			// Tables come back in document order, so an outer table precedes any table nested in
			// it.
			tableElements = doc.select("table");
			
			if(null != tableElements && tableElements.size() >= 1)
			{
				// For example, "<table><tr><td><p>x</p><table>…</table></td></tr></table>" yields
				// "<p>x</p><table>…</table>".
				tableElement = tableElements.get(0); // first table
				
				if(null == tableElement)
				{
					return page;
				}
				
				Elements trs = null;
				
				// select also returns rows of nested tables, but document order puts the first
				// table's own first row ahead of them.
				trs = tableElement.select("tr");
				
				if(null == trs)
				{
					return page;
				}
				
				int countTrs = trs.size();
				
				if(countTrs < 1)
				{
					return page;
				}
				
				Element tr = trs.get(0); // first row
				
				if(null == tr)
				{
					return page;
				}
				
				Elements tds = null;
				
				// Only td cells match. A first row made only of th cells, with no nested td,
				// leaves the page unchanged.
				tds = tr.select("td");
				
				if(null == tds)
				{
					return page;
				}
				
				int countTds = tds.size();
				
				if(countTds < 1)
				{
					return page;
				}
				
				Element td = tds.get(0); // first cell
				
				if(null == td)
				{
					return page;
				}
				
				// Only the cell's inner markup is returned. Other cells, other rows and everything
				// outside the table are dropped.
				String rootTableText = td.html();
				
				return rootTableText;
			}
		}

		return page;
	}
	
	/**
	 * Removes inner wysiwyg tables.
	 * 
	 * @param page
	 * @return the page with wysiwyg macro wrappers replaced by their bodies
	 */
	protected static String removeWysiwygTable(String page)
	{
		// Parsed as XML for the same reason as in removeRootTable: storage-format tags are kept as
		// written.
		Document doc = Jsoup.parse(page, "" , Parser.xmlParser()); 
		
		Elements wysiwygElements = null;
		
		Element wysiwygElement = null;
		
		// The matches are collected once before any replacement, so the loop walks a fixed list
		// while the document changes.
		wysiwygElements = doc.getElementsByClass("wysiwyg-macro");
		
		if(null != wysiwygElements && wysiwygElements.size() >= 1)
		{
			int count = wysiwygElements.size();
			
			for(int i = 0; i < count; i++)
			{
				wysiwygElement = wysiwygElements.get(i);
			
				if(null != wysiwygElement)
				{
					Elements wysiwygBodies = wysiwygElement.getElementsByClass("wysiwyg-macro-body");
					
					if(null != wysiwygBodies && wysiwygBodies.size() >= 1)
					{
						// Only the first body element is kept; any other children of the wrapper
						// are discarded.
						Element wysiwygBody = wysiwygBodies.get(0); // first body
						
						if(null != wysiwygBody)
						{
							// The body element itself replaces the wrapper, keeping its own tag
							// and class. For example, <div class="wysiwyg-macro"><div
							// class="wysiwyg-macro-body">X</div></div> becomes <div
							// class="wysiwyg-macro-body">X</div>.
							wysiwygElement.replaceWith(wysiwygBody);
						}
					}
				}
			}
			
			// The page is serialised again only when at least one wrapper was found; otherwise the
			// input string is returned untouched.
			return doc.html();
		}
		
		return page;
	}
	
	@Override
	public String getOuterPage() throws ExpressionCalculationException 
	{
		// The outer page is resolved from otherConfluencePage and rendered on first use. It can
		// throw if the user may not view that page or if rendering times out.
		initOuterPage();
		
		return this.outerPage;
	}

	/**
	 * Reads macro Id.
	 * 
	 * @param macroDefinition
	 * @return the macro id, or an empty string
	 */
	public static String readMacroId(MacroDefinition macroDefinition)
	{
		// A null definition gives an empty string, the same value callers get for a macro without
		// an id.
		if(null == macroDefinition)
		{
			return "";
		}
		
		try
		{
			Optional<MacroId> option = macroDefinition.getMacroIdentifier();
			
			// An empty Optional makes get throw NoSuchElementException. That exception, like any
			// other thrown here, is turned into an empty string.
			return option.get().getId();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Renders the page.
	 *  
	 * @param page
	 * @param varNames
	 * @param pageUrl
	 * @param conversionContext
	 * @param xhtmlUtils
	 * 
	 * @return rendered page
	 */
	static String renderPage(String page, VariableValue[] varNames, String pageUrl, ConversionContext conversionContext,
			XhtmlContent xhtmlUtils)
	{
		// Without a context the method returns an empty string, not the input page.
		String strResult = "";
		String strTextToSearchVariablesFor = "";
		
		if (null != conversionContext)
		{				
			strTextToSearchVariablesFor = page;
			
			try
			{
				final String finalPageUrl = pageUrl;
				final XhtmlContent finalXhtmlUtils = xhtmlUtils;
				final ConversionContext finalConversionContext = conversionContext;
				
				// First pass: numerical-expression macros, plus conditional-rules-manager macros
				// when MATH_CONDITIONS_INTEGRATION is on, stay in storage form. Every other macro
				// is rendered to view HTML.
				strTextToSearchVariablesFor = xhtmlUtils.replaceMacroDefinitionsWithString(strTextToSearchVariablesFor, conversionContext, new MacroDefinitionReplacer() 
				{

					public String replace(MacroDefinition macro) throws XhtmlException 
					{
						String macroName = macro.getName();

						if (macroName != null && macroName.equalsIgnoreCase("numerical-expression"))
						{
							return finalXhtmlUtils.convertMacroDefinitionToStorage(macro, finalConversionContext);
						}
						else if(Features.MATH_CONDITIONS_INTEGRATION && macroName != null && macroName.equalsIgnoreCase("conditional-rules-manager"))
						{
							return finalXhtmlUtils.convertMacroDefinitionToStorage(macro, finalConversionContext);
						}
						else
						{
							return finalXhtmlUtils.convertMacroDefinitionToView(macro, finalConversionContext);
						}
					}
				});
				
				// Snapshot of the first pass's output. MacroHelper searches it for the table cell
				// that holds a given macro id.
				final String strPage = strTextToSearchVariablesFor;
				final VariableValue[] finalVarNames = varNames;
				
				// renders only the math macros whose table cells are referenced by the variables
				strTextToSearchVariablesFor = xhtmlUtils.replaceMacroDefinitionsWithString(strTextToSearchVariablesFor, conversionContext, new MacroDefinitionReplacer() 
				{

					public String replace(MacroDefinition macro) throws XhtmlException 
					{
						String macroName = macro.getName();
						
						// A cached result for this macro is used before any cell lookup or
						// rendering.
						if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && macro.getName().equalsIgnoreCase("numerical-expression"))
						{
							String strKey = makeKeyFromMacroDef(macro, finalPageUrl);
							
							if (MacroResultCache.macroResultCache.contains(strKey))
							{
								return MacroResultCache.macroResultCache.get(strKey);
							}
						}
						
						// conditional-rules-manager macros stay unevaluated in this pass as well.
						if(Features.MATH_CONDITIONS_INTEGRATION && macroName != null && macroName.equalsIgnoreCase("conditional-rules-manager"))
						{
							return finalXhtmlUtils.convertMacroDefinitionToStorage(macro, finalConversionContext);
						}
						
						String result = "";
						
						if (macroName != null && macroName.equalsIgnoreCase("numerical-expression"))
						{
							boolean bSuccess = false;
							
							// A macro without an id cannot be located in a cell. It therefore
							// falls through to the storage conversion and stays unevaluated.
							String macroId = readMacroId(macro);
							
							if(null != macroId && !macroId.isEmpty())
							{
								try
								{
									// The returned cell name is compared, ignoring case, against
									// each variable name. For example, with three variables where
									// only the second matches, the loop renders once at index 1
									// and stops. Only the first match counts, and a macro outside
									// any referenced cell is left in storage form.
									String macroCell = MacroHelper.findTableCellContainingMacro(strPage, macroId);
									
									if(null != macroCell && !macroCell.isEmpty() && null != finalVarNames)
									{
										int varNamesCount = finalVarNames.length;
										
										for (int i = 0; i < varNamesCount; i++)
										{
											String varName = finalVarNames[i].getVariableName();
											
											if(null != varName && varName.equalsIgnoreCase(macroCell))
											{
												// A referenced macro is fully rendered to view HTML,
												// and the result is cached when BREAK_RENDER_LOOP_2
												// is on.
												result = finalXhtmlUtils.convertMacroDefinitionToView(macro, finalConversionContext);
												
												if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && macro.getName().equalsIgnoreCase("numerical-expression"))
												{
													String strKey = makeKeyFromMacroDef(macro, finalPageUrl);

													MacroResultCache.macroResultCache.put(strKey, result);
												}
												
												bSuccess = true;
												
												break;
											}
										}
									}
								}
								catch (ExpressionCalculationException e1)
								{
									// do nothing
								}
							}
							
							// Unreferenced, id-less or unlocatable expression macros are returned
							// as storage markup.
							if(!bSuccess)
							{
								result = finalXhtmlUtils.convertMacroDefinitionToStorage(macro, finalConversionContext);
							}
						
						}
						else
						{
							// Any other macro still present after the first pass is rendered to
							// view HTML.
							result = finalXhtmlUtils.convertMacroDefinitionToView(macro, finalConversionContext);
						}

						return result;
					}
				});
				
			}
			catch (Exception e)
			{
			}
		}
		
		// If either pass threw, this holds the first pass's output or the original page, depending
		// on where the failure happened.
		strResult = strTextToSearchVariablesFor;
		
		return strResult;
	}
	
	@Override
	public String getOuterPageInStorageFormat() throws ExpressionCalculationException 
	{
		// Shares initialisation with getOuterPage. The storage text is set before rendering
		// starts, so it is filled even when the rendering step fails.
		initOuterPage();
		
		return outerPageInStorageFormat;
	}
	
	/**
	 *  Creates a cache key related to a macro instance.
	 *  
	 * @param macro
	 * @param pageUrl
	 * @return the cache key
	 */
	public static String makeKeyFromMacroDef(MacroDefinition macro, String pageUrl)
	{
		// The body text, name and parameters of the definition are all part of the key, so
		// changing any of them yields a different cache entry.
		String bodyContent = macro.getBodyText();

		String name = macro.getName();
		
		Map<String, String> parameters = macro.getParameters();
		
		return makeKeyFromMacroDef(name, bodyContent, parameters, pageUrl);

	}

	/**
	 * Compiles macro key from macro name, body and parameters. 
	 * 
	 * @param name
	 * @param bodyContent
	 * @param parameters
	 * @param pageUrl
	 * @return the cache key
	 */
	public static String makeKeyFromMacroDef(String name, String bodyContent, Map<String, String> parameters, String pageUrl) 
	{
		// A null parameter map contributes an empty string rather than "{}".
		String paramString = "";
		
		if (null != parameters)
		{
			// 'Map' does not guarantee parameters order. So we transfer them into TreeMap,
			// which gives a sorted, stable string representation of the parameters.
			
			Map<String, String> treeMap = new TreeMap<String, String>(parameters); 

			// TreeMap prints keys in sorted order, such as "{a=1, b=2}", so equal parameter sets
			// always produce the same text.
			paramString = treeMap.toString();
		}
		
		// For example, name "numerical-expression", body "1+2", parameters {x=y} and URL "/p" with
		// BREAK_RENDER_LOOP_2 on give "Name:numerical-expression; Body:1+2; Parameters:{x=y}; Url:
		// /p". With ADD_TIME_TO_MACRO_DEF at 12:34:47 and seconds kept, "; Minute: 34; Second:40"
		// is appended, since 47 / 10 * 10 = 40. Such keys change every ten seconds.
		String result = "Name:" + name + "; Body:" + bodyContent + "; Parameters:" + paramString  
		+ (Features.BREAK_RENDER_LOOP_2 ? "; Url: " + pageUrl : "")
		+ (Features.ADD_TIME_TO_MACRO_DEF ? "; Minute: " + LocalDateTime.now().getMinute() + 
		(Features.IGNORE_SECONDS_IN_MACRO_DEF ? "" : "; Second:" + LocalDateTime.now().getSecond() / 10 * 10) : "");
		
		return result;
	}

	/**
	 * Obtains outer page.
	 * 
	 * @throws ExpressionCalculationException 
	 */
	public void initOuterPage() throws ExpressionCalculationException
	{
		// Unlike initOwnPage, this early return is not behind a feature flag. It only triggers
		// when both strings are non-empty, so an outer page that rendered to nothing is tried
		// again.
		if (null != outerPage && outerPage.length() > 0 && null != outerPageInStorageFormat  && outerPageInStorageFormat.length() > 0)
		{
			// already computed
			return;
		}
		
		String strResult = "";
		String strTextToSearchVariablesFor = "";
		ConversionContext pageConversionContext = null;
		
		// With no pageManager, outerPage stays empty and a null context is recorded for the empty
		// string.
		if (null != pageManager)
		{		
			String space = "";
			String title = "";
			
			// Splits at the first colon only. The else branch reads the space key from
			// conversionContext, which must therefore be non-null for bare titles.
			if (otherConfluencePage.indexOf(':') > -1)
			{
				space = otherConfluencePage.substring(0, otherConfluencePage.indexOf(':'));
				
				title = otherConfluencePage.substring(otherConfluencePage.indexOf(':') + 1, otherConfluencePage.length());
			}
			else 
			{
				space = conversionContext.getSpaceKey();
			
				title = otherConfluencePage;
			}
				
			// An empty space or title, as with ":Title" or the default empty reference, skips the
			// lookup and leaves outerPage empty.
			if (null != space && space.length() > 0 && null != title && title.length() > 0)
			{
				Page page = pageManager.getPage(space, title);
				
				if (null != page)
				{
					// An anonymous request gives a null user, reported in the error message as an
					// empty user name.
					User user = AuthenticatedUserThreadLocal.getUser();
					
					String userName = null != user ? user.getName() : "";

					// The user name and page title are format arguments for the localized message.
					// The English fallback has no placeholders, so String.format simply ignores
					// them.
					if (null != permissionManager && !isUserAuthorizedToReadThePage(permissionManager, user, page))
					{
						throw new ExpressionCalculationException(String.format(
								null == mathTextResolver 
									? "Not enough permissions to read the outer page" 
									: mathTextResolver.getText("com.lorlarex.confluence.math.numerical-expression.error.UserNotAuthorised"), 
								userName, page.getTitle()));
					}
					
					pageConversionContext = conversionContext;
					
					// Macros on the outer page render in that page's own context, not the context
					// of the page holding the expression.
					ConversionContext outerPageConversionContext = new DefaultConversionContext(page.toPageContext());
					
					if (null != outerPageConversionContext)
					{
						pageConversionContext = outerPageConversionContext;
					}
					
					String wholePage = page.getBodyAsString();

					// The outer page's URL keeps cache keys for identical macros on different
					// pages apart whenever the URL is part of the key.
					final String finalPageUrl = page.getUrlPath();
					final ConversionContext finalConversionContext = pageConversionContext;
					
					try
					{
						// Raw body first, so any non-timeout failure leaves the unrendered storage
						// text as the outer page.
						strTextToSearchVariablesFor = wholePage;

						if(Features.JIRA_MACRO_STATIC_LOAD)
						{
							wholePage = MacroHelper.getJiraIssuesMacroBodyWithReplacedParam(wholePage);
						}
						
						if(Features.ASYNC_MACRO_LOAD)
						{
							wholePage = MacroHelper.getMathMacroBodyWithReplacedParam(wholePage);
						}
						
						// Set before rendering. After a timeout this field is filled while
						// outerPage stays empty, so the next call renders again.
						outerPageInStorageFormat = wholePage;
						
						strTextToSearchVariablesFor = xhtmlUtils.replaceMacroDefinitionsWithString(wholePage, finalConversionContext, new MacroDefinitionReplacer() 
						{
	
							public String replace(MacroDefinition macro) throws XhtmlException 
							{
								// This cache read is not gated by BREAK_RENDER_LOOP_2, unlike the
								// equivalent checks for the own page and for getPage.
								if (null != MacroResultCache.macroResultCache && macro.getName().equalsIgnoreCase("numerical-expression"))
								{
									String strKey = makeKeyFromMacroDef(macro, finalPageUrl);
									
									if (MacroResultCache.macroResultCache.contains(strKey))
									{
										return MacroResultCache.macroResultCache.get(strKey);
									}
								}
								
								// conditional-rules-manager macros are kept in storage form here
								// whatever the MATH_CONDITIONS_INTEGRATION flag says.
								if (macro.getName() != null && macro.getName().equalsIgnoreCase("conditional-rules-manager"))
								{
									return xhtmlUtils.convertMacroDefinitionToStorage(macro, finalConversionContext);
								}
								
								// Every other macro, numerical-expression included, is rendered to
								// view HTML here, so outer-page expressions are evaluated rather
								// than left as markup.
								String result = xhtmlUtils.convertMacroDefinitionToView(macro, finalConversionContext);
								
								// Results of all rendered macros are cached, not only expression
								// macros. The key contains the macro name, so different macro
								// types never share an entry.
								if (null != MacroResultCache.macroResultCache)
								{
									String strKey = makeKeyFromMacroDef(macro, finalPageUrl);

									MacroResultCache.macroResultCache.put(strKey, result);
								}

								return result;
							}
						});
					}
					catch (XhtmlTimeoutException e) 
					{
						// timeouts are re-propagated to the caller
						throw new ExpressionCalculationException(e.getMessage());
					}
					catch (Exception e) 
					{
					}		
				}
			}
		}
		
		strResult = strTextToSearchVariablesFor;

		// The outer page's own context is recorded against its rendered text for later fragment
		// rendering.
		conversionContexts.put(strResult, pageConversionContext);
		
		outerPage = strResult;
	}
	
	@Override
	public String replaceMacroDefinitionsWithString(String stringToProcess)	throws ExpressionCalculationException 
	{	
		try 
		{
			String bodyWithNumbers = "";
			
			// Copies the settings into final locals for the anonymous replacer, so a concurrent
			// setter call cannot change them mid-pass.
			final char decimalSymbol = this.decimalSymbol; 
			final String digitGroupingSymbol = this.digitGroupingSymbol;
			final boolean backwardCompatibilityMode = this.backwardCompatibilityMode;
			
			// Finds a context only when the caller passes back, unchanged, a string produced by
			// initOwnPage, initOuterPage or getPage.
			ConversionContext pageConversionContext = conversionContexts.get(stringToProcess);
			
			// With FIX_OUTER_PAGE_MACRO_RENDER and a recorded context, fragments of an outer page
			// render as on that page. Otherwise a fresh context is built from the macro's own page
			// context, which throws if conversionContext is null.
			final ConversionContext finalPageConversionContext = Features.FIX_OUTER_PAGE_MACRO_RENDER && null != pageConversionContext 
					? pageConversionContext  
					: new DefaultConversionContext(conversionContext.getPageContext());
			
			// The same MacroHelper rewrites as in the page loaders, applied here because the
			// fragment may still contain the original macro markup.
			if(Features.JIRA_MACRO_STATIC_LOAD)
			{
				stringToProcess = MacroHelper.getJiraIssuesMacroBodyWithReplacedParam(stringToProcess);
			}
			
			if(Features.ASYNC_MACRO_LOAD)
			{
				stringToProcess = MacroHelper.getMathMacroBodyWithReplacedParam(stringToProcess);
			}
			
			// Uses the URL path of the context's page when it has an entity, so cache keys agree
			// with those built when that page was loaded.
			final String pageUrl = null != finalPageConversionContext.getEntity() ? finalPageConversionContext.getEntity().getUrlPath() : this.pageUrl;
			
			bodyWithNumbers = xhtmlUtils.replaceMacroDefinitionsWithString(stringToProcess, finalPageConversionContext, new MacroDefinitionReplacer() 
			{

				public String replace(MacroDefinition macro) throws XhtmlException 
				{
					// A cached expression result is returned as is, skipping both rendering and
					// the number parsing below.
					if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && macro.getName().equalsIgnoreCase("numerical-expression"))
					{
						String strKey = makeKeyFromMacroDef(macro, pageUrl);
						
						if (MacroResultCache.macroResultCache.contains(strKey))
						{
							return MacroResultCache.macroResultCache.get(strKey);
						}
					}
					
					// conditional-rules-manager macros are kept as storage markup rather than
					// turned into text.
					if (Features.MATH_CONDITIONS_INTEGRATION && macro.getName() != null && macro.getName().equalsIgnoreCase("conditional-rules-manager"))
					{
						return xhtmlUtils.convertMacroDefinitionToStorage(macro, finalPageConversionContext);
					}
					
					String html = xhtmlUtils.convertMacroDefinitionToView(macro, finalPageConversionContext);
					
					// Macro output is reduced from HTML to plain text before being spliced back,
					// so the surrounding expression sees text rather than markup.
					String plainText = MacroHelper.html2text(html);
					
					String result = "";
					
					if(!backwardCompatibilityMode)
					{
						result = plainText;
					}
					else
					{
						// The number is written back with String.valueOf, so 1234.5 becomes
						// "1234.5" and a whole value 3 becomes "3.0".
						double value = MacroHelper.findNumber(plainText, true, 0., 
								decimalSymbol, digitGroupingSymbol);
						
						result = String.valueOf(value);
					}
					
					// The cached value is this method's text or number form, stored under the same
					// kind of key the page loaders use for their results.
					if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && 
							macro.getName().equalsIgnoreCase("numerical-expression"))
					{
						String strKey = makeKeyFromMacroDef(macro, pageUrl);

						MacroResultCache.macroResultCache.put(strKey, result);
					}
					
					return result;
				}
			});
			
			return bodyWithNumbers;
		}
		catch (Exception e)
		{
			// Any failure, including a null context, reaches the caller as
			// ExpressionCalculationException carrying only the original message.
			throw new ExpressionCalculationException(e.getMessage());
		}	
	}

	@Override
	public String getLocale() throws ExpressionCalculationException
	{
		// Always the fixed value of the locale field.
		return locale;
	}

	@Override
	public String getMacroId() throws ExpressionCalculationException 
	{
		// Returns whatever setMacroId last stored, or an empty string if it was never called.
		return macroId;
	}

	/**
	 * Setter for the macroId attribute
	 * 
	 * @param macroId
	 */
	public void setMacroId(String macroId) 
	{
		// Stored only for getMacroId; the rendering methods find macro ids through readMacroId
		// instead.
		this.macroId = macroId;
	}
	
	@Override
	public int getCurrentTableIndexOneBased() throws ExpressionCalculationException 
	{	
		// Returns -1 until setCurrentTableIndexOneBased is called.
		return currentTableIndexOneBased;
	}

	/**
	 * Checks if the user has enough permissions to read the page.
	 * @param permissionManager 
	 * @param user
	 * @param page
	 * 
	 * @return is user authorised to read the page
	 */
	public static boolean isUserAuthorizedToReadThePage(PermissionManager permissionManager, User user, Page page)
	{
		// A null manager yields false. The callers in this class test for null first, so in
		// practice a missing manager skips the check rather than denying access.
		return null != permissionManager && permissionManager.hasPermission(user, Permission.VIEW, page);
	}
	
	@Override
	public String getPage(String pageId) throws ExpressionCalculationException 	
	{
		// Only a non-empty cached string counts as a hit. An empty result for a page id is stored
		// but leads to a new lookup on every call.
		if(null != pageId && !pageId.isEmpty() && null != pages && pages.containsKey(pageId))
		{
			String cachedPage = pages.get(pageId);
			
			if(null != cachedPage && cachedPage.length() > 0)
			{
				return cachedPage;
			}
		}
		
		String strResult = "";
		String strTextToSearchVariablesFor = "";
		
		if (null != pageManager)
		{		
			String space = "";
			String title = "";
			// -1 means "look up by space and title"; a parsed id is never negative because it must
			// match "\d+".
			long intPageId = -1;
			
			Page page = null;
			
			// Three reference forms: "SPACE:Title", a numeric page id, or a bare title in the
			// current space. With SPACE_AND_TITLE_FOR_SRC_PAGE, MacroHelper decides whether a
			// space key is present. Without it, any colon counts.
			if ((Features.SPACE_AND_TITLE_FOR_SRC_PAGE && MacroHelper.containsSpaceKey(pageId)) || 
					(!Features.SPACE_AND_TITLE_FOR_SRC_PAGE && pageId.indexOf(':') > -1))
			{
				space = pageId.substring(0, pageId.indexOf(':'));
				
				title = pageId.substring(pageId.indexOf(':') + 1, pageId.length());
			}
			else if(MacroHelper.isNumeric(pageId, decimalSymbol, digitGroupingSymbol) && pageId.matches("\\d+"))
			{
				intPageId = Long.parseLong(pageId);
			}
			else 
			{
				// A bare title uses the macro's own space, which requires conversionContext to be
				// set.
				space = conversionContext.getSpaceKey();
			
				title = pageId;
			}
			
			if(intPageId > -1)
			{
				page = pageManager.getPage(intPageId);
			}
			else if (null != space && space.length() > 0 && null != title && title.length() > 0)
			{
				page = pageManager.getPage(space, title);
			}
		
			if (null != page)
			{
				String userName = "";
				
				User user = null;
				
				// The flag chooses between the two thread-local user getters; either way a null
				// user means an empty user name.
				if(Features.NEW_CURRENT_USER_GETTER)
				{
					user = AuthenticatedUserThreadLocal.get();
					
					if (null != user)
					{
						userName = user.getName();
					}
				} 
				else
				{
					user = AuthenticatedUserThreadLocal.getUser();
					
					if (null != user)
					{
						userName = user.getName();
					}
				}
				
				// Same check and message as in initOuterPage; it throws before any page content is
				// read.
				if (null != permissionManager && !isUserAuthorizedToReadThePage(permissionManager, user, page))
				{
					throw new ExpressionCalculationException(String.format(null == mathTextResolver 
						? "Not enough permissions to read the outer page" 
						: mathTextResolver.getText("com.lorlarex.confluence.math.numerical-expression.error.UserNotAuthorised"), 
						userName, page.getTitle()));
				}
				
				String wholePage = page.getBodyAsString();
				
				strTextToSearchVariablesFor = wholePage;
				
				final String pageUrl = page.getUrlPath();
				
				// With BREAK_RENDER_LOOP_2, macros are replaced one by one with cache support.
				// Otherwise the whole page is converted to view in a single call.
				if (Features.BREAK_RENDER_LOOP_2)
				{
					strTextToSearchVariablesFor = wholePage;
					
					try
					{
						if(Features.JIRA_MACRO_STATIC_LOAD)
						{
							wholePage = MacroHelper.getJiraIssuesMacroBodyWithReplacedParam(wholePage);
						}
						
						if(Features.ASYNC_MACRO_LOAD)
						{
							wholePage = MacroHelper.getMathMacroBodyWithReplacedParam(wholePage);
						}
						
						ConversionContextCreator creator = new ConversionContextCreator();
						
						ConversionContext pageConversionContext = conversionContext;
						
						// With FIX_OUTER_PAGE_MACRO_RENDER, macros render in a context created for
						// the target page; otherwise they use the macro's own context.
						if(Features.FIX_OUTER_PAGE_MACRO_RENDER && null != creator)
						{
							pageConversionContext = creator.createConversionContext(page);
						}
						
						final ConversionContext finalConversionContext = pageConversionContext;
						
						strTextToSearchVariablesFor = xhtmlUtils.replaceMacroDefinitionsWithString(wholePage, pageConversionContext, new MacroDefinitionReplacer() 
						{

							public String replace(MacroDefinition macro) throws XhtmlException 
							{
								// A cached expression result short-circuits conversion, as in the
								// other replacers.
								if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && 
										macro.getName().equalsIgnoreCase("numerical-expression"))
								{
									String strKey = makeKeyFromMacroDef(macro, pageUrl);
									
									if (MacroResultCache.macroResultCache.contains(strKey))
									{
										return MacroResultCache.macroResultCache.get(strKey);
									}
								}
								
								if (Features.MATH_CONDITIONS_INTEGRATION && macro.getName() != null && macro.getName().equalsIgnoreCase("conditional-rules-manager"))
								{
									return xhtmlUtils.convertMacroDefinitionToStorage(macro, finalConversionContext);
								}
								
 								String result;
								
								String macroName = macro.getName();
								
								// numerical-expression macros on the target page stay as storage
								// markup, while other macros are rendered to view HTML.
								if (macroName != null && macroName.equalsIgnoreCase("numerical-expression"))
								{
									result = xhtmlUtils.convertMacroDefinitionToStorage(macro, finalConversionContext);
								}
								else
								{
									result = xhtmlUtils.convertMacroDefinitionToView(macro, finalConversionContext);
									
									if (Features.BREAK_RENDER_LOOP_2 && null != MacroResultCache.macroResultCache && macro.getName().equalsIgnoreCase("numerical-expression"))
									{
										String strKey = makeKeyFromMacroDef(macro, pageUrl);

										MacroResultCache.macroResultCache.put(strKey, result);
									}
								}

								return result;
							}
							
						});
						
						// Recorded only when the replacement pass completes, so text from a failed
						// pass has no context entry from here.
						conversionContexts.put(strTextToSearchVariablesFor, pageConversionContext);
					}
					catch (XhtmlTimeoutException e) 
					{
						// timeouts are re-propagated to the caller
						throw new ExpressionCalculationException(e.getMessage());
					}
					catch (Exception e) 
					{
					}
				}
				else
				{
					// Fallback path: the page's own context and a single storage-to-view
					// conversion, with no use of MacroResultCache.
					ConversionContext pageConversionContext = new DefaultConversionContext(page.toPageContext());
					
					try
					{
						String strPage = page.getBodyAsString();
						
						strTextToSearchVariablesFor = xhtmlUtils.convertStorageToView(strPage, pageConversionContext);
					}
					catch (Exception e)
					{
						// A failed conversion leaves the raw storage text as the result and also
						// clears outerPageInStorageFormat, so the next initOuterPage call renders
						// the outer page again.
						outerPageInStorageFormat  = "";
					}
					
					conversionContexts.put(strTextToSearchVariablesFor, pageConversionContext);
				}
			}
		}
		
		strResult = strTextToSearchVariablesFor;
		
		// The result is cached under the page reference exactly as passed. setChangableParams does
		// not reset this map, so entries last for the provider's lifetime.
		pages.put(pageId, strResult);
		
		return strResult;
	}
	
}
