/*
 * Holds the ordered items a parsed expression was split into and turns them back into readable
 * text. toString walks the items in list order and writes each one by its kind: the constant
 * value, a brace or comma symbol, the variable name or the signature. Each item is followed by one
 * space, and an unknown kind throws UnsupportedOperationException.
 */
package com.lorlarex.expression.expressions;

import java.util.ArrayList;

/**
 * Result of parsing expression into array of items.
 */
public final class PreparedExpression {

    // Field contains array of elements of expression
    public ArrayList<PreparedExpressionItem> preparedExpressionItems;
    /**
     * Returns the same list object as the public field, so changes made through either are seen by
     * both.
     */
    public ArrayList<PreparedExpressionItem> getPreparedExpressionItems() {
        return preparedExpressionItems;
    }

    /**
     * Creates instance of prepared expression with specified items.
     * @param preparedExpressionItems Array of prepared expression
     */
    public PreparedExpression(ArrayList<PreparedExpressionItem> preparedExpressionItems) {
        // The list is stored as given, not copied; a null list is not rejected here but makes
        // toString throw NullPointerException.
        this.preparedExpressionItems = preparedExpressionItems;
    }

    /**
     * Returns string representation of this object.
     * @return String representation of this object.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (PreparedExpressionItem item : preparedExpressionItems) {
            switch (item.getKind()) {
                case Constant:
                    Object constantItem = item.getConstant();
                    if (constantItem instanceof Double) {
                        stringBuilder.append((Double)constantItem);
                    }
                    else {
                        // The PreparedExpressionItem constructor rejects a null value, so a
                        // Constant item here holds a non-null constant.
                        stringBuilder.append(constantItem.toString());
                    }
                    break;
                case Delimiter:
                    switch (item.getDelimiterKind()) {
                        case OpeningBrace:
                            stringBuilder.append("(");
                            break;
                        case ClosingBrace:
                            stringBuilder.append(")");
                            break;
                        case Comma:
                            stringBuilder.append(",");
                            break;
                        default:
                            throw new UnsupportedOperationException("Unknown delimiter kind.");
                    }
                    break;
                case Variable:
                    stringBuilder.append(item.getVariableName());
                    break;
                case Signature:
                    stringBuilder.append(item.getSignature());
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown item kind.");
            }
            // The space also follows the last item, so the items "(", "x", ")" give "( x ) " with
            // a trailing space.
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

}
