/*
 * Applies a two-color background scale to table cells picked out by an "applies to" range string.
 * processRuleSubjects first builds a true/false mask over tables, rows and columns with
 * prepareAppliedSubjectsArray and the process* range parsers. It then scans the masked cells for
 * their lowest and highest numbers and turns the minimum and maximum settings (lowest or highest
 * value, fixed number, or percent of that span) into two bounds. Finally it colors each masked
 * cell by interpolating RGB linearly between the two colors. Numbers are parsed with the
 * configured decimal symbol and digit grouping string, and results are written into each
 * RuleSubject's backgroundColor.
 */
package com.lorlarex.conditionalrules;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.MacroHelper;
import com.lorlarex.expression.MathTextResolver;
import com.lorlarex.expression.PageContentProvider;
import com.lorlarex.expression.calculators.Conversion;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;

public class Conditional2ColorScale implements IConditionalRule
{
    /**
     * Plain pair of ints; the -1 field initialisers are always replaced by the constructor
     * arguments.
     */
    public static class MinMaxHolder
    {
	public MinMaxHolder(int min, int max)
	{
	    this.min = min;
	    this.max = max;
	}

	public int min = -1;
	public int max = -1;
    }
    // ####################################################################################################
    public String minimumValue = Conditional2ColorScaleMacroParams.DEF_MINIMUM_VALUE;
    /**
     * The type fields decide how minimumValue and maximumValue are read in processRuleSubjects:
     * ignored for LowestValue/HighestValue, parsed as a number for Number, parsed as 0 to 100 for
     * Percent.
     */
    public MinimumValueType minimumValueType = Conditional2ColorScaleMacroParams.DEF_MINIMUM_VALUE_TYPE;
    public String minimumValueColor = Conditional2ColorScaleMacroParams.DEF_MINIMUM_VALUE_COLOR;
    public String maximumValue = Conditional2ColorScaleMacroParams.DEF_MAXIMUM_VALUE;
    public MaximumValueType maximumValueType = Conditional2ColorScaleMacroParams.DEF_MAXIMUM_VALUE_TYPE;
    public String maximumValueColor = Conditional2ColorScaleMacroParams.DEF_MAXIMUM_VALUE_COLOR;
    public String appliesTo = Conditional2ColorScaleMacroParams.DEF_APPLIES_TO;
    // ####################################################################################################

    protected char decimalSymbol = '.';
    /**
     * Both symbols are passed to every Conversion call, so a cell such as "1,5" parses only when
     * decimalSymbol is ','.
     */
    protected String digitGroupingSymbol = "";
    // ####################################################################################################

    public Conditional2ColorScale(final Conditional2ColorScaleMacroParams params, final char decimalSymbol, final String digitGroupingSymbol)
    {
	// Every configuration field is taken from params, so the field initialisers above only matter
	// if a subclass reads them before this runs.
	this.minimumValue = params.minimumValue;
	this.minimumValueType = params.minimumValueType;
	this.minimumValueColor = params.minimumValueColor;
	this.maximumValue = params.maximumValue;
	this.maximumValueType = params.maximumValueType;
	this.maximumValueColor = params.maximumValueColor;
	this.appliesTo = params.appliesTo;
	this.decimalSymbol = decimalSymbol;
	this.digitGroupingSymbol = digitGroupingSymbol;
    }

    public void processWholeText(final Document doc)
    {
    }

    /**
     * All the work happens in processRuleSubjects; this entry point adds nothing.
     */
    public void processElements(final RuleSubject[][][] ruleSubjects, PageContentProvider pageContentProvider, MathTextResolver i18n)
    {
	processRuleSubjects(ruleSubjects, pageContentProvider, i18n);
    }

    public String getAppliesTo()
    {
	return appliesTo;
    }

    /**
     * Checks each level separately because tables and rows may differ in length; any index outside
     * its own array, or an empty slot, gives null rather than an exception.
     */
    protected Object getValueFromRuleSubject(RuleSubject[][][] ruleSubjects, int tableIndexZeroBased, int rowZeroBased, int colZeroBased)
    {
	if (tableIndexZeroBased < 0 || tableIndexZeroBased >= ruleSubjects.length)
	    return null;
	if (rowZeroBased < 0 || rowZeroBased >= ruleSubjects[tableIndexZeroBased].length)
	    return null;
	if (colZeroBased < 0 || colZeroBased >= ruleSubjects[tableIndexZeroBased][rowZeroBased].length)
	    return null;

	final RuleSubject ruleSubject = ruleSubjects[tableIndexZeroBased][rowZeroBased][colZeroBased];
	if (null != ruleSubject)
	    return ruleSubject.originalValue;

	return null;
    }

