package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding errors of structure of expression.
 */
public class CompilerSyntaxException extends MathProcessorException {

    private static final long serialVersionUID = 1L;

    public CompilerSyntaxException() {
    }

    public CompilerSyntaxException(String message) {
        super(message);
    }

    /**
     * The cause must be a RuntimeException, so checked exceptions cannot be attached.
     */
    public CompilerSyntaxException(String message, RuntimeException innerException) {
        super(message, innerException);
    }

}
