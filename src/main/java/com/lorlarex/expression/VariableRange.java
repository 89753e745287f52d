package com.lorlarex.expression;

/**
 * Represents a named range of values.
 * 
 */
public final class VariableRange extends Variable
{
	// region Private vars

	/** Variable name. */
	private String name;

	/** First dimension is row, second is column. */
	private VariableValue[][] variables;

	/** Rows count */
	private int rowCount = 0;

	/** Cols count */
	private int colCount = 0;

	// endregion Private vars

	// region Properties
	/** Gets a two dimensional object array keyed by row and column */
	public Object[][] getVariables()
	{
		// Returns the internal array itself, so changes made by the caller alter this range.
		return variables;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public int getColCount()
	{
		return colCount;
	}

	public int getVarCount()
	{
		return rowCount * colCount;
	}
	
	public VariableValue getVariableValue(int row, int col)
	{
		// Out-of-bounds indices return null instead of throwing.
		if (row < 0 || row >= rowCount)
			return null;
		if (col < 0 || col >= colCount)
			return null;

		return variables[row][col];
	}

	// endregion Properties

	// region Constructors and Initializers

	/**
	 * Initializes a new instance of the VariableRange class
	 * 
	 * @param name
	 *            The name of the range. (e.g. "[Sheet1]C3:D5")
	 * @param varValues
	 *            The values of the range, indexed by row and column
	 */
	public VariableRange(String name, VariableValue[][] varValues)
	{
		if (null == varValues)
			throw new IllegalArgumentException("variableNames");
			
		this.name = name;
		rowCount = varValues.length;
		if (rowCount < 1)
			throw new IllegalArgumentException("Variable Names array is empty.");
		// The column count is taken from row 0. A later row shorter than that throws during the
		// copy, and extra cells in longer rows are dropped.
		colCount = varValues[0].length;
		if (colCount < 1)
			throw new IllegalArgumentException("Variable Names array has no columns.");

		// Copies the outer and inner arrays, but the VariableValue objects are shared with the
		// caller.
		variables = new VariableValue[rowCount][colCount];
		for (int i = 0; i < rowCount; i++)
		{
			for (int j = 0; j < colCount; j++)
			{
				variables[i][j] = varValues[i][j];
			}
		}
	}

	// endregion Constructors and Initializers

	// region Public methods
	@Override
	public VariableType getVariableType()
	{
		return VariableType.RANGE;
	}

	@Override
	public Object getValue()
	{
		return this.variables;
	}

	@Override
	public String getVariableName()
	{
		return this.name;
	}

	/** VariableValue contained in this collection as a string */
	@Override
	public String toString()
	{
		if (null == variables)
			return "[]";

		// One row renders flat, e.g. "[ 1, 2 ]". Several rows render nested, e.g. "[ [ 1, 2 ], [
		// 3, 4 ] ]". A null cell or value prints as "".
		int rowCount = (null == variables ? 0 : variables.length);
		if (1 == rowCount)
		{
			String result = "[ ";
			boolean bFirstValue = true;
			colCount = variables[0].length;
			for (int i = 0; i < colCount; i++)
			{
				String value = (null == variables[0][i] || null == variables[0][i].getValue()) ? "\"\"" : variables[0][i].getValue().toString();
				if (bFirstValue == false)
					result += ", ";
				else
					bFirstValue = false;
				
				result += value;
			}
			result += " ]";
			return result;
		}
		else
		{
			String result = "[ ";
			boolean bFirstRowValue = true;
			for (int j = 0; j < rowCount; j++)
			{
				if (bFirstRowValue == false)
					result += ", ";
				else
					bFirstRowValue = false;

				result += "[ ";
	
				boolean bFirstColumnValue = true;
				colCount = variables[j].length;
				for (int i = 0; i < colCount; i++)
				{
					String value = (null == variables[j][i] || null == variables[j][i].getValue()) ? "\"\"" : variables[j][i].getValue().toString();
					if (bFirstColumnValue == false)
						result += ", ";
					else
						bFirstColumnValue = false;
					
					result += value;
				}
				result += " ]";
			}
			result += " ]";
			return result;
		}
	}

	// endregion
}