    public void processRuleSubjects(final RuleSubject[][][] ruleSubjects, PageContentProvider pageContentProvider, MathTextResolver i18n)
    {
	final int countI = ruleSubjects.length;

	// Built once and used by both passes below, so the bounds and the coloring always cover the
	// same cells.
	final boolean[][][] appliedSubjects = prepareAppliedSubjectsArray(ruleSubjects, appliesTo);

	// Both stay null until a masked cell parses as a number; if none does, LowestValue,
	// HighestValue and Percent all leave their bound null and nothing is colored.
	Double dMin = null;
	Double dMax = null;

	for (int i = 0; i < countI; i++)
	{
	    if (null != ruleSubjects[i])
	    {
		for (int j = 0; j < ruleSubjects[i].length; j++)
		{
		    if (null != ruleSubjects[i][j])
		    {
			for (int k = 0; k < ruleSubjects[i][j].length; k++)
			{
			    final RuleSubject ruleSubject = ruleSubjects[i][j][k];

			    if (null != ruleSubject)
			    {
				if (appliedSubjects[i][j][k])
				{
				    // Returns null for text, empty values and subjects whose processing has
				    // already been stopped, so those cells neither widen the span nor get a color.
				    final Double dValue = getDoubleValueFromRuleSubject(ruleSubject);
				    if (null != dValue)
				    {
					if (null == dMin)
					    dMin = dValue;
					else if (dMin > dValue)
					    dMin = dValue;

					if (null == dMax)
					    dMax = dValue;
					else if (dMax < dValue)
					    dMax = dValue;
				    }
				}
			    }
			}
		    }
		}
	    }
	}

	Double dRealMin = null;
	Double dRealMax = null;
	// Any type not listed here, or a value that fails to parse, leaves dRealMin null and so stops
	// the whole rule at the null check below.
	switch (minimumValueType)
	{
	    case LowestValue:
		dRealMin = dMin;
		break;

	    case Number:
		if (Conversion.isDoubleOrLong(minimumValue, decimalSymbol, digitGroupingSymbol))
		{
		    final Double dTmp = Conversion.objectToDouble(minimumValue, decimalSymbol, digitGroupingSymbol);

		    if (null != dTmp)
		    {
			dRealMin = dTmp;
		    }
		}

		break;

	    case Percent:
		if (Conversion.isDoubleOrLong(minimumValue, decimalSymbol, digitGroupingSymbol))
		{
		    final Double dValue = Conversion.objectToDouble(minimumValue, decimalSymbol, digitGroupingSymbol);


		    // Percent needs the measured span, so it yields nothing when no masked cell is numeric
		    // or when the percent lies outside 0 to 100.
		    if (null != dMin && null != dMax && dMin <= dMax)
		    {
			if (null != dValue)
			{
			    if (dValue >= 0.0 && dValue <= 100.0)
			    {
				// Example: cells 10 to 50 with minimumValue "25" give 10 + 40 * 25 / 100 = 20.
				dRealMin = dMin + (dMax - dMin) * dValue / 100.0;
			    }
			}
		    }
		}

		break;

	    default:
		dRealMin = null;
		break;
	}

	switch (maximumValueType)
	{
	    case HighestValue:
		dRealMax = dMax;
		break;

	    case Number:
		if (Conversion.isDoubleOrLong(maximumValue, decimalSymbol, digitGroupingSymbol))
		{
		    final Double dTmp = Conversion.objectToDouble(maximumValue, decimalSymbol, digitGroupingSymbol);

		    if (null != dTmp)
		    {
			dRealMax = dTmp;
		    }
		}

		break;

	    case Percent:
		if (Conversion.isDoubleOrLong(maximumValue, decimalSymbol, digitGroupingSymbol))
		{
		    final Double dTmp = Conversion.objectToDouble(maximumValue, decimalSymbol, digitGroupingSymbol);

		    if (null != dMin && null != dMax && dMin <= dMax)
		    {
			if (null != dTmp)
			{
			    if (dTmp >= 0.0 && dTmp <= 100.0)
			    {
				// Written from the top down but equal to dMin + span * p / 100; cells 10 to 50
				// with maximumValue "75" give 50 - 40 * 25 / 100 = 40.
				dRealMax = dMax - (dMax - dMin) * (100.0 - dTmp) / 100.0;
			    }
			}
		    }
		}

		break;

	    default:
		dRealMax = null;
		break;
	}

	// Without both bounds no ratio can be formed, so every cell keeps its existing color.
	if (null == dRealMin || null == dRealMax)
	{
	    return;
	}

	// Stops when every masked cell holds the same number under LowestValue/HighestValue, or when
	// the bounds are inverted; this also keeps the ratio divisor in applyRuleForRuleSubject above
	// zero.
	if (dRealMin >= dRealMax)
	{
	    return;
	}

	// Second pass over exactly the cells scanned above, now with the final bounds known.
	for (int i = 0; i < countI; i++)
	{
	    if (null != ruleSubjects[i])
	    {
		for (int j = 0; j < ruleSubjects[i].length; j++)
		{
		    if (null != ruleSubjects[i][j])
		    {
			for (int k = 0; k < ruleSubjects[i][j].length; k++)
			{
			    final RuleSubject ruleSubject = ruleSubjects[i][j][k];

			    if (null != ruleSubject)
			    {
				if (appliedSubjects[i][j][k])
				{
				    applyRuleForRuleSubject(ruleSubject, dRealMin, dRealMax);
				}
			    }
			}
		    }
		}
	    }
	}

    }

