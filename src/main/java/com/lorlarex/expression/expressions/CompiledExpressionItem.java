package com.lorlarex.expression.expressions;

/**
 * Kind of items of compiled expression, such as numbers, signatures of operations, variables.
 */
public final class CompiledExpressionItem {

    // Field determines type of item.
    private CompiledExpressionItemKind kind = CompiledExpressionItemKind.CONSTANT;
    public CompiledExpressionItemKind getKind() {
        return kind;
    }

    // Field contains data for storing constant and searching on background.
    private Object constantValue;

    /**
     * Returns value only if item is constant. In other case throws exception.
     * @return Value of constant.
     */
    public Object getConstant() {
        // Each getter checks the kind, so reading the wrong member fails at once instead of
        // returning null.
        if (kind != CompiledExpressionItemKind.CONSTANT) {
            throw new UnsupportedOperationException("Type mismatch."); // Defines if call is correct.
        }
        return constantValue;
    }

    // Field contains data for storing variable name and searching on background.
    private String variableName;

    /**
     * Returns name of variable only if item is variable. In other case throws exception.
     * @return Name of variable.
     */
    public String getVariableName() {
        if (kind != CompiledExpressionItemKind.VARIABLE) {
            throw new UnsupportedOperationException("Type mismatch."); // Defines if call is correct.
        }
        return variableName;
    }

    // Field contains data for storing signature of operation and searching on background.
    private String operationName;

    /**
     * Returns signature of function  only if item is operation. In other case throws exception.
     * @return Signature of function.
     */
    public String getOperationName() {
        if (kind != CompiledExpressionItemKind.OPERATION) {
            throw new UnsupportedOperationException("Type mismatch."); // Defines if call is correct.
        }
        return operationName;
    }

    /**
     * Returns count of parameters only if item is operation. In other case throws exception.
     * @return Count of parameter.
     */
    private int operationParamCount = -1;
    /**
     * Only operation items may have their parameter count set, and other kinds keep -1.
     */
    public void setOperationParamCount(int operationParamCount) {
        if (kind != CompiledExpressionItemKind.OPERATION) {
            throw new UnsupportedOperationException("Type mismatch."); // Defines if call is correct.
        }
        this.operationParamCount = operationParamCount;
    }
    public int getOperationParamCount() {
        if (kind != CompiledExpressionItemKind.OPERATION) {
            throw new UnsupportedOperationException("Type mismatch."); // Defines if call is correct.
        }
        return operationParamCount;
    }

    /**
     * Creates instance of compiled expression item with value of corresponding type.
     * @param kind Kind of item.
     * @param value Value, determined by kind.
     * @param operationParamCount Count of parameters for operation.
     *                            It can be specified only for kind of item determined as "Operation".
     */
    public CompiledExpressionItem(CompiledExpressionItemKind kind, Object value, int operationParamCount) {
        // Null is rejected for every kind, which lets toString call constantValue.toString()
        // without a null check.
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        // The kind is stored before the switch. The casts below throw ClassCastException if a
        // variable or operation value is not a String.
        this.kind = kind;
        switch (kind)
        {
            case CONSTANT:
                constantValue = value;
                break;
            case VARIABLE:
                variableName = (String)value;
                break;
            case OPERATION:
                operationName = (String)value;
                // The parameter count is taken only for operations and ignored for other kinds,
                // which keep -1.
                this.operationParamCount = operationParamCount;
                break;
            default:
                throw new UnsupportedOperationException("Unexpected kind.");
        }
    }

    /**
     * Returns string representation of compiled expression item.
     * @return String representation of compiled expression item in format "Kind of Value".
     */
    @Override
    public String toString() {
        // Writes the kind, then the value. For example, an operation item for "+" gives "OPERATION
        // +".
        return String.format("%1$s %2$s",
                kind,
                kind ==	CompiledExpressionItemKind.CONSTANT ? constantValue.toString() :
                        kind ==	CompiledExpressionItemKind.OPERATION ? operationName : variableName);
    }

}
