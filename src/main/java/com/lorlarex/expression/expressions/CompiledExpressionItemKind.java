package com.lorlarex.expression.expressions;

/**
 * Type, determining type of compiled expression item.
 */
public enum CompiledExpressionItemKind {

    /**
     * Corresponding item contains constant value.
     */
    CONSTANT,

    /**
     * Corresponding item contains variable name.
     */
    VARIABLE,

    /**
     * Corresponding item contains operation signature.
     */
    OPERATION

}
