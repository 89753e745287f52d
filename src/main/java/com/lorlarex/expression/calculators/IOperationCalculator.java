package com.lorlarex.expression.calculators;

/**
 * This interface describes base functionality of all math operations
 * that can be computed on the numeric values.
 */
public interface IOperationCalculator {
	/**
	 * Main function of any calculator -- it executes specific
	 * math operation on an object or objects.
	 */
	public Object Calculate(Object [] params) throws CalculatorException;

	/**
	 * Get decimal symbol used during calculations.
	 */
	public char getDecimalSymbol();
	/**
	 * Get digit grouping symbol, which separates digits (example: #.##0,00).
	 */
	public String getDigitGroupingSymbol();
}
