package com.lorlarex.expression.expressions;

/**
 * Determines types of delimiters.
 */
public enum DelimiterKind {

    /**
     * Delimiter indicates opening brace.
     */
    OpeningBrace,

    /**
     * Delimiter indicates closing brace.
     */
    ClosingBrace,

    /**
     * Delimiter indicates comma character (argument delimiter).
     */
    Comma

}
