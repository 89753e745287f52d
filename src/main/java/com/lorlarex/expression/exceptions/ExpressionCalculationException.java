package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding errors of calculating compiled expressions.
 */
public class ExpressionCalculationException extends Exception {

    /**
     * This is a checked exception, unlike MathProcessorException, so callers must declare or catch
     * it.
     */
    private static final long serialVersionUID = 1L;

    public ExpressionCalculationException() {
        super();
    }

    public ExpressionCalculationException(String message) {
        super(message);
    }

    public ExpressionCalculationException(String message, RuntimeException innerException) {
        super(message, innerException);
    }

}
