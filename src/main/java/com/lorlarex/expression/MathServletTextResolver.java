/*
 * Supplies user-facing message texts for error, licensing and permission keys from an in-memory
 * table. The constructor fills a HashMap once through fillTextMap, and getText then only reads it.
 * For any key the table does not hold, getText falls back to one fixed generic sentence. Keys sit
 * under two prefixes, one for numerical-expression messages and one for reporting messages, so
 * texts with the same suffix stay apart. Many values are java.util.Formatter patterns with
 * explicit indices such as %1$s and %2$s, so each argument binds by its index, not by where it
 * appears in the sentence.
 */
package com.lorlarex.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves error messages on server side.
 */
public class MathServletTextResolver implements MathTextResolver {

	/**
	 * Created at declaration so the map already exists when the constructor body calls
	 * fillTextMap. It is package-visible and mutable, so code in this package can add or replace
	 * texts after construction.
	 */
	Map<String, String> texts = new HashMap<String, String>();
	
	/**
	 * All texts are loaded here, once per instance. Nothing is read lazily from an external
	 * resource, so a new key only appears after fillTextMap is changed.
	 */
	public MathServletTextResolver() {
		// fillTextMap is protected and called from the constructor, so an override runs before any
		// subclass field initializers. Such an override may rely only on texts.
		fillTextMap();
	}
	