    /**
     * Combines the results of all range elements into one mask; elements only ever set flags to
     * true, so overlapping ranges are harmless and an element that matches no pattern simply adds
     * nothing.
     */
    protected boolean[][][] prepareAppliedSubjectsArray(RuleSubject[][][] ruleSubjects, String appliesTo)
    {
	final int countI = ruleSubjects.length;
	final int countJ = RuleSubject.maxRowCount(ruleSubjects);
	final int countK = RuleSubject.maxColumnCount(ruleSubjects);
	boolean shouldProcessAllTables = false;

	// check appliesTo for "All tables" constant
	if (appliesTo.toLowerCase().contains("All tables".toLowerCase()))
	{
	    // A case-insensitive substring test, so any appliesTo that contains "all tables" anywhere
	    // selects every cell and skips parsing.
	    shouldProcessAllTables = true;
	}

	// Sized by RuleSubject.maxRowCount and maxColumnCount; processRuleSubjects reads the mask at
	// every existing subject's indices, so these must be at least each table's row and column
	// counts.
	final boolean[][][] appliedSubjects = create3dArray(countI, countJ, countK, shouldProcessAllTables);

	if (shouldProcessAllTables)
	    return appliedSubjects;

	final String[] appliesToElems;
	// Only one separator is used: comma wins over semicolon, which wins over space. So "A:B,
	// C:D;E:F" yields "A:B" and "C:D;E:F", and the latter matches no pattern.
	if (appliesTo.contains(","))
	    appliesToElems = appliesTo.split(",");
	else if (appliesTo.contains(";"))
	    appliesToElems = appliesTo.split(";");
	else
	    appliesToElems = appliesTo.split(" ");

	for (int i = 0, count = appliesToElems.length; i < count; i++)
	{
	    // Trimming removes the blanks left by ", " separators, which the anchored patterns would
	    // otherwise reject.
	    final String appliesToElem = appliesToElems[i].trim();

	    // The "Table1.A:B" form is always tried; the other forms only when the feature flag is on.
	    processTable1_A_B(ruleSubjects, appliesToElem, appliedSubjects);

	    if (Features.APPLIES_TO_PARAM_ADDITIONAL_VARIANTS)
	    {
		// check for A:B variant
		processA_B(ruleSubjects, appliesToElem, appliedSubjects);

		// check for 1:2 variant
		process1_2(ruleSubjects, appliesToElem, appliedSubjects);

		// check for Table1.A2:B3 variant
		processTable1_A2_B3(ruleSubjects, appliesToElem, appliedSubjects);

		// check for A2:B3 variant
		processA2_B3(ruleSubjects, appliesToElem, appliedSubjects);

		// check for Table1.1:2 variant
		processTable1_1_2(ruleSubjects, appliesToElem, appliedSubjects);
	    }
	}

	return appliedSubjects;
    }

