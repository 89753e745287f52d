package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding missing operands or functions without calculation items as params in expression.
 */
public class OperandsDisbalanceException extends CompilerSyntaxException {

    /**
     * Only the implicit no-argument constructor exists, so instances carry no message.
     */
    private static final long serialVersionUID = 1L;

}
