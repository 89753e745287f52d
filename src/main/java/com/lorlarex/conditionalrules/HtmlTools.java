/*
 * Rewrites HTML with jsoup to show conditional formatting: bold, italic, underline, text colour,
 * background colour and replacement text. processRules parses a page, lets each IConditionalRule
 * see the whole document, then builds a [table][row][cell] grid of RuleSubject objects and hands
 * it to every rule. Once all rules have run, it writes each subject's chosen styles back into its
 * cell. Cell styling first unwraps existing tags with removeIntermediateTag and then wraps the
 * content again, while the any-element path wraps content in one nested strong/u/em/span chain.
 * Other helpers build preview tables for a rule or a two-colour scale.
 */
package com.lorlarex.conditionalrules;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.MacroHelper;
import com.lorlarex.expression.MathTextResolver;
import com.lorlarex.expression.PageContentProvider;

import java.awt.Color;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Holds only static helpers and no fields, so the methods share no state and can be called in any
 * order.
 */
public class HtmlTools {
	/**
	 * Edits a table cell in place in a fixed order: replacement text, then bold, italic,
	 * underline, text colour and background. A style set to KeepOriginal is skipped. RemoveStyle
	 * unwraps every matching tag under the cell, and ApplyStyle unwraps them and then wraps the
	 * whole content once, so repeated runs do not stack tags. Each wrap goes around the current
	 * content, so the result nests as span, u, em, strong, content from the outside in.
	 */
	public static void applyTableElementChangesForConditionalRule(Element td, 
			StyleApplicationType bold, StyleApplicationType italic, StyleApplicationType underline, 
			String textColor, String backgroundColor, String replacementText) {
		// Null, empty and the literal "Keep original" all mean no change; any other value replaces
		// the cell's inner HTML outright, dropping its old markup.
		if (null != replacementText && replacementText.length() > 0 && 0 != replacementText.compareTo("Keep original")) {
			td.html(replacementText);
		}
		if (null != td.html() && StyleApplicationType.KeepOriginal != bold) {
			removeIntermediateTag(td, "strong", "");
			if (StyleApplicationType.ApplyStyle == bold) {
				td.html("<strong>" + td.html() + "</strong>");
			}
		}
		if (null != td.html() && StyleApplicationType.KeepOriginal != italic) {
			removeIntermediateTag(td, "em", "");
			if (StyleApplicationType.ApplyStyle == italic) {
				td.html("<em>" + td.html() + "</em>");
			}
		}
		if (null != td.html() && StyleApplicationType.KeepOriginal != underline) {
			removeIntermediateTag(td, "u", "");
			if (StyleApplicationType.ApplyStyle == underline) {
				td.html("<u>" + td.html() + "</u>");
			}
		}
		if (null != td.html() && null != textColor && textColor.length() > 0 && 0 != textColor.compareTo("Keep original")) {
			// Only spans that carry a style attribute are unwrapped, so earlier colour spans go
			// away while plain spans stay; then one colour span wraps everything.
			removeIntermediateTag(td, "span", "style");
			td.html("<span style=\"color: " + textColor + ";\">" + td.html() + "</span>");
		}
		if (null != td.html() && null != backgroundColor && backgroundColor.length() > 0 && 0 != backgroundColor.compareTo("Keep original")) {
			// The background goes on the cell's own attributes rather than on a span.
			setBackgroundColor(td, backgroundColor);
		}
	}

	/**
	 * Parses the fragment with the XML parser and runs the element version on the document root,
	 * returning the root's inner HTML so that no extra wrapper tag ends up in the result. No text
	 * is added before or after.
	 */
	public static String applyAnyElementChangesForConditionalRule(String div, 
			StyleApplicationType bold, StyleApplicationType italic, StyleApplicationType underline, 
			String textColor, String backgroundColor, String replacementText) {
        Document doc = Jsoup.parse(div, "", Parser.xmlParser());
        if (null == doc) {
        	return div;
        }
        Element element = doc;
        applyAnyElementChangesForConditionalRule(element, bold, italic, underline, textColor, backgroundColor, replacementText, "", "");
        return element.html();
    }
	
