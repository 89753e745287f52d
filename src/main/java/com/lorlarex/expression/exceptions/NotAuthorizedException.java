package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at not authorizing to application link
 * with some authorization.
 */
public class NotAuthorizedException extends MathProcessorException {

	private static final long serialVersionUID = 1L;

    /**
     * Only a message constructor exists, and there is no no-argument form.
     */
    public NotAuthorizedException(String message) {
        super(message);
    }

}