    /**
     * Java already fills a new boolean array with false, so the loop only changes anything when
     * initialValue is true.
     */
    protected static boolean[][][] create3dArray(int countI, int countJ, int countK, boolean initialValue)
    {
	final boolean[][][] result = new boolean[countI][countJ][countK];
	for (int i = 0; i < countI; i++)
	{
	    for (int j = 0; j < countJ; j++)
	    {
		for (int k = 0; k < countK; k++)
		    result[i][j][k] = initialValue;
	    }
	}

	return result;
    }

    // "Table1.A:B" or "Table1!A:B": columns A to B (1-based) of the given table
    protected void processTable1_A_B(final RuleSubject[][][] ruleSubjects, final String appliesToElem, boolean[][][] appliedSubjects)
    {
	// Whole-string, case-insensitive match, so "table2!c:d" is accepted too; the parsing below
	// then relies on the string starting with a five-letter prefix.
	if (!conformsToPattern(appliesToElem, "Table[0-9]+[.!][a-zA-Z]+:[a-zA-Z]+"))
	    return;

	int idx1 = -1;
	int idx2 = -1;
	int idx3 = -1;
	int idx4 = -1;

	// Position right after the five-letter prefix, where the table number starts.
	idx1 = "Table".length();

	idx2 = appliesToElem.indexOf(".", idx1 + 1);
	idx3 = appliesToElem.indexOf("!", idx1 + 1);
	idx4 = -1;
	// The pattern allows only one of '.' or '!', so exactly one of these searches finds the
	// separator.
	if (idx2 > -1)
	    idx4 = idx2;
	if (idx3 > -1)
	    idx4 = idx3;
	if (idx4 < 0)
	    return;

	// Example: "Table12.A:C" gives "12" here, then "A" and "C" as the column letters.
	final String strTableIndex = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.indexOf(":", idx1);
	if (idx4 < 0)
	    return;

	final String strFirstColumnIndex = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.length();
	if (idx4 <= idx1)
	    return;

	final String strLastColumnIndex = appliesToElem.substring(idx1, idx4);

	int tableIndex = -1;
	int firstColumnIndex = -1;
	int lastColumnIndex = -1;
	try
	{
	    tableIndex = Integer.parseInt(strTableIndex);
	    firstColumnIndex = MacroHelper.getExcelColumnNumber(strFirstColumnIndex);
	    lastColumnIndex = MacroHelper.getExcelColumnNumber(strLastColumnIndex);
	}
	catch (Exception e)
	{
	    return;
	}

	// Table numbers are 1-based, so the last table is allowed; 0 or a negative number passes but
	// matches no i below and marks nothing.
	if (tableIndex > ruleSubjects.length)
	    return;

	// Swapping makes "C:A" select the same columns as "A:C".
	if (lastColumnIndex < firstColumnIndex)
	{
	    int tmp = lastColumnIndex;
	    lastColumnIndex = firstColumnIndex;
	    firstColumnIndex = tmp;
	}

	final int countI = ruleSubjects.length;
	// Takes the mask's dimensions, which cover the widest and longest table, rather than this
	// table's own size.
	final int countJ = appliedSubjects[0].length;
	final int countK = appliedSubjects[0][0].length;

	for (int i = 0; i < countI; i++)
	{
	    // Converts the 1-based table number to the array index; only that one table gets marked.
	    if (i == tableIndex - 1)
	    {
		for (int j = 0; j < countJ; j++)
		{
		    for (int k = 0; k < countK; k++)
		    {
			// Both column numbers are treated as 1-based, so k runs from first - 1 to last - 1
			// inclusive.
			if (!(firstColumnIndex - 1 <= k && k <= lastColumnIndex - 1))
			    continue;

			appliedSubjects[i][j][k] = true;
		    }
		}
	    }
	}
    }