	/**
	 * Rebuilds the element's content as one chain of strong, u, em, span and then the text.
	 * KeepOriginal keeps a wrapper only if that tag appears on the element or on any descendant,
	 * ApplyStyle always adds it, and RemoveStyle leaves it out; tags already inside the content
	 * are left as they are. Colour and background share a single span, e.g. red on yellow gives
	 * <span style="color: red; background-color: yellow;">.
	 */
	public static void applyAnyElementChangesForConditionalRule(Element div, 
			StyleApplicationType bold, StyleApplicationType italic, StyleApplicationType underline, 
			String textColor, String backgroundColor, String replacementText, String textBeforeTd, String textAfterTd) {
		boolean hadStrong = false;
		boolean hadEm = false;
		boolean hadU = false;
		Elements elements = null;
		// getElementsByTag also matches the element itself, so a matched strong element counts as
		// already having bold.
		elements = div.getElementsByTag("strong");
		if (null != elements && elements.size() > 0) {
			hadStrong = true;
		}
		elements = div.getElementsByTag("em");
		if (null != elements && elements.size() > 0) {
			hadEm = true;
		}
		elements = div.getElementsByTag("u");
		if (null != elements && elements.size() > 0) {
			hadU = true;
		}
		
		// a matched strong, em or u gives way to the tags rebuilt inside it; a cell or paragraph keeps its tag
		if (div.tagName().matches("(?i)strong|em|u")) {
			div.tagName("div");
		}
		
		boolean needStrong = false;
		boolean needEm = false;
		boolean needU = false;
		
		if (StyleApplicationType.KeepOriginal == bold) {
			needStrong = hadStrong;
		}
		else
		if (StyleApplicationType.ApplyStyle == bold) {
			needStrong = true;
		}
		if (StyleApplicationType.KeepOriginal == italic) {
			needEm = hadEm;
		}
		else
		if (StyleApplicationType.ApplyStyle == italic) {
			needEm = true;
		}
		if (StyleApplicationType.KeepOriginal == underline) {
			needU = hadU;
		}
		else
		if (StyleApplicationType.ApplyStyle == underline) {
			needU = true;
		}

		String text = "";
		if (null != replacementText && replacementText.length() > 0 && 0 != replacementText.compareTo("Keep original")) {
			// The before and after text surrounds whichever content is used, the replacement or
			// the current inner HTML.
			text = textBeforeTd + replacementText + textAfterTd;
		}
		else {
			text = textBeforeTd + div.html() + textAfterTd;
		}
		
		String span = "";

		boolean hasColor = null != textColor && textColor.length() > 0 && 0 != textColor.compareTo("Keep original");
		boolean hasBkgColor = null != backgroundColor && backgroundColor.length() > 0 && 0 != backgroundColor.compareTo("Keep original");
		
		if (hasColor && !hasBkgColor) {
			span = "<span style=\"color: " + textColor + ";\">";
		}
		if (!hasColor && hasBkgColor) {
			span = "<span style=\"background-color: " + backgroundColor + ";\">";
		}
		if (hasColor && hasBkgColor) {
			span = "<span style=\"color: " + textColor + "; background-color: " + backgroundColor + ";\">";
		}

		String html = (needStrong?"<strong>":"") + 
				(needU?"<u>":"") + 
				(needEm?"<em>":"") + 
				(!span.isEmpty()?span:"") +
				text + 
				(!span.isEmpty()?"</span>":"") +
				(needEm?"</em>":"") + 
				(needU?"</u>":"") + 
				(needStrong?"</strong>":"")
				;
		
		// Replaces only the children; the element's own tag and attributes stay.
		div.html(html);
	}

