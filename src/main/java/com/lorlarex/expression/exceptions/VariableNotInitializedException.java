package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at using variables that are not initialized.
 */
public class VariableNotInitializedException extends MathProcessorException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message constructor exists, and there is no no-argument form.
     */
    public VariableNotInitializedException(String message) {
        super(message);
    }

}