    // "Table1.A2:B3" or "Table1!A2:B3": cell range of the given table
    protected void processTable1_A2_B3(final RuleSubject[][][] ruleSubjects, final String appliesToElem, boolean[][][] appliedSubjects)
    {
	// Same structure as the column form but each side is a cell reference split by MacroHelper
	// into a column and a row index.
	if (!conformsToPattern(appliesToElem, "Table[0-9]+[.!][a-zA-Z]+[0-9]+:[a-zA-Z]+[0-9]+"))
	    return;

	int idx1 = -1;
	int idx2 = -1;
	int idx3 = -1;
	int idx4 = -1;

	idx1 = "Table".length();

	idx2 = appliesToElem.indexOf(".", idx1 + 1);
	idx3 = appliesToElem.indexOf("!", idx1 + 1);
	idx4 = -1;
	if (idx2 > -1)
	    idx4 = idx2;
	if (idx3 > -1)
	    idx4 = idx3;
	if (idx4 < 0)
	    return;

	final String strTableIndex = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.indexOf(":", idx1);
	if (idx4 < 0)
	    return;

	final String strFirstCell = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.length();
	if (idx4 <= idx1)
	    return;

	final String strLastCell = appliesToElem.substring(idx1, idx4);

	int tableIndex = -1;
	int firstColumnIndex = -1;
	int lastColumnIndex = -1;
	int firstRowIndex = -1;
	int lastRowIndex = -1;
	try
	{
	    tableIndex = Integer.parseInt(strTableIndex);
	    firstColumnIndex = MacroHelper.getColumnIndex(strFirstCell);
	    lastColumnIndex = MacroHelper.getColumnIndex(strLastCell);
	    firstRowIndex = MacroHelper.getRowIndex(strFirstCell);
	    lastRowIndex = MacroHelper.getRowIndex(strLastCell);
	}
	catch (Exception e)
	{
	    return;
	}

	if (tableIndex > ruleSubjects.length)
	    return;

	if (lastColumnIndex < firstColumnIndex)
	{
	    int tmp = lastColumnIndex;
	    lastColumnIndex = firstColumnIndex;
	    firstColumnIndex = tmp;
	}

	if (lastRowIndex < firstRowIndex)
	{
	    int tmp = lastRowIndex;
	    lastRowIndex = firstRowIndex;
	    firstRowIndex = tmp;
	}

	final int countI = ruleSubjects.length;
	final int countJ = appliedSubjects[0].length;
	final int countK = appliedSubjects[0][0].length;

	for (int i = 0; i < countI; i++)
	{
	    if (i == tableIndex - 1)
	    {
		for (int j = 0; j < countJ; j++)
		{
		    // Rows are 1-based like columns, so "A2:B3" covers j 1 to 2 and k from the first to
		    // the last column.
		    if (!(firstRowIndex - 1 <= j && j <= lastRowIndex - 1))
			continue;

		    for (int k = 0; k < countK; k++)
		    {
			if (!(firstColumnIndex - 1 <= k && k <= lastColumnIndex - 1))
			    continue;

			appliedSubjects[i][j][k] = true;
		    }
		}
	    }
	}
    }

