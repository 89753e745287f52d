package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at math operation '/' in case of zero second operand.
 * Also exception can be thrown at executing some functions.
 */
public class DivisionByZeroException extends MathProcessorException {

    /**
     * Only the implicit no-argument constructor exists, so instances carry no message.
     */
    private static final long serialVersionUID = 1L;

}
