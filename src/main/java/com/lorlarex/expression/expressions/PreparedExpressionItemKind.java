package com.lorlarex.expression.expressions;

/**
 * Type determines type of prepared expression item, such as numbers, signatures of operations, variables, delimiters and other symbols of the expression.
 */
public enum PreparedExpressionItemKind {

    /**
     * Item is contains number.
     */
    Constant,

    /**
     * Item is contains name of variable.
     */
    Variable,

    /**
     * Item is contains kind of delimiter.
     */
    Delimiter,

    /**
     * Item is contains signature of function or method.
     */
    Signature;

    public int getValue() {
        // The value is the declaration position, so reordering or inserting constants changes it.
        return this.ordinal();
    }

    public static PreparedExpressionItemKind forValue(int value) {
        // Values outside 0 to 3 throw ArrayIndexOutOfBoundsException.
        return values()[value];
    }

}
