package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at finding incorrect count of braces.
 */
public class BracesSyntaxException extends CompilerSyntaxException {

    /**
     * No constructors are declared, so only the implicit no-argument one exists and instances
     * carry no message.
     */
    private static final long serialVersionUID = 1L;

}
