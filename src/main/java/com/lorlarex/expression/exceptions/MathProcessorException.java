package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding errors of compiling and calculating expressions.
 */
public class MathProcessorException extends RuntimeException {

    /**
     * Unchecked base of the compile and calculation errors, so methods throwing its subclasses
     * need not declare them.
     */
    private static final long serialVersionUID = 1L;

    public MathProcessorException() {
        super();
    }

    public MathProcessorException(String message) {
        super(message);
    }

    public MathProcessorException(String message, RuntimeException innerException) {
        super(message, innerException);
    }

}
