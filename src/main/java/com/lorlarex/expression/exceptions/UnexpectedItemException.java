package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding unexpected items in expression (for example, if argument delimiter (',') is not in function).
 */
public class UnexpectedItemException extends CompilerSyntaxException {

    /**
     * Only the implicit no-argument constructor exists, so instances carry no message.
     */
    private static final long serialVersionUID = 1L;

}