    // "A2:B3": cell range in every table
    protected void processA2_B3(final RuleSubject[][][] ruleSubjects, final String appliesToElem, boolean[][][] appliedSubjects)
    {
	// Same as the Table form but without a table number, so the rectangle is marked in every
	// table.
	if (!conformsToPattern(appliesToElem, "[a-zA-Z]+[0-9]+:[a-zA-Z]+[0-9]+"))
	    return;

	int idx1 = -1;
	int idx2 = -1;
	int idx3 = -1;
	int idx4 = -1;

	idx1 = 0;
	idx4 = appliesToElem.indexOf(":", idx1);
	if (idx4 < 0)
	    return;

	final String strFirstCell = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.length();
	if (idx4 <= idx1)
	    return;

	final String strLastCell = appliesToElem.substring(idx1, idx4);

	int firstColumnIndex = -1;
	int lastColumnIndex = -1;
	int firstRowIndex = -1;
	int lastRowIndex = -1;
	try
	{
	    firstColumnIndex = MacroHelper.getColumnIndex(strFirstCell);
	    lastColumnIndex = MacroHelper.getColumnIndex(strLastCell);
	    firstRowIndex = MacroHelper.getRowIndex(strFirstCell);
	    lastRowIndex = MacroHelper.getRowIndex(strLastCell);
	}
	catch (Exception e)
	{
	    return;
	}

	if (lastColumnIndex < firstColumnIndex)
	{
	    int tmp = lastColumnIndex;
	    lastColumnIndex = firstColumnIndex;
	    firstColumnIndex = tmp;
	}

	if (lastRowIndex < firstRowIndex)
	{
	    int tmp = lastRowIndex;
	    lastRowIndex = firstRowIndex;
	    firstRowIndex = tmp;
	}

	// Table 0 must exist here since its dimensions size the loops, which all tables share.
	final int countI = ruleSubjects.length;
	final int countJ = appliedSubjects[0].length;
	final int countK = appliedSubjects[0][0].length;

	for (int i = 0; i < countI; i++)
	{
	    for (int j = 0; j < countJ; j++)
	    {
		if (!(firstRowIndex - 1 <= j && j <= lastRowIndex - 1))
		    continue;

		for (int k = 0; k < countK; k++)
		{
		    if (!(firstColumnIndex - 1 <= k && k <= lastColumnIndex - 1))
			continue;

		    appliedSubjects[i][j][k] = true;
		}
	    }
	}
    }

    // "Table1.1:2" or "Table1!1:2": rows 1 to 2 (1-based) of the given table
    protected void processTable1_1_2(final RuleSubject[][][] ruleSubjects, final String appliesToElem, boolean[][][] appliedSubjects)
    {
	// Row numbers are plain integers here, so an overflowing number makes parseInt throw and the
	// element is ignored.
	if (!conformsToPattern(appliesToElem, "Table[0-9]+[.!][0-9]+:[0-9]+"))
	    return;

	int idx1 = -1;
	int idx2 = -1;
	int idx3 = -1;
	int idx4 = -1;

	idx1 = "Table".length();

	idx2 = appliesToElem.indexOf(".", idx1 + 1);
	idx3 = appliesToElem.indexOf("!", idx1 + 1);
	idx4 = -1;
	if (idx2 > -1)
	    idx4 = idx2;
	if (idx3 > -1)
	    idx4 = idx3;
	if (idx4 < 0)
	    return;

	final String strTableIndex = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.indexOf(":", idx1);
	if (idx4 < 0)
	    return;

	final String strFirstRowIndex = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.length();
	if (idx4 <= idx1)
	    return;

	final String strLastRowIndex = appliesToElem.substring(idx1, idx4);

	int tableIndex = -1;
	int firstRowIndex = -1;
	int lastRowIndex = -1;
	try
	{
	    tableIndex = Integer.parseInt(strTableIndex);
	    firstRowIndex = Integer.parseInt(strFirstRowIndex);
	    lastRowIndex = Integer.parseInt(strLastRowIndex);
	}
	catch (Exception e)
	{
	    return;
	}

	if (tableIndex > ruleSubjects.length)
	    return;

	if (lastRowIndex < firstRowIndex)
	{
	    int tmp = lastRowIndex;
	    lastRowIndex = firstRowIndex;
	    firstRowIndex = tmp;
	}

	final int countI = ruleSubjects.length;
	final int countJ = appliedSubjects[0].length;
	final int countK = appliedSubjects[0][0].length;

	for (int i = 0; i < countI; i++)
	{
	    if (i == tableIndex - 1)
	    {
		for (int j = 0; j < countJ; j++)
		{
		    // Example: "Table2.3:5" marks i = 1 and j = 2 to 4 across every column of the mask.
		    if (!(firstRowIndex - 1 <= j && j <= lastRowIndex - 1))
			continue;

		    for (int k = 0; k < countK; k++)
		    {
			appliedSubjects[i][j][k] = true;
		    }
		}
	    }
	}
    }