	/**
	 * Scans left to right for findStr, ignoring case, and replaces each hit with the matched text
	 * run through the string overload, so the hit keeps its own casing. E.g. "Total: ok" with
	 * findStr "OK" and bold set to ApplyStyle becomes "Total: <strong>ok</strong>". A null str
	 * gives null; an empty or null findStr, or one longer than str, returns str unchanged.
	 */
	public static String replaceAll(String str, String findStr, 
			StyleApplicationType bold, StyleApplicationType italic, StyleApplicationType underline, String textColor, String backgroundColor, String replacementText) {
		if (str == null) {
			return null;
		}
		// Check to make sure that we don't run into any null or empty strings
		if ((findStr == null) || (findStr.length() == 0)) {
			return str; // For an empty search string, return the original text
		} 
		
		// checking for nothing to search

		if (findStr.length() > str.length()) {
			return str; // No point in searching, can't possibly find it
		}

// If there is something to search for, then go ahead and search
		int counter = 0;
		String thesubstr;

		while ((counter < str.length()) &&
				(str.substring(counter).length() >= findStr.length())) { // Substring starting at counter is
			// of equal or greater length

			thesubstr = str.substring(counter, counter + findStr.length());

			if (thesubstr.equalsIgnoreCase(findStr)) {	// Substring starting at counter is equal to the
				// search text
				// Make replacement
				String textToReplaceWith = applyAnyElementChangesForConditionalRule(thesubstr, bold, italic, underline, textColor, backgroundColor, replacementText);
				str = str.substring(0, counter) +
						textToReplaceWith +
						str.substring(counter + findStr.length());
				// The jump uses the replacement's length, not findStr's, because the string has
				// grown or shrunk by the difference between them.
				counter += textToReplaceWith.length();
				// Step counter past the replacement, since we don't want
				// to recursively find the same thing over and over
			} else {
				counter++; // Step counter up by 1, and check the next
				// position
			}
		}

		return str;
	}

	
	/**
	 * Needs non-empty min and max colours. It unwraps styled spans and wraps the content in one
	 * span whose CSS gradient runs from min on the left to max on the right.
	 */
	public static void applyTableElementChangesForConditional2ColorScale(Element element, String minColor, String maxColor) {
		if (null != element.html() && null != minColor && minColor.length() > 0 && null != maxColor && maxColor.length() > 0) {
			removeIntermediateTag(element, "span", "style");
			element.html("<span style=\"background: linear-gradient(to right, " + minColor + " 0%, " + maxColor + " 100%);\">" + element.html() + "</span>");
		}
	}	

	/**
	 * Keeps chars below 0x80 and turns every other char, including each half of a surrogate pair,
	 * into a space, so the length never changes; e.g. "café" becomes "caf ". Null or empty input
	 * gives an empty string.
	 */
	public static String replaceCharsWithNegativeCodesWithSpaces(String src) {
		if (null == src || src.isEmpty()) {
			return "";
		}
		char[] chars = src.toCharArray();
		int count = src.length();
		String result = "";
		for (int i = 0; i < count; i++) {
			if (chars[i] < 0x80) {
				result += src.charAt(i);
			} else {
				result += " ";
			}
		}
		return result;
	}

	
	/**
	 * Clears earlier highlight classes first. For one of the five highlight names, the class
	 * becomes that name plus the td/th cell class, and the data attribute gets the part after
	 * "highlight-": "highlight-red" gives data-highlight-colour "red". Any other value overwrites
	 * the whole style attribute.
	 */
	protected static void setBackgroundColor(Element element, String backgroundColor) {
		removeHighlightAttrs(element);
		if (isOneOfConfluenceBkColors(backgroundColor)) {
			element.attr("class", backgroundColor + " " + getConfluenceCellElementClass(element));
			element.attr("data-highlight-colour", backgroundColor.substring("highlight-".length()));
		} else {
			element.attr("style", "background-color: " + backgroundColor);
		}
	}
	
	protected static boolean isOneOfConfluenceBkColors(String color) {
		if (null == color) {
			return false;
		}
		// Lowercasing makes the match case-insensitive, though the caller still writes the
		// original casing into the class.
		color = color.toLowerCase();
		if (0 == color.compareTo("highlight-grey") ||
			0 == color.compareTo("highlight-red") ||
			0 == color.compareTo("highlight-green") ||
			0 == color.compareTo("highlight-blue") ||
			0 == color.compareTo("highlight-yellow")
				) {
			return true;
		}
		return false;
	}

	/**
	 * Unwraps every matching element under element, and element itself if it matches. The children
	 * are cloned in order right after the match and the match is then removed, so the content
	 * stays and only the tag goes. A null or empty attrName matches every tag of that name;
	 * otherwise only tags that have the attribute match.
	 */
	protected static void removeIntermediateTag(Element element, String tagName, String attrName) {
		int counter = 100000;
		// Each pass works on a list taken before its edits, and clones of nested matches are not
		// in that list, so passes repeat until one finds nothing; the counter caps them at 100000.
		while (counter > 0) {
			--counter;
			List<Element> childElements = element.getAllElements();
			boolean foundOne = false;
			for (Element childElement : childElements) {
				if (null != childElement.tagName() && 
					0 == childElement.tagName().compareToIgnoreCase(tagName) && 
					(null == attrName || attrName.length() < 1 || childElement.hasAttr(attrName))) {
					
					Node previousNode = childElement;
					List<Node> grandChildNodes = childElement.childNodes();
					for (Node grandChildNode : grandChildNodes) {
						Node cloneNode = grandChildNode.clone();
						previousNode.after(cloneNode);
						previousNode = cloneNode;
					}
					childElement.remove();
					foundOne = true;
				}
			}
			if (!foundOne) {
				break;
			}
		}
	}

