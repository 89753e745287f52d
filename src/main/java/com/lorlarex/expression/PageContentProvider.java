package com.lorlarex.expression;

import com.lorlarex.expression.exceptions.ExpressionCalculationException;

/**
 * Provides the access to different useful information.
 */
public interface PageContentProvider {
	/**
	 * Returns the macro body content as a string. No macro calculation
	 * is performed. If called for the same macro, returns unchanged content
	 * @return macro body text
	 */
	public String getMacroBody() throws ExpressionCalculationException;
	
	/**
	 * Gets own page content as a string. User (or plugin)
	 * may specify whether macros should be expanded or not.
	 * If this params is true, macros should be expanded. Usually it takes long to perform
	 * macro calculation, so use this param along looking to your requirements
	 * @param allowMacros whether to execute macros on page or not
	 * @return own page content
	 */
	public String getOwnPage(boolean allowMacros) throws ExpressionCalculationException;
	
	/**
	 * Returns own page in storage format
	 * @param allowMacros whether to execute macros on page or not
	 * @return own page content in storage format
	 * @throws ExpressionCalculationException
	 */
	public String getOwnPageInStorageFormat(boolean allowMacros) throws ExpressionCalculationException;
	
	/**
	 * Returns the other page content as a string.
	 * @return page content
	 */
	public String getOuterPage() throws ExpressionCalculationException;
	
	/**
	 * Returns the other page content as a string in storage format.
	 * @return page content
	 */
	public String getOuterPageInStorageFormat() throws ExpressionCalculationException;

	/**
	 * Loads a page by name rather than using the configured other page.
	 */
	public String getPage(String pageName) throws ExpressionCalculationException;
	
	/** 
	 * Replaces macro definitions with some intermediate string.
	 * Returns same string as in input if no macros were found.
	 * @param str entire string with macro definitions
	 * @return string where macro definitions are replaced
	 */
	public String replaceMacroDefinitionsWithString(String str) throws ExpressionCalculationException;

	public String getLocale() throws ExpressionCalculationException;
	/**
	 * Index of the table that holds the macro, counted from 1.
	 */
	public int getCurrentTableIndexOneBased() throws ExpressionCalculationException;
	public String getMacroId() throws ExpressionCalculationException;
	/**
	 * Variable names and values kept for this macro. setVarNames replaces the stored set.
	 */
	public VariableValue[] getVarNames() throws ExpressionCalculationException;
	public void setVarNames(VariableValue[] validVarNames) throws ExpressionCalculationException;
}