	@Override
	public String getText(String id) {
		// A missing key yields the fixed fallback instead of null. A null id also takes this
		// branch, because HashMap accepts a null key in containsKey and none is ever put here. The
		// fallback has no format specifier.
		if (!texts.containsKey(id)) return "Unknown error occurred";
		// Two lookups are made, containsKey then get. Here get cannot return null, because every
		// value put in fillTextMap is a non-null literal.
		return texts.get(id);
	}
	
	
	/**
	 * Each put uses HashMap.put, so a repeated key would silently replace the earlier text, and
	 * the last put wins.
	 */
	protected void fillTextMap () {
		// Takes two arguments in order: the token details, then the error type.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.invalid-host-jwt",
			      "Invalid JWT token received from the host application with the following details: '%1$s'. Error type: '%2$s'");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.invalid-input-parameter",
			      "The following parameter, which cannot be empty, is invalid: '%1$s'.");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.parsing-jwt",
			      "Error during parsing JWT token with the following details: '%1$s'.");
		// Has no specifier, so any arguments passed with it are ignored by Formatter, which drops
		// extra arguments.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.null-host-jwt",
			      "Null JWT token received");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.error-preparing-request",
			      "An error occurred during preparing for sending request: '%1$s'");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.error-reading-data-from-host",
			      "An error occurred during reading data from host app: '%1$s'");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.error-reading-macro-body",
			      "Some error occurred while reading macro body content. %1$s");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.error-reading-own-page",
			      "Some error occurred while reading own page content. %1$s");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.error-reading-other-page",
			      "Some error occurred while reading other page content. %1$s");
		// Ends with "Error message: " and a trailing space but holds no specifier, so formatting
		// cannot insert the message after it.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.ErrorInServlet",
			      "Some error occurred while calling Math servlet. Error message: ");
		
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.UnknowException",
			      "Some unknown error occurred with the following description: '%1$s'");
		// The argument order is the reverse of the sentence order. %1$s is the whole expression
		// and %2$s the unrecognized block. With ("a+x", "x") the text reads "Block of text 'x' in
		// 'a+x'".
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.VariableNotInitializedException",
			      "Block of text '%2$s' in '%1$s' is not recognized as a valid expression part. To fix an issue remove it from the expression");
		// Takes the same arguments as the previous key with different advice. The 'Page content'
		// value it names is the outer-values-source value that NumericalExpressionMacroParams maps
		// to the current page.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.VariableNotInitializedChecksource",
			      "Block of text '%2$s' in '%1$s' is not recognized as a valid expression part. If you reference any table value,change the 'Outer values source' parameter value to 'Page content'");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.NotValidVariableIdentifierException",
			      "The '%2$s' part of an expression '%1$s' has some syntax errors. To fix an issue check this part and remove extra symbols");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.DivisionByZeroException",
			      "Division by zero in '%1$s'. To fix an issue check all expression elements. Most probably one of the integrated macros returns zero ");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.TypeMismatchException",
			      "Type mismatch in '%1$s'. To fix an issue check all expression elements");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.UnsupportedOperationException",
			      "Unsupported operation in '%1$s'. To fix an issue check all expression elements");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.CompilerSyntaxException",
			      "Compiler syntax error in '%1$s'. To fix an issue check all expression elements");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.OperandsDisbalanceException",
			      "Operands disbalance detected in '%1$s'. To fix an issue check all the functions, operations and their order");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.UnexpectedItemException",
			      "Unexpected item detected in '%1$s'. To fix an issue check if there are any extra braces or other elements");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.BracesSyntaxException",
			      "Braces syntax error in '%1$s'. To fix an issue check that every opening brace has corresponding closing one");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.MathProcessorException",
			      "No items to proceed in '%1$s'. To fix an issue check all expression elements");
		// Takes no arguments.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.AuthDataNotAvailableException",
			      "Auth data is empty, which is common situation for old installations. Please, ask your administrator to reinstall the LorlaRex Math plug-in");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.IllegalArgumentException",
			      "Error in input data in '%1$s'. To fix an issue check all expression elements");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.UnexpectedCalculationException",
			      "Unexpected calculation exception in '%1$s'. To fix an issue check all expression elements");
		
		
		// %1$s is the opening brace and %2$s the closing brace.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.NotAllOpeningBracesHaveAppropriateClosingBrace",
			      "Not all opening braces '%1$s' have an appropriate closing brace '%2$s'. To fix an issue balance braces");
		// Swaps the indices in the text, so the same (open, close) arguments still read correctly.
		// With ('{', '}') it gives "Not all closing braces '}' have an appropriate opening brace
		// '{'".
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.NotAllClosingBracesHaveAppropriateOpeningBrace",
			      "Not all closing braces '%2$s' have an appropriate opening brace '%1$s'. To fix an issue balance braces");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.NextOpeningBraceBeforePreviousClosing",
			      "Opening brace '%1$s' is followed by another opening brace. Every opening brace should be followed by closing brace '%2$s'. To fix an issue fix braces order");
		// Takes the opening and then the closing brace as its two arguments, in the same order as
		// the other brace messages.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.NoExpressionWasFound",
			      "No expression was found in the macro body. To fix an issue ensure an expression is enclosed in '%1$s' and '%2$s' braces");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.NoElementsOfSuchType",
				"No elements of type '%1$s' found for the '%1$s' cell in the search area");
		// Takes four arguments in order: the word placed before "index", the index value, the
		// variable name, and the maximum index.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.TableIndexOutOfBounds",
				"The %1$s index '%2$s', specified in the variable '%3$s' is out of bounds. There maximum index value in this case is %4$s");
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.CurrentTableNotFound",
				"CurrentTable variable is specified for the Macro, which is not inside a table. Check the variable '%1$s'");
		// The user name comes first, then the page.
		texts.put("com.lorlarex.confluence.math.numerical-expression.error.UserNotAuthorised",
				"The user '%1$s' is not authorized to access the page '%2$s', which data is used in the macro calculations");

		
		// The numerical-expression licensing texts here take no arguments.
		texts.put("com.lorlarex.confluence.math.numerical-expression.licensing.invalid-license",
			      "Please notify your Confluence administrator that LorlaRex Conditions plugin requires a valid license");
		texts.put("com.lorlarex.confluence.math.numerical-expression.licensing.no-license",
			      "No license was found");
		texts.put("com.lorlarex.confluence.math.numerical-expression.licensing.EXPIRED",
			      "The license is time-limited and its expiration date has passed");
		texts.put("com.lorlarex.confluence.math.numerical-expression.licensing.TYPE_MISMATCH",
			      "The license type of the plugin is incompatible with the license type of the application");
		texts.put("com.lorlarex.confluence.math.numerical-expression.licensing.USER_MISMATCH",
			      "The license supports fewer users than the application");
		texts.put("com.lorlarex.confluence.math.numerical-expression.licensing.VERSION_MISMATCH",
			      "The license is not valid for the current version of the plugin. You must either obtain a new license or use an older version of the plugin");

		
		// Takes no arguments, and its wording gives the user no detail.
		texts.put("com.lorlarex.confluence.math.numerical-expression.permissions.management-not-allowed",
			      "Unauthorized Macro use.");


		// Texts for Reporting plugin
		
		
		
		texts.put("com.lorlarex.confluence.lorlarex-reporting.licensing.unknown-error",
			      "Some unknown error occurred while reading license.");

		// The reporting licensing texts repeat the numerical-expression wording with trailing
		// periods. Their separate prefix keeps the two sets from overwriting each other in the
		// shared map.
		texts.put("com.lorlarex.confluence.lorlarex-reporting.licensing.invalid-license",
			      "Please notify your Confluence administrator that LorlaRex Reporting plugin requires a valid license.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.licensing.no-license",
			      "No license was found.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.licensing.EXPIRED",
			      "The license is time-limited and its expiration date has passed.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.licensing.TYPE_MISMATCH",
			      "The license type of the plugin is incompatible with the license type of the application.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.licensing.USER_MISMATCH",
			      "The license supports fewer users than the application.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.licensing.VERSION_MISMATCH",
			      "The license is not valid for the current version of the plugin. You must either obtain a new license or use an older version of the plugin.");
		
		
		
		// The reporting-table-view messages take no arguments, except UnknowException below.
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-table-view.error.ThereShouldBeOnlyOneDataProvider",
			      "There should be only one reporting data provider. Please, remove extra reporting data providers from Reporting Table View macro body to leave only one.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-table-view.error.NoDataProvidersFound",
			      "No reporting data providers found in the view macro. There should be exactly one reporting data provider in Reporting Table View macro body. Please, add it.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-table-view.error.NoReportItemsFound",
			      "No reporting table items found in the view macro. There should be at least one Reporting Table Item macro in Reporting Table View macro body. Please, add it.");
		// Unlike its numerical-expression counterpart, the %1$s value is not wrapped in quotes.
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-table-view.error.UnknowException",
			      "Some error occurred with the following description: %1$s.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-table-view.error.NoReportingTableItemMacroFound",
			      "No reporting table item was found in the view macro. There should be at least one Reporting Table Item macro in Reporting Table View macro body. Please, add it.");
		
		// These mirror the table-view keys under the reporting-list-view prefix. The wording names
		// the List View and List Item macros.
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-list-view.error.ThereShouldBeOnlyOneDataProvider",
			      "There should be only one reporting data provider. Please, remove extra reporting data providers from Reporting List View macro body to leave only one.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-list-view.error.NoDataProvidersFound",
			      "No reporting data providers found in the view macro. There should be exactly one reporting data provider in Reporting List View macro body. Please, add it.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-list-view.error.NoReportItemsFound",
			      "No reporting list item was found in the view macro. There should exactly one one Reporting List Item macro in Reporting List View macro body. Please, add it.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-list-view.error.UnknowException",
			      "Some error occurred with the following description: %1$s.");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-list-view.error.NoReportingListItemMacroFound",
			      "No reporting list item was found in the view macro. There should be exactly one Reporting List Item macro in Reporting List View macro body. Please, add it.");
		// Takes no arguments.
		texts.put("com.lorlarex.confluence.lorlarex-reporting.reporting-list-view.error.DataProviderCountAndItemCountAreNotEqual",
			      "The number of data providers and the number of reporting items are not equal. It should be equal in list reports.");
		
		
		// Same argument order as the numerical-expression brace texts, but the braces are not
		// quoted. With ('[', ']') it reads "Not all opening braces [ have an appropriate closing
		// brace ]".
		texts.put("com.lorlarex.confluence.lorlarex-reporting.error.NotAllOpeningBracesHaveAppropriateClosingBrace",
			      "Not all opening braces %1$s have an appropriate closing brace %2$s. To fix an issue balance braces");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.error.NotAllClosingBracesHaveAppropriateOpeningBrace",
			      "Not all closing braces %2$s have an appropriate opening brace %1$s. To fix an issue balance braces");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.error.NextOpeningBraceBeforePreviousClosing",
			      "Opening brace %1$s is followed by another opening brace. Every opening brace should be followed by closing brace %2$s. To fix an issue fix braces order");
		texts.put("com.lorlarex.confluence.lorlarex-reporting.error.NoExpressionWasFound",
			      "No expression was found in the macro body. To fix an issue ensure an expression is enclosed in %1$s and %2$s braces");
		// Takes two arguments: the element type first, then the cell.
		texts.put("com.lorlarex.confluence.lorlarex-reporting.error.NoElementsOfSuchType",
				"No elements of type %1$s found for the %2$s cell in the search area");

	}

}
