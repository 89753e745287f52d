package com.lorlarex.expression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a named singular value
 * 
 */
public final class VariableValue extends Variable
{
	/** The types of accepted Excel cell reference formats */
	public enum VariableDollarType
	{
		/** Regular, e.g. A11 */
		A1,
		
		/** Using two dollars, e.g. $A$11 */
		DollarADollar1,
		
		/** Using one dollar at start, e.g. $A11 */
		DollarA1,
		
		/** Using one dollar before the row, e.g. A$11 */
		ADollar1,
		
		/** Like DollarADollar1, but a range (with colon), e.g. $A$11:$B$13 */
		RangeDollarADollar1
	}
	
	protected int rowOneBased = -1;
	protected int columnOneBased = -1;
	
	/** Variable value. Set to null if unable or undefined */
	private Object value;

	/** Variable name. ("A11" etc) */
	private String variableName;
	
	/** Holds the type of variable */
	protected VariableDollarType variableDollarType = VariableDollarType.A1;
	
	/** Whether the variable type has been initialized */
	protected boolean variableDollarTypeInitialized = false;
	
	/** Creates a copy of this variable, including its cached row, column and type. */
	public VariableValue getDuplicate()
	{
		// The cached row, column and type are carried over, so a column set through
		// setColumnOneBased survives in the copy.
		VariableValue result = new VariableValue(this.variableName, this.value);
		result.rowOneBased = this.rowOneBased;
		result.columnOneBased = this.columnOneBased;
		result.variableDollarType = this.variableDollarType;
		result.variableDollarTypeInitialized = this.variableDollarTypeInitialized;
		
		return result;
	}
	
	/** Gets the type of variable */
	public VariableDollarType getVariableDollarType()
	{
		initVariableDollarType();
		return variableDollarType;
	}
	
	/** Check if the string is matching the regexp */
	protected static boolean matchesRegexp(String str, String regexp)
	{		
		if (null == str || str.length() < 1 || null == regexp || regexp.length() < 1)
			return false;
			
		// The pattern is compiled on every call, and matches() requires the whole string to match.
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(str);
		if (m.matches())
		{
		  return true;
		}
		else
		{
		  return false;
		}
	}
	
	/**	
Expected patterns:
$A1		\$[a-zA-Z]+[0-9]+
A$1		[a-zA-Z]+\$[0-9]+
$A$1	\$[a-zA-Z]+\$[0-9]+
$A$1:$B$3	\$[a-zA-Z]+\$[0-9]+:\$[a-zA-Z]+\$[0-9]+
Anything else is treated as A1.
	 */
	public void initVariableDollarType()
	{
		if (variableDollarTypeInitialized)
			return;
			
		// The flag is set before parsing, so this runs at most once per instance. Row and column
		// are computed here even when the name has no dollar sign.
		variableDollarTypeInitialized = true;
		rowOneBased = getRow(variableName);
		columnOneBased = getColumn(variableName);
		
		// This does not return; the checks below still run. Each of them requires a "$", so such
		// names end as A1 anyway.
		if (null == variableName || variableName.length() < 1 || !variableName.contains("$"))
			variableDollarType = VariableDollarType.A1;
		
		// The range form is tested first. Each pattern must cover the whole name, so
		// "[Sheet1]$A$1" does not match any of them and stays A1.
		if (matchesRegexp(variableName, "\\$[a-zA-Z]+\\$[0-9]+:\\$[a-zA-Z]+\\$[0-9]+"))
		{
			variableDollarType = VariableDollarType.RangeDollarADollar1;
			return;
		}
		
		if (matchesRegexp(variableName, "\\$[a-zA-Z]+[0-9]+"))
		{
			variableDollarType = VariableDollarType.DollarA1;
			return;
		}
		
		if (matchesRegexp(variableName, "[a-zA-Z]+\\$[0-9]+"))
		{
			variableDollarType = VariableDollarType.ADollar1;
			return;
		}
		
		if (matchesRegexp(variableName, "\\$[a-zA-Z]+\\$[0-9]+"))
		{
			variableDollarType = VariableDollarType.DollarADollar1;
			return;
		}
		
		variableDollarType = VariableDollarType.A1;
	}

	/** Gets the row */
	public int getRowOneBased()
	{		
		initVariableDollarType();
		return rowOneBased;
	}
	
	/** Gets the column */
	public int getColumnOneBased()
	{		
		initVariableDollarType();
		return columnOneBased;
	}
	
	/** Sets the column */
	public void setColumnOneBased(int columnOneBased)
	{
		// A column set before the first getter call is overwritten when the lazy initialization
		// runs.
		this.columnOneBased = columnOneBased;
	}
			
	/** Gets the row */
	protected static int getRow(String varName)
	{
		varName = (null == varName ? "" : varName);
		
		String str = "";
		int curIndex = varName.length() - 1;
		boolean res = false;
		// Only trailing digits are read: "$B$12" gives 12, "A1:B3" gives 3. No trailing digits, or
		// a number too large for int, gives -1.
		while (curIndex >= 0 && Character.isDigit(varName.charAt(curIndex)))
		{
			str = varName.charAt(curIndex) + str; 
			curIndex --;
			res = true;
		}
		
		if (!res)
			return -1;

		try
		{
			return Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
	
	/** Gets the column */
	protected static int getColumn(String varName)
	{
		varName = (null == varName ? "" : varName);
		
		String str = "";
		int curIndex = varName.length() - 1;
		boolean res = false;
		
		// Trailing digits and '$' are skipped, then the letters before them are read. "$B$12"
		// yields "B", and "A1:B3" yields "B" from the last cell. Reading stops at a non-letter
		// such as ']'. isLetter also accepts non-ASCII letters.
		while (
				curIndex >= 0 
				&& 
				(varName.charAt(curIndex) == '$' || Character.isDigit(varName.charAt(curIndex)))
			)
		{
			curIndex --;
		}
		
		while (curIndex >= 0 && Character.isLetter(varName.charAt(curIndex)))
		{
			str = varName.charAt(curIndex) + str; 
			curIndex --;
			res = true;
		}
		
		if (!res)
			return -1;
		
		return MacroHelper.getExcelColumnNumber(str);
	}

	@Override
	public VariableType getVariableType()
	{
		return VariableType.VALUE;
	}
	
	@Override
	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
	
	@Override
	public String getVariableName()
	{
		return variableName;
	}

	/** VariableValue contained in this collection as a string */
	@Override
	public String toString()
	{
		if (null == value)
			return "";
		return value.toString();
	}
	
	/**
	 * Initializes a new instance of the VariableValue class. Using empty string for variableName
	 * is supported if a whole column or row range is specified.
	 * 
	 * @param variableName
	 *            cellRef to get a value from the client for
	 * @param value
	 *            Variable value, made for a variable name
	 */
	public VariableValue(String variableName, Object value)
	{
		if (variableName == null)
			throw new IllegalArgumentException("variableName");

		// An empty name is allowed only when whole row and column ranges are enabled.
		if (!Features.WHOLE_ROW_AND_COLUMN_RANGE_SUPPORT && variableName.length() == 0)
			throw new IllegalArgumentException("Variable Name is empty.");
			
		this.value = value;
		this.variableName = variableName;
		this.variableDollarTypeInitialized = false;
	}
}
