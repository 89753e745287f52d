package com.lorlarex.expression.expressions;

/**
 * Item of prepared expression, represents number constant, name of variable or delimiter. See {@link DelimiterKind}
 */
public final class PreparedExpressionItem {

    // Field determines type of item.
    private PreparedExpressionItemKind kind = PreparedExpressionItemKind.Constant;
    public PreparedExpressionItemKind getKind() {
        return kind;
    }

    // Field contains data for storing number and searching on background.
    private Object constant;

    /**
     * Returns value of constant; set only if item is constant.
     * @return Value of number constant.
     */
    public Object getConstant() {
        // Getters do not check the kind, so a value not set for this kind comes back as null.
        return constant;
    }

    // Field contains data for storing variable name and searching on background.
    private String variableName;

    /**
     * Returns name of variable; set only if item is variable.
     * @return Name of variable.
     */
    public String getVariableName() {
        return variableName;
    }

    // Field contains data for storing type of delimiter and searching on background.
    private DelimiterKind delimiterKind = DelimiterKind.OpeningBrace;

    /**
     * Returns type of delimiter; meaningful only if item is delimiter.
     * @return Type of delimiter.
     */
    public DelimiterKind getDelimiterKind() {
        // For items that are not delimiters this returns the OpeningBrace default rather than
        // null, so check the kind first.
        return delimiterKind;
    }

    // Field contains data for storing signature and searching on background.
    private String signature;

    /**
     * Returns value of signature; set only if item is signature.
     * @return Value of signature.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Creates instance of prepared expression item with value of corresponding type.
     * @param kind Kind of item.
     * @param value Value, determined by kind.
     */
    public PreparedExpressionItem(PreparedExpressionItemKind kind, Object value) {
        // Null is rejected for every kind, so the field matching the kind is never null.
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        this.kind = kind;
        // The casts throw ClassCastException if the value type does not match the kind. Variables
        // and signatures need a String, and delimiters need a DelimiterKind.
        switch (kind)
        {
            case Constant:
                constant = value;
                break;
            case Variable:
                variableName = (String)value;
                break;
            case Delimiter:
                delimiterKind = (DelimiterKind)value;
                break;
            case Signature:
                signature = (String)value;
                break;
            default:
                throw new UnsupportedOperationException("Unexpected item kind.");
        }
    }

    /**
     * Returns string representation of prepared expression.
     * @return String representation of prepared expression, in form of "PreparedExpressionItem [Kind]".
     */
    @Override
    public String toString() {
        // Only the kind is included, not the stored value.
        return String.format("PreparedExpressionItem %1$s", kind);
    }

}
