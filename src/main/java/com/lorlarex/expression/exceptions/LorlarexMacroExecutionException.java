package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at errors of executing compiled expressions on background.
 */
public class LorlarexMacroExecutionException extends Exception {

    /**
     * This is a checked exception, and its cause constructor accepts only a RuntimeException.
     */
    private static final long serialVersionUID = 1L;

    public LorlarexMacroExecutionException(String message) {
        super(message);
    }

    public LorlarexMacroExecutionException(String message, RuntimeException innerException) {
        super(message, innerException);
    }

}