    // "A:B": columns A to B in every table, e.g. "A:C" equals "A1:C700" for a table of 700 rows
    protected void processA_B(final RuleSubject[][][] ruleSubjects, final String	appliesToElem, boolean[][][] appliedSubjects)
    {
	// Column letters with no row number select whole columns in every table.
	if (!conformsToPattern(appliesToElem, "[a-zA-Z]+:[a-zA-Z]+"))
	    return;

	int idx1 = -1;
	int idx4 = -1;

	idx1 = 0;
	idx4 = appliesToElem.indexOf(":", idx1);
	if (idx4 < 0)
	    return;

	final String strFirstColumnIndex = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.length();
	if (idx4 <= idx1)
	    return;

	final String strLastColumnIndex = appliesToElem.substring(idx1, idx4);

	int tableIndex = -1;
	int firstColumnIndex = -1;
	int lastColumnIndex = -1;
	try
	{
	    tableIndex = -1;
	    firstColumnIndex = MacroHelper.getExcelColumnNumber(strFirstColumnIndex);
	    lastColumnIndex = MacroHelper.getExcelColumnNumber(strLastColumnIndex);
	}
	catch (Exception e)
	{
	    return;
	}

	if (lastColumnIndex < firstColumnIndex)
	{
	    int tmp = lastColumnIndex;
	    lastColumnIndex = firstColumnIndex;
	    firstColumnIndex = tmp;
	}

	final int countI = ruleSubjects.length;
	final int countJ = appliedSubjects[0].length;
	final int countK = appliedSubjects[0][0].length;

	for (int i = 0; i < countI; i++)
	{
	    for (int j = 0; j < countJ; j++)
	    {
		for (int k = 0; k < countK; k++)
		{
		    if (!(firstColumnIndex - 1 <= k && k <= lastColumnIndex - 1))
			continue;

		    appliedSubjects[i][j][k] = true;
		}
	    }
	}
    }

    // "1:2": rows 1 to 2 (1-based) in every table
    protected void process1_2(final RuleSubject[][][] ruleSubjects, final String	appliesToElem, boolean[][][] appliedSubjects)
    {
	// Rows only, in every table; "5:3" is swapped to "3:5", giving j = 2 to 4.
	if (!conformsToPattern(appliesToElem, "[0-9]+:[0-9]+"))
	    return;

	int idx1 = -1;
	int idx4 = -1;

	idx1 = 0;
	idx4 = appliesToElem.indexOf(":", idx1);
	if (idx4 < 0)
	    return;

	final String strFirstRowIndex = appliesToElem.substring(idx1, idx4);
	idx1 = idx4 + 1;
	idx4 = appliesToElem.length();
	if (idx4 <= idx1)
	    return;

	final String strLastRowIndex = appliesToElem.substring(idx1, idx4);

	int tableIndex = -1;
	int firstRowIndex = -1;
	int lastRowIndex = -1;
	try
	{
	    tableIndex = -1;
	    firstRowIndex = Integer.parseInt(strFirstRowIndex);
	    lastRowIndex = Integer.parseInt(strLastRowIndex);
	}
	catch (Exception e)
	{
	    return;
	}

	if (lastRowIndex < firstRowIndex)
	{
	    int tmp = lastRowIndex;
	    lastRowIndex = firstRowIndex;
	    firstRowIndex = tmp;
	}

	final int countI = ruleSubjects.length;
	final int countJ = appliedSubjects[0].length;
	final int countK = appliedSubjects[0][0].length;

	for (int i = 0; i < countI; i++)
	{
	    for (int j = 0; j < countJ; j++)
	    {
		if (!(firstRowIndex - 1 <= j && j <= lastRowIndex - 1))
		    continue;
		for (int k = 0; k < countK; k++)
		{
		    appliedSubjects[i][j][k] = true;
		}
	    }
	}
    }
    // ====================================================================================================

    protected static boolean conformsToPattern(String str, String pattern)
    {
	// The pattern is compiled on every call, so a run costs one compile per pattern per element.
	Pattern	p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	Matcher	m = p.matcher(str);
	if (m.find())
	{
	    String s = m.group();

	    // find() may match a substring, so comparing the match with the whole input turns it into
	    // a whole-string test; "xTable1.A:B" fails here.
	    if (null != s && 0 == s.compareToIgnoreCase(str))
	    {
		return true;
	    }
	}

	return false;
    }

