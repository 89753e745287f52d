package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at attempts of getting data by values from unknown columns in tables.
 */
public class NoDataException extends MathProcessorException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message constructor exists, and there is no no-argument form.
     */
    public NoDataException(String message) {
        super(message);
    }

}
