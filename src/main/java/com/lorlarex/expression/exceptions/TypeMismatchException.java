package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at incorrect types of parameters in runtime in processed script.
 */
public class TypeMismatchException extends MathProcessorException {

    /**
     * Only the implicit no-argument constructor exists, so instances carry no message.
     */
    private static final long serialVersionUID = 1L;

}