	/**
	 * Does the same unwrapping, but the first element from getAllElements, the root itself, is
	 * never removed, and nodes already detached by an earlier unwrap in the same pass are skipped.
	 */
	protected static void removeIntermediateTagForAllElements(Element element, String tagName, String attrName) {
		int counter = 100000;
		while (counter > 0) {
			--counter;
			List<Element> childElements = element.getAllElements();
			boolean foundOne = false;
			//Do not do this for the Root element (skip = true)
			boolean skip = true;
			
			for (Element childElement : childElements) {
				if (skip) {
					skip = false;
					continue;
				}
				if (		null != childElement && 
						null != childElement.tagName() && 
					0 == childElement.tagName().compareToIgnoreCase(tagName) && 
					(null == attrName || attrName.length() < 1 || childElement.hasAttr(attrName))
						) {
					
					Node previousNode = childElement;
					List<Node> grandChildNodes = childElement.childNodes();
					for (Node grandChildNode : grandChildNodes) {
						if (null == previousNode || null == previousNode.parentNode()) {
							continue;
						}
						Node cloneNode = grandChildNode.clone();
						previousNode.after(cloneNode);
						previousNode = cloneNode;
					}
					if (null == childElement || null == childElement.parentNode()) {
						continue;
					}
					childElement.remove();
					foundOne = true;
				}
			}
			if (!foundOne) {
				break;
			}
		}
	}

	/**
	 * Returns the cell class for td or th, compared case-insensitively, and an empty string for
	 * any other tag.
	 */
	protected static String getConfluenceCellElementClass(Element element) {
		if (null == element.tagName()) {
			return "";
		}
		if (0 == element.tagName().compareToIgnoreCase("td")) {
			return "confluenceTd";
		}
		if (0 == element.tagName().compareToIgnoreCase("th")) {
			return "confluenceTh";
		}
		return "";
	}
	
	/**
	 * Resets class to only the cell class, which drops highlight names along with any other class,
	 * and removes data-highlight-colour, since attr(key, false) removes that attribute.
	 */
	protected static void removeHighlightAttrs(Element element) {
		if (element.hasAttr("class")) {
			element.attr("class", getConfluenceCellElementClass(element));
		}
		if (element.hasAttr("data-highlight-colour")) {
			element.attr("data-highlight-colour", false);
		}
	}

	/**
	 * Wraps body in a one-cell table, applies the params' styles to that cell and returns the
	 * whole document; if no td is found the result is an empty string.
	 */
	public static String getConditionalRuleMacroText(String body, ConditionalRuleMacroParams params) {
		String html = 
	    		"<div class=\"table-wrap\">" +
	    		"\t<table class=\"confluenceTable\">" +
	    		"\t\t<colgroup>" +
	    		"\t\t\t<col />" +
	    		"\t\t</colgroup>" +
	    		"\t\t<tbody>" +
	    		"\t\t\t<tr>" +
	    		"\t\t\t\t<td class=\"confluenceTd\">" +
	    		body +
	    		"\t\t\t\t</td>" +
	    		"\t\t\t</tr>" +
	    		"\t\t</tbody>" +
	    		"\t</table>" +
	    		"</div>";

		String result = "";
	    Document doc = Jsoup.parse(html, "", Parser.xmlParser());
	    if (null != doc) {
	    	Elements elementsTd = doc.select("td");
	    	if (null != elementsTd && elementsTd.size() > 0) {
	    		Element element = elementsTd.first();
	    		if (null != element) {
	    	    	applyTableElementChangesForConditionalRule(element, params.styleBold, params.styleItalic, params.styleUnderline, params.textColor, params.backgroundColor, params.replacementText);
	    	    	result = doc.outerHtml();
	    		}
	    	}
	    }
		return result;
	}
	
	/**
	 * Expects "#rrggbb": the three pairs after index 0 are read as hex, e.g. "#ff8000" gives 255,
	 * 128, 0; shorter input throws.
	 */
	public static Color hex2Rgb(String colorStr) {
	    return new Color(
	            Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
	            Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
	            Integer.valueOf( colorStr.substring( 5, 7 ), 16 ) );
	}