    protected void	applyRuleForRuleSubject(final RuleSubject ruleSubject, final Double dRealMin, final Double dRealMax)
    {
	// Honors the same stop flag as getDoubleValueFromRuleSubject, so a subject skipped while
	// finding the span is also left uncolored.
	if (null == ruleSubject || !ruleSubject.shouldContinueRuleProcessing)
	    return;

	// A null value becomes empty text, which does not parse, so the subject keeps its color.
	final String value = null == ruleSubject.originalValue ? "" : ruleSubject.originalValue;

	Double dValue = null;
	if (Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
	{
	    dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
	}

	if (null == dValue)
	    return;

	// Values at or beyond a bound get the configured color string unchanged, not its hex form;
	// only values strictly between the bounds are interpolated.
	if (dValue <= dRealMin)
	{
	    ruleSubject.backgroundColor = minimumValueColor;
	    return;
	}

	if (dValue >= dRealMax)
	{
	    ruleSubject.backgroundColor = maximumValueColor;
	    return;
	}

	// Both colors must convert to hex for interpolation; if either gives null or empty text,
	// in-range cells keep their current color.
	final String minimumValueColorInHex = CommonParamProcessingFunctions.convertAnyColorToHex(minimumValueColor);
	final String maximumValueColorInHex = CommonParamProcessingFunctions.convertAnyColorToHex(maximumValueColor);

	if (null == minimumValueColorInHex || minimumValueColorInHex.length() <= 0)
	    return;
	if (null == maximumValueColorInHex || maximumValueColorInHex.length() <= 0)
	    return;

	// hex2Rgb needs '#' followed by six hex digits, since it reads characters 1 to 6 in pairs.
	final Color minColor = hex2Rgb(minimumValueColorInHex);
	final Color maxColor = hex2Rgb(maximumValueColorInHex);

	if (null == minColor || null == maxColor)
	    return;

	final double minRed = minColor.getRed();
	final double minGreen = minColor.getGreen();
	final double minBlue = minColor.getBlue();
	final double maxRed = maxColor.getRed();
	final double maxGreen = maxColor.getGreen();
	final double maxBlue = maxColor.getBlue();

	// Strictly between 0 and 1 here, because the bound checks above have already handled values on
	// or beyond either end.
	final double ratio = (dValue - dRealMin) / (dRealMax - dRealMin);

	// Example: red 0 at the minimum and 255 at the maximum with ratio 0.5 gives round(127.5) =
	// 128, which is "80" in hex.
	final long lRed = Math.round(minRed + (maxRed - minRed) * ratio);
	final long lGreen = Math.round(minGreen + (maxGreen - minGreen) * ratio);
	final long lBlue = Math.round(minBlue + (maxBlue - minBlue) * ratio);

	// Clamps each channel to 0..255 so that %02x below always prints exactly two digits.
	final int iRed = (int)Math.max(0, Math.min(lRed, 255));
	final int iGreen = (int)Math.max(0, Math.min(lGreen, 255));
	final int iBlue = (int)Math.max(0, Math.min(lBlue, 255));

	// %02x already yields lower-case digits; the result is always '#' plus six characters.
	final String newColor = String.format("#%02x%02x%02x", iRed, iGreen, iBlue).toLowerCase();

	ruleSubject.backgroundColor = newColor;
    }

    public static Color hex2Rgb(String colorStr)
    {
	// Each pair of characters is parsed in base 16; a string shorter than seven characters makes
	// substring throw.
	return new Color(Integer.valueOf(colorStr.substring(1, 3), 16),
			 Integer.valueOf(colorStr.substring(3, 5), 16),
			 Integer.valueOf(colorStr.substring(5, 7), 16));
    }

    protected Double getDoubleValueFromRuleSubject(final RuleSubject ruleSubject)
    {
	if (null == ruleSubject)
	{
	    return null;
	}

	if (!ruleSubject.shouldContinueRuleProcessing)
	{
	    return null;
	}

	Double result = null;

	final String value = null == ruleSubject.originalValue ? "" : ruleSubject.originalValue;

	// Whole numbers go through the long path first, so a value that parses as a long is never read
	// by objectToDouble.
	if (Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
	{
	    final Long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);

	    if (null != lValue)
	    {
		result = lValue.doubleValue();
	    }
	}
	else
	{
	    if (Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
	    {
		final Double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);

		if (null != dValue)
		{
		    result = dValue.doubleValue();
		}
	    }
	}

	return result;
    }
}
