package com.lorlarex.expression.expressions;

import java.util.ArrayList;

/**
 * Final result of conversion expression to "Reverse Polish notation".
 */
public final class CompiledExpression {

    // Field contains array of compiled expression items.
    private ArrayList<CompiledExpressionItem> compiledExpressionItems;
    public ArrayList<CompiledExpressionItem> getCompiledExpressionItems() {
        return compiledExpressionItems;
    }

    /**
     * Creates instance of compiled expression.
     * @param compiledExpressionItems List of compiled expression items.
     */
    public CompiledExpression(ArrayList<CompiledExpressionItem> compiledExpressionItems) {
        // The list is stored as given, not copied, so later changes by the caller show through the
        // getter.
        this.compiledExpressionItems = compiledExpressionItems;
    }

}