	/**
	 * Draws ten 40px cells that step linearly from min to max in RGB. Each step is a tenth of the
	 * gap, and cell i gets min plus i steps, rounded, so the last cell is nine steps along: black
	 * to #ff0000 gives red values 0, 26, 51 and so on up to 230.
	 */
	public static String getConditional2ColorScaleMacroText_Cloud(Conditional2ColorScaleMacroParams params) {
		int numOfBricks = 10;

		// Convert min and max colors to RGB
		String minColorHex = CommonParamProcessingFunctions.convertAnyColorToHex(params.minimumValueColor);
		Color minColor = hex2Rgb(minColorHex);
		String maxColorHex = CommonParamProcessingFunctions.convertAnyColorToHex(params.maximumValueColor);
		Color maxColor = hex2Rgb(maxColorHex);
		
		// Convert RGB min and max colors to float values
		float minR = minColor.getRed();
		float minG = minColor.getGreen();
		float minB = minColor.getBlue();
		float maxR = maxColor.getRed();
		float maxG = maxColor.getGreen();
		float maxB = maxColor.getBlue();

		// Get position increments in RGB float values
		float incR = (maxR - minR) / numOfBricks;
		float incG = (maxG - minG) / numOfBricks;
		float incB = (maxB - minB) / numOfBricks;
		
		String html = 
	    		"<div class=\"table-wrap\">" +
	    		"\t<table class=\"confluenceTable\">" +
	    		"\t\t<colgroup>" +
	    		"\t\t\t<col />" +
	    		"\t\t</colgroup>" +
	    		"\t\t<tbody>" +
	    		"\t\t\t<tr>";

		for (int i = 0; i < numOfBricks; i++) {
			float fR = minR + incR * i;
			float fG = minG + incG * i;
			float fB = minB + incB * i;
			
			// %02x keeps each channel at two lowercase hex digits.
			String colorHex = String.format("#%02x%02x%02x", Math.round(fR), Math.round(fG), Math.round(fB));
			
	    	html += 
	    			"\t\t\t\t<td class=\"confluenceTd\"" +
	    			"\t\t\t\t\tstyle=\"background-color:" + colorHex + "; table-layout: fixed; width: 40px;\"" + 
	    			" \t\t\t\t>" +
	    			"\t\t\t\t\t&nbsp;" +
	    			"\t\t\t\t</td>";
		}

		html += 
				"\t\t\t</tr>" +
				"\t\t</tbody>" +
				"\t</table>" +
				"</div>";

	    return html;
    }
	
	/**
	 * Builds a single 400px cell whose background is a CSS gradient from the min colour to the max
	 * colour, both converted to hex.
	 */
	public static String getConditional2ColorScaleMacroText(Conditional2ColorScaleMacroParams params) {
		String html = 
	    		"<div class=\"table-wrap\">" +
	    		"\t<table class=\"confluenceTable\">" +
	    		"\t\t<colgroup>" +
	    		"\t\t\t<col />" +
	    		"\t\t</colgroup>" +
	    		"\t\t<tbody>" +
	    		"\t\t\t<tr>" +
	    		"\t\t\t\t<td class=\"confluenceTd\"" +
	    		"\t\t\t\t\tstyle=\"background: linear-gradient(to right, " + CommonParamProcessingFunctions.convertAnyColorToHex(params.minimumValueColor) +
	    		" 0%, " + CommonParamProcessingFunctions.convertAnyColorToHex(params.maximumValueColor) +
	    		" 100%); table-layout: fixed; width: 400px;\"" + 
	    		" \t\t\t\t>" +
	    		"\t\t\t\t\t&nbsp;" +
	    		"\t\t\t\t</td>" +
	    		"\t\t\t</tr>" +
	    		"\t\t</tbody>" +
	    		"\t</table>" +
	    		"</div>";
			return html;
    }

