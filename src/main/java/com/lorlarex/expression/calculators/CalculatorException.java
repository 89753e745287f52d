/*
 * Checked exception raised by calculators that records a function name taken from the calculator's
 * class, the parameters involved and a message, and renders all three as its message text. Both
 * constructors call initialize to store the message and parameters and derive the name. getMessage
 * delegates to toString, which formats the parameters through paramsToStr using the stored decimal
 * and grouping symbols. Only the five-argument constructor sets those symbols, and otherwise they
 * stay '.' and "".
 */
package com.lorlarex.expression.calculators;

public class CalculatorException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays "Unknown" when no calculator is given or when its class name is shorter than ten
	 * characters.
	 */
	private String calculatorName = "Unknown";
	private String msg = "Unknown";
	private Object[] params = null;
	protected char decimalSymbol = '.';
	protected String digitGroupingSymbol = "";

	public CalculatorException(String message, CalculatorBase calculator, Object[] params) {
		initialize(message, calculator, params);		 
	}

	public CalculatorException(String message, CalculatorBase calculator, Object[] params, 
			char decimalSymbol, String digitGroupingSymbol) {        
		initialize(message, calculator, params);
            this.decimalSymbol = decimalSymbol;
            this.digitGroupingSymbol = digitGroupingSymbol;      
    }
	
	/**
	 * The parameter array is kept by reference, not copied, so later changes to it show in the
	 * message.
	 */
	protected void initialize(String message, CalculatorBase calculator, Object[] params)
    {
        msg = message;
            this.params = params;
            
            String calculatorClassName = "Unknown";
            
            if(null != calculator && null != calculator.getClass())
                calculatorClassName = calculator.getClass().getSimpleName();
            
            // The function name is the class name without its leading "Calculator" prefix
            if(null != calculatorClassName && calculatorClassName.lastIndexOf(".") > -1)
            {
                // The substring in this branch keeps the dot itself, so the ten characters removed
                // next start at that dot.
                int index = calculatorClassName.lastIndexOf(".");
                calculatorClassName = calculatorClassName.substring(index);
                // Removes the first ten characters without checking that they spell "Calculator".
                calculatorName = calculatorClassName.substring("CALCULATOR".length());
            }
            else if(null != calculatorClassName && calculatorClassName.length() >= "CALCULATOR".length())
                calculatorName = calculatorClassName.substring("CALCULATOR".length());
    }
	
	public String getCalculatorName() {
		return calculatorName;
	}
	
	@Override
	public String getMessage()
	{
		return toString();
	}

	@Override
	public String toString()
	{
		// For example, "An error occurred in SUM(1, 2) function. " followed by the stored message,
		// when the two parameters render as 1 and 2.
		return "An error occurred in " + calculatorName.toUpperCase() + 
			"(" + paramsToStr(params) + ") function. " + msg;
	}

	protected String paramsToStr(Object[] params) {       

            // Null or empty parameters give an empty list between the parentheses.
            if(null != params && params.length >= 1)
            {
            	// Range arguments are flattened first, so each element of a range is listed on its
            	// own.
            	params = Conversion.objectArrayWithRangesToFlatObjectArray(params);
            	
                String result = "";
                
                int count = params.length;
                Object param = null;
                
                for (int i = 0; i < count; i++) {
                    param = params[i];

                    // Checks run from narrowest to widest, so a value accepted as a long prints
                    // without a fractional part before the double test can claim it, and anything
                    // that matches no type is printed in single quotes.
                    if (Conversion.isLong(param, decimalSymbol, digitGroupingSymbol)) {
                        result += Conversion.objectToLong(param, decimalSymbol, digitGroupingSymbol);
                    }
                    else if (Conversion.isDoubleOrLong(param, decimalSymbol, digitGroupingSymbol)) {
                        result += Conversion.objectToDouble(param, decimalSymbol, digitGroupingSymbol);
                    }
                    else if (Conversion.isBoolean(param)) {
                        result += Conversion.objectToBoolean(param, decimalSymbol, digitGroupingSymbol);
                    }
                    else if (Conversion.isDateTime(param)) {
                        result += Conversion.objectToDateTime(param).toString();
                    }
                    else {
                        result += "'" + param.toString() + "'";
                    }

                    // A separator follows every element but the last, so three parameters give two
                    // ", " separators.
                    if (i < count - 1) {
                        result += ", ";
                    } 
                }

                return result;                
            }
            else
            	return "";
	} 
}
