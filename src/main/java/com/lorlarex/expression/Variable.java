/*
 * Resolves a variable name into a single value or a grid of values taken from a supplied list. A
 * name with a colon past its start index is expanded by the compiler into a grid of cell names,
 * and each cell is looked up in turn. Any unresolved cell or exception yields null.
 */
package com.lorlarex.expression;

import java.util.ArrayList;

/** A named value or a named range of values */
public abstract class Variable
{
	public static String EMPTY_VAR_NAME = "EmptyVarQWE123";

	public enum VariableType
	{
		VALUE, RANGE
	}

	public abstract VariableType getVariableType();

	public abstract Object getValue();

	public abstract String getVariableName();
	
	/**
	 * Case-insensitive linear scan where the first match wins; null means either not found or a
	 * stored null.
	 */
	public static Object findVariableValue(String varName, ArrayList<VariableValue> variableValues)
	{
		for (VariableValue variableValue : variableValues)
		{
			if (variableValue.getVariableName().equalsIgnoreCase(varName))
				return variableValue.getValue();
		}

		return null;
	}
	
	/** Makes a variable (range or a value) for a variable name using List of variables and data source */
	public static Variable makeVariable(String varName, ArrayList<VariableValue> variableValues, PageContentProvider pageContentProvider, MathTextResolver i18n)
	{
		int startIndex = 0;
		if (Features.SPACE_AND_TITLE_FOR_SRC_PAGE)
		{
			// Starts the colon search just past the "]" of "]Table", so "[a:b]Table1" begins at
			// index 5 and its bracketed colon is ignored.
			int found = varName.toLowerCase().indexOf("]Table".toLowerCase());
			if (found > -1)
			{
				startIndex = found + 1;
			}
		}
		
		try
		{
			if (varName.indexOf(":", startIndex) > -1)
			{
				String[][] varNames = Compiler.rangeToVarNamesAsArray(varName, pageContentProvider, i18n);
				int rowCount = varNames.length;
				int colCount = varNames[0].length;
				VariableValue[][] varValues = new VariableValue[rowCount][colCount];
				for (int i = 0; i < rowCount; i++)
				{
					for (int j = 0; j < colCount; j++)
					{
						String name = varNames[i][j];
						if (null == name || name.length() < 1)
						{
							// Blank cells become placeholder entries rather than failing the
							// range.
							varValues[i][j] = new VariableValue(EMPTY_VAR_NAME, "");
						}
						else
						{
							Object value = findVariableValue(name, variableValues);
							// One missing cell discards the whole range.
							if (null == value)
								return null;
								
							varValues[i][j] = new VariableValue(name, value);
						}
					}
				}

				return new VariableRange(varName, varValues);
			}
			else
			{
				Object value = findVariableValue(varName, variableValues);
				if (null == value)
					return null;

				return new VariableValue(varName, value);
			}		
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
