package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding incorrect identifiers of variable and constants in expression.
 */
public class NotValidVariableIdentifierException extends MathProcessorException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message constructor exists, and subclasses of it must pass a message.
     */
    public NotValidVariableIdentifierException(String message) {
        super(message);
    }

}
