package com.lorlarex.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides cached instances of the registry, parser, compiler and calculator per number format.
 * 
 */
public final class ToolsHelper
{
	// region Private vars
	/** Holds OperationsRegistry instances per decimal point and digit grouping symbol */
	private static Map<String, OperationsRegistry> operationsRegistries = new HashMap<String, OperationsRegistry>();
	
	/** Holds Parser instances per decimal point and digit grouping symbol */
	private static Map<String, Parser> parsers = new HashMap<String, Parser>();

	/** Holds Compiler instances per decimal point and digit grouping symbol */
	private static Map<String, Compiler> compilers = new HashMap<String, Compiler>();

	/** Holds Calculator instances per decimal point and digit grouping symbol */
	private static Map<String, Calculator> calculators = new HashMap<String, Calculator>();

	/** JQL implementations etc */
	private static QueryExecutor jqlQueryExecutor = null;

	/** CQL implementations etc */
	private static QueryExecutor cqlQueryExecutor = null;
	
	// endregion

	// region JQL and CQL executors
	public static void setJqlQueryExecutor(QueryExecutor jql)
	{
		jqlQueryExecutor = jql;
	}

	public static QueryExecutor getJqlQueryExecutor()
	{
		return jqlQueryExecutor;
	}


	public static void setCqlQueryExecutor(QueryExecutor cql)
	{
		cqlQueryExecutor = cql;
	}

	public static QueryExecutor getCqlQueryExecutor()
	{
		return cqlQueryExecutor;
	}
	// endregion

	/** Generates a key for a hash map by a decimal point symbol and a digit grouping symbol */
	protected static String generateKey(char decimalSymbol, String digitGroupingSymbol)
	{
		// Keys combine both symbols, e.g. '.' and "," give ".+,"; a null grouping symbol is
		// concatenated as the text "null".
		return decimalSymbol + "+" + digitGroupingSymbol;
	}

	// region Main accessors
	/** Gets an instance of OperationsRegistry */
	public static OperationsRegistry getOperationsRegistry(char decimalSymbol, String digitGroupingSymbol)
	{
		// Entries are never removed, so one registry is kept per distinct symbol pair for the life
		// of the class.
		String key = generateKey(decimalSymbol, digitGroupingSymbol);
		OperationsRegistry operationsRegistry = operationsRegistries.get(key);
		if (null == operationsRegistry)
		{
			operationsRegistry = new OperationsRegistry(decimalSymbol, digitGroupingSymbol);
			// The registry receives the JQL executor only when it is created, so setting the
			// executor later does not reach registries already cached. Set it before the first
			// accessor call for a format.
			operationsRegistry.setJqlQueryExecutor(jqlQueryExecutor);
			operationsRegistries.put(key, operationsRegistry);
		}
		return operationsRegistry;
	}
		
	/** Gets an instance of Parser */
	public static Parser getParser(char decimalSymbol, String digitGroupingSymbol)
	{
		String key = generateKey(decimalSymbol, digitGroupingSymbol);
		Parser parser = parsers.get(key);
		if (null == parser)
		{
			// Parser, compiler and calculator for the same format share one registry, which this
			// call creates and caches if it is absent.
			OperationsRegistry operationsRegistry = getOperationsRegistry(decimalSymbol, digitGroupingSymbol);
			parser = new Parser(operationsRegistry);
			parsers.put(key, parser);
		}
		return parser;
	}

	public static Compiler getCompiler(char decimalSymbol, String digitGroupingSymbol)
	{
		String key = generateKey(decimalSymbol, digitGroupingSymbol);
		Compiler compiler = compilers.get(key);
		if (null == compiler)
		{
			OperationsRegistry operationsRegistry = getOperationsRegistry(decimalSymbol, digitGroupingSymbol);
			compiler = new Compiler(operationsRegistry);
			compilers.put(key, compiler);
		}
		return compiler;
	}

	public static Calculator getCalculator(char decimalSymbol, String digitGroupingSymbol)
	{
		String key = generateKey(decimalSymbol, digitGroupingSymbol);
		Calculator calculator = calculators.get(key);
		if (null == calculator)
		{
			OperationsRegistry operationsRegistry = getOperationsRegistry(decimalSymbol, digitGroupingSymbol);
			calculator = new Calculator(operationsRegistry);
			calculators.put(key, calculator);
		}
		return calculator;
	}
	// endregion
}
