/*
 * Abstract base for operation calculators that stores the decimal and digit-grouping symbols used
 * to parse numbers, plus argument checks that subclasses run before they compute. Each check
 * throws on the first condition that fails and otherwise returns quietly, so a caller can run
 * several in a row, such as a count check and then a range check.
 */
package com.lorlarex.expression.calculators;

public abstract class CalculatorBase implements IOperationCalculator {
	/**
	 * These defaults are overwritten by the only constructor, so every instance takes both symbols
	 * from its caller.
	 */
	protected char decimalSymbol = '.';
	protected String digitGroupingSymbol = "";

	public CalculatorBase(char decimalSymbol, String digitGroupingSymbol) {
		this.decimalSymbol = decimalSymbol;
		this.digitGroupingSymbol = digitGroupingSymbol;
	}
	
	@Override
	public char getDecimalSymbol() {
		return decimalSymbol;
	}
	
	@Override
	public String getDigitGroupingSymbol() {
		return digitGroupingSymbol;
	}

    /**
     * Requires exactly paramCount values, and rejects a null array before its length is read.
     */
    public void CheckParams(double[] parameters, int paramCount) throws IllegalArgumentException {      
    	if (parameters == null)
            throw new IllegalArgumentException("parameters");        
            
        if (parameters.length != paramCount)
            throw new IllegalArgumentException("Wrong parameter count, which should be be equal to " + paramCount + ".");
    }

    public void CheckParams(Object[] parameters, int paramCount) throws IllegalArgumentException {        
    	if (parameters == null)
            throw new IllegalArgumentException("parameters");

        if (parameters.length != paramCount)
            throw new IllegalArgumentException("Wrong parameter count, which should be equal to " + paramCount + ".");
    }

    /**
     * Conversion.hasRanges decides whether any argument is a range, and this variant throws a
     * plain IllegalArgumentException.
     */
    public void CheckForNotHavingRanges(Object[] parameters) throws IllegalArgumentException {
        if(Conversion.hasRanges(parameters))
            throw new IllegalArgumentException("Range parameter type is not supported by the function.");
    }

    /**
     * This variant throws a CalculatorException that carries the calculator and the parameters, so
     * its message names the function and lists its arguments.
     */
    public void CheckForNotHavingRanges(Object[] parameters, CalculatorBase calculator) throws CalculatorException {
        if(Conversion.hasRanges(parameters))
            throw new CalculatorException("Range parameter type is not supported by the function.", calculator, parameters);
    }

    /**
     * The bound is inclusive: with minParamCount 2, two parameters pass and one fails.
     */
    public void CheckParamsForMinimalNumberOfParams(Object[] parameters, int minParamCount) throws IllegalArgumentException
    {      
    	if (parameters == null)
            throw new IllegalArgumentException("parameters");        
            
        if (parameters.length < minParamCount)
            throw new IllegalArgumentException("Too few parameters count, which should be be not less than " + minParamCount + ".");
    }

    /**
     * The bound is inclusive: with maxParamCount 3, three parameters pass and four fail.
     */
    public void CheckParamsForMaximumNumberOfParams(Object[] parameters, int maxParamCount) throws IllegalArgumentException
    {      
    	if (parameters == null)
            throw new IllegalArgumentException("parameters");        
            
        if (parameters.length > maxParamCount)
            throw new IllegalArgumentException("Too much parameters count, which should be be not more than " + maxParamCount + ".");
    }
}