	/**
	 * Runs the rules over every table cell of src and returns the rewritten HTML. The order
	 * matters: whole-text processing comes first so the cell grid captures its edits, and styles
	 * are written back only after every rule has filled in the subjects.
	 */
	public static String processRules(String src, boolean skipHeadingCells, IConditionalRule[] rules, PageContentProvider pageContentProvider, MathTextResolver i18n) {
		String result = "";
        Document doc = Jsoup.parse(src, "", Parser.xmlParser());

        // Separate for handling of Conditional Rules Trial
        if (Features.REPLACE_MATH_CONDITIONS_TRIAL_STRING) {
	        // Removing spans inside the loop works because select returns its own list of matches.
	        Elements elementsSpan = doc.select("span");
	        if (null != elementsSpan && elementsSpan.size() > 0) {
	        	for (Element elemSpan : elementsSpan) {
	        		if (null != elemSpan && elemSpan.hasClass(MacroHelper.TRIAL_CSS_CLASS)) {
	        			elemSpan.remove();
	        		}
	        	}
	        }
        }
        	
    	// Let every rule process the whole text first
    	if (Features.WHOLE_CONTENT_SUPPORT) {
	        for (IConditionalRule rule : rules) {
	    		rule.processWholeText(doc);
	        }
    	}

    	// This value stays when the document has no table; the empty array lets the apply loop
    	// below run zero times.
    	RuleSubject[][][] ruleSubjects = 
    			Features.FIX_CONDITIONS_NULLPOINTER_WHEN_NO_RULES ? new RuleSubject[0][][] :
    			null;

    	Elements elementsTables = doc.select("table");
    	int tableCount = null == elementsTables ? 0 : elementsTables.size();
    	if (tableCount > 0) {
    		ruleSubjects = new RuleSubject[tableCount][][];
    		for (int i = 0; i < tableCount; i++) {
    			Element table = elementsTables.get(i);
    			if (null == table) {
    				continue;
    			}
				Elements elementsTr = table.select("tr"); // we check only tr located within this table (not in an external table)
		    	int rowCount = null == elementsTr ? 0 : elementsTr.size();
		    	if (rowCount > 0) {
		    		ruleSubjects[i] = new RuleSubject[rowCount][];
		    		// A first pass finds the widest row so that every row array has the same
		    		// length; shorter rows are padded with null.
		    		int maxColCount = 0;
		    		for (int j = 0; j < rowCount; j++) {
		    			Element elementTr = elementsTr.get(j);
		    			Elements elementsTdTh = elementTr.select("td,th"); // we check only td and th located within this tr (not in an external tr)
		    			int colCount = null == elementsTdTh ? 0 : elementsTdTh.size();
		    			if (maxColCount < colCount) {
		    				maxColCount = colCount;
		    			}
		    		}
		    		for (int j = 0; j < rowCount; j++) {
		    			ruleSubjects[i][j] = new RuleSubject[maxColCount];
		    			Element elementTr = elementsTr.get(j);
		    			Elements elementsTdTh = elementTr.select("td,th"); // we check only td and th located within this tr (not in an external tr)
		    			int colCount = null == elementsTdTh ? 0 : elementsTdTh.size();
		    			for (int k = 0; k < colCount; k++) {
		    				Element elementTdTh = elementsTdTh.get(k);
		    				// A cell gets a subject holding its element and plain text unless
		    				// skipHeadingCells is set and the cell is a th; skipped cells are
		    				// null.
		    				if (null != elementTdTh && 
		    					((null == elementTdTh || !skipHeadingCells || 0 != (elementTdTh.tagName().compareToIgnoreCase("th"))
		    					))) {
		    					RuleSubject ruleSubject = new RuleSubject(elementTdTh, MacroHelper.html2text(elementTdTh.html()));
		    					ruleSubjects[i][j][k] = ruleSubject;
		    				} else {
		    					ruleSubjects[i][j][k] = null;
		    				}
		    			}
		    			for (int k = colCount; k < maxColCount; k++) {
		    				ruleSubjects[i][j][k] = null;
		    			}
		    		}
		    	}
		    	else {
		    		ruleSubjects[i] = new RuleSubject[0][];
		    	}
    		}

    		// Every rule gets the same grid, so a later rule can see style fields set by earlier
    		// ones.
    		for (IConditionalRule rule : rules) {
        		rule.processElements(ruleSubjects, pageContentProvider, i18n);
    		}
    	}
    	
    	// Walks the whole grid and writes each subject's final choices into its element; null
    	// tables, rows and cells are skipped.
    	for (int i = 0; i < ruleSubjects.length; i++) {
    		if (null == ruleSubjects[i]) {
    			continue;
    		}
    		for (int j = 0; j < ruleSubjects[i].length; j++) {
    			if (null == ruleSubjects[i][j]) {
    				continue;
    			}
    			for (int k = 0; k < ruleSubjects[i][j].length; k++) {
    				RuleSubject ruleSubject = ruleSubjects[i][j][k];
    				if (null == ruleSubject) {
    					continue;
    				}
    				// Subjects built above store the cell Element, which is why the cast holds.
    				Element element = (Element) ruleSubject.subject;
    				applyTableElementChangesForConditionalRule(element, 
    						ruleSubject.bold, ruleSubject.italic, ruleSubject.underline, 
    						ruleSubject.textColor, ruleSubject.backgroundColor,
    						ruleSubject.replacementText);
    			}
    		}
    	}
    	result = doc.outerHtml();
		return result;
	}
}
