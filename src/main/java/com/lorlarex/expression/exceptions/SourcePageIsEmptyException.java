package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding empty source operators in expression.
 */
public class SourcePageIsEmptyException extends CompilerSyntaxException {

    /**
     * Only the implicit no-argument constructor exists, so instances carry no message.
     */
    private static final long serialVersionUID = 1L;

}
