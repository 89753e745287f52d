package com.lorlarex.expression;

import com.lorlarex.expression.exceptions.ExpressionCalculationException;
import com.lorlarex.expression.expressions.CompiledExpression;
import com.lorlarex.expression.expressions.PreparedExpression;

/** SKELETON: to be written. */
public final class Compiler
{
	public Compiler(OperationsRegistry operationsRegistry) { }

	public static String[][] rangeToVarNamesAsArray(String varName, PageContentProvider pageContentProvider, MathTextResolver i18n) throws ExpressionCalculationException { throw new UnsupportedOperationException("TODO"); }

	public CompiledExpression Compile(PreparedExpression preparedExpression) { throw new UnsupportedOperationException("TODO"); }
}
