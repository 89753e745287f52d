/*
 * Evaluates one conditional formatting rule over a grid of table cells indexed by table, row and
 * column, and marks matching cells with the rule's style; it can also restyle matching free text
 * in a jsoup HTML document. The constructor parses the two comparison values once into cached long
 * and double forms. processElements builds a boolean mask from the appliesTo text with
 * prepareAppliedSubjectsArray and its range parsers. For each masked cell it then calls
 * applyRuleForRuleSubject, or, for formula conditions, first loads formula variables from
 * neighbouring cells and then calls applyFormulaForRuleSubject. Both apply methods write style
 * fields into RuleSubject objects and, with stopIfTrue, clear the cell's
 * shouldContinueRuleProcessing flag, which makes later runs of these methods skip that cell.
 */
package com.lorlarex.conditionalrules;

import com.lorlarex.expression.Features;
import com.lorlarex.expression.MacroHelper;
import com.lorlarex.expression.MathTextResolver;
import com.lorlarex.expression.PageContentProvider;
import com.lorlarex.expression.VariableValue;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.exceptions.ExpressionCalculationException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class represents conditional rules.
 * That is a rule that is about input value.
 * For instance, rules like:
 * if value is ...
 */
public class ConditionalRule extends ConditionalRuleBase
{
  /**
   * Holds the lowest and highest one-based row or column found among the relative references of a
   * formula; -1 in a field means no such reference was seen.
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
  };

  /**
   * Raw comparison operands: value1 is the bound, search text or formula, and value2 is only read
   * by the between conditions.
   */
  protected RuleCondition ruleCondition = RuleCondition.ElementValueIsBetween;
  protected String value1 = "";
  protected String value2 = "";
  /**
   * Numeric caches are set only in the constructor, so applyRuleForRuleSubject does not reparse
   * the bounds for every cell; each As field keeps 0 when its matching flag is false and must not
   * be read then.
   */
  public boolean isValue1Long = false;
  public boolean isValue1DoubleOrLong = false;
  public long value1AsLong = 0;
  public double value1AsDouble = 0;
  public boolean isValue2Long = false;
  public boolean isValue2DoubleOrLong = false;
  public long value2AsLong = 0;
  public double value2AsDouble = 0;

  public ConditionalRule(RuleCondition ruleCondition, String value1, String value2,
                         String appliesTo,
                         String affectedElements,
                         boolean stopIfTrue,
                         StyleApplicationType bold,
                         StyleApplicationType italic,
                         StyleApplicationType underline,
                         String textColor,
                         String backgroundColor,
                         String replacementText,
                         char decimalSymbol,
                         String digitGroupingSymbol)
  {
    super(appliesTo, affectedElements, stopIfTrue, bold, italic, underline, textColor, backgroundColor, replacementText,
            decimalSymbol, digitGroupingSymbol);

    this.ruleCondition = ruleCondition;
    this.value1 = value1;
    this.value2 = value2;
    // Each operand is tested and converted separately, so value1 can be numeric while value2 is
    // not; the between conditions then match no cell, because they need both flags.
    isValue1Long = Conversion.isLong(value1, decimalSymbol, digitGroupingSymbol);
    isValue1DoubleOrLong = Conversion.isDoubleOrLong(value1, decimalSymbol, digitGroupingSymbol);
    if (isValue1Long)
    {
      value1AsLong = Conversion.objectToLong(value1, this.decimalSymbol, this.digitGroupingSymbol);
    }
    if (isValue1DoubleOrLong)
    {
      value1AsDouble = Conversion.objectToDouble(value1, this.decimalSymbol, this.digitGroupingSymbol);
    }

    isValue2Long = Conversion.isLong(value2, decimalSymbol, digitGroupingSymbol);
    isValue2DoubleOrLong = Conversion.isDoubleOrLong(value2, decimalSymbol, digitGroupingSymbol);
    if (isValue2Long)
    {
      value2AsLong = Conversion.objectToLong(value2, this.decimalSymbol, this.digitGroupingSymbol);
    }
    if (isValue2DoubleOrLong)
    {
      value2AsDouble = Conversion.objectToDouble(value2, this.decimalSymbol, this.digitGroupingSymbol);
    }
  }

  public ConditionalRule(ConditionalRuleMacroParams params, char decimalSymbol, String digitGroupingSymbol)
  {
    // Copies every rule setting from the macro parameter object; the separator symbols come from
    // the caller rather than from params.
    this(params.ruleCondition, params.value1, params.value2, params.appliesTo, params.affectedElements,
      params.stopIfTrue, params.styleBold, params.styleItalic, params.styleUnderline,
       params.textColor, params.backgroundColor, params.replacementText, decimalSymbol, digitGroupingSymbol);

  }

  protected String getStartTrimmedSpaces(String str)
  {
    if (null == str)
    {
      return "";
    }

    if (null == str || 0 == str.length())
    {
      return "";
    }

    String result = "";
    int len = str.length();


    int index = 0;
    for(index = 0; index < len; ++index)
    {
      // The first character that is not one of the three blanks ends the run.
      if( 0xA0 != str.charAt(index) && ' ' != str.charAt(index) && '\t' != str.charAt(index))
      {
        break;
      }
      result += str.charAt(index);
    }


    return result;

  }

  /**
   * Returns the trailing run of spaces, tabs and non-breaking spaces, e.g. "ab \t" gives " \t".
   * The scan goes from the last index down to index 1, so the character at index 0 never joins the
   * result: a one-character " " gives "".
   */
  protected String getEndTrimmedSpaces(String str)
  {
    if (null == str)
    {
      return "";
    }

    if (null == str || 0 == str.length())
    {
      return "";
    }

    String result = "";
    int len = str.length();


    int index = 0;
    for(index = len - 1; index > 0; --index)
    {
      if( 0xA0 != str.charAt(index) && ' ' != str.charAt(index) && '\t' != str.charAt(index))
      {
        break;
      }
      // Characters are prepended because the scan runs backwards, which keeps their original
      // order.
      result = str.charAt(index) + result;
    }


    return result;

  }


  protected String htmlTrim(String str)
  {
    if (null == str)
    {
      return "";
    }

    if (null == str || 0 == str.length())
    {
      return "";
    }

    String result = "";
    int len = str.length();

    int rightIndex = len - 1;
    // Finds the last non-blank index; the loop stops at 1, so index 0 is left for the left scan to
    // judge.
    for(rightIndex = len - 1; rightIndex > 0; --rightIndex)
    {
      if( 0xA0 == str.charAt(rightIndex) || ' ' == str.charAt(rightIndex) || '\t' == str.charAt(rightIndex))
      {
        continue;
      }
      break;
    }

    int leftIndex = 0;

    // The left scan is bounded by rightIndex, so it cannot pass the right end when the string is
    // all blanks.
    for(leftIndex = 0; leftIndex <= rightIndex; ++leftIndex)
    {
      if( 0xA0 == str.charAt(leftIndex) || ' ' == str.charAt(leftIndex) || '\t' == str.charAt(leftIndex))
      {
        continue;
      }

      break;
    }
    // An all-blank input leaves leftIndex one past rightIndex, e.g. "  " ends with rightIndex 0
    // and leftIndex 1, and gives "".
    if (leftIndex > rightIndex)
    {
      return "";
    }
    result = "";

    for(int i = leftIndex; i <= rightIndex; ++i)
    {
      result += str.charAt(i);
    }

    return result;


  }

  /**
   * Acts only when appliesTo names the whole-text option, compared case-insensitively, and only
   * for the equal-to condition; the table-cell conditions go through processElements instead. It
   * works in two passes over the same document, styling whole elements first and then occurrences
   * inside HTML.
   */
  @Override
  public void processWholeText(Document doc)
  {
    if (!appliesTo.toLowerCase().contains(ConditionalRuleMacroParams.VALUE_WHOLE_TEXT.toLowerCase()))
    {
      // not relevant
      return;
    }

    if (RuleCondition.ElementValueIsEqualTo == ruleCondition)
    {
      // An empty search text would match every element, so the method returns early.
      if (null == value1 || value1.length() < 1) return;
      // jsoup finds elements whose own text, not their descendants' text, contains value1,
      // compared case-insensitively.
      Elements elements = doc.getElementsContainingOwnText(value1);
      int ec = null == elements ? 0 : elements.size();
      if (0 == ec)
      {
        return;
      }

      for (Element e : elements)
      {
        // text() takes in the text of descendants, so an element with extra words around value1
        // fails the equality test below and is left for the second pass.
        String originalText = e.text();
        // The blanks cut off at each end are passed on with the style, so whitespace lost by
        // trimming is still available to the HTML helper.
        String leftSpaces = getStartTrimmedSpaces(originalText);
        String rightSpaces = getEndTrimmedSpaces(originalText);
        String text = htmlTrim(originalText);
        Element parentElement = null;
        if ( text.equalsIgnoreCase(value1))
        {
          // apply the style either to this element or to the parent element
          parentElement = e.parent();
          // Climbs at most five levels while the parent is a strong, em or u element whose trimmed
          // text also equals value1. For <p><strong><em>Yes</em></strong></p>, e moves from em to
          // strong and stops at p, so strong gets the style.
          int maxLevel = 5;
          for(int level = maxLevel; level > 0; --level)
          {
            // up to 5 levels up while the parent is a formatting element with the same text
            parentElement = e.parent();
            if (null == parentElement)
            {
              break;
            }
            String parentsText = htmlTrim(parentElement.text());
            // By operator precedence this breaks when the parent's text differs, or when the
            // parent is none of strong, em or u.
            if ( !parentsText.equalsIgnoreCase(value1) || !parentElement.tagName().equalsIgnoreCase("strong")
                  && !parentElement.tagName().equalsIgnoreCase("em") && !parentElement.tagName().equalsIgnoreCase("u") )
            {
              // ok. we use "e"
              break;
            }
            else
            {
              // try parent's parent
              e = parentElement;
              continue;
            }

          }// for

          // Applies the style to e, which is the highest formatting wrapper found by the climb.
          HtmlTools.applyAnyElementChangesForConditionalRule(e, bold, italic, underline, textColor,
                  backgroundColor, replacementText, leftSpaces, rightSpaces);

        }
      }

      // Queried again so this pass sees the document as the first pass left it, not the element
      // list from before those edits.
      elements = doc.getElementsContainingOwnText(value1);
      ec = null == elements ? 0 : elements.size();
      if (0 == ec)
      {
        return;
      }

      for (Element e : elements)
      {
        String text = e.html();
        // Replaces every occurrence of value1 inside the element's inner HTML with styled markup;
        // writing it back with html(String) rebuilds that element's children from the new markup.
        String newHtml = HtmlTools.replaceAll(text, value1, bold, italic, underline, textColor, backgroundColor,
                replacementText);
        e.html(newHtml);

      }

    }

  }


  @Override
  public void processElements(RuleSubject[][][] ruleSubjects, PageContentProvider pageContentProvider, MathTextResolver 	i18n)
  {
    // The table-cell entry point; all work is done in processIndividualValueBasedConditions.
    processIndividualValueBasedConditions(ruleSubjects, pageContentProvider, i18n);
  }

  /**
   * Bounds-checked lookup that returns null for an index outside the table, row or column, or for
   * an empty slot, so formula variables that point outside the grid get a null value instead of an
   * exception.
   */
  protected Object getValueFromRuleSubject(RuleSubject[][][] ruleSubjects, int tableIndexZeroBased, int rowZeroBased, int colZeroBased)
  {
    if (tableIndexZeroBased < 0 || tableIndexZeroBased >= ruleSubjects.length)
    {
      return null;
    }
    if (rowZeroBased < 0 || rowZeroBased >= ruleSubjects[tableIndexZeroBased].length)
    {
      return null;
    }
    if (colZeroBased < 0 || colZeroBased >= ruleSubjects[tableIndexZeroBased][rowZeroBased].length)
    {
      return null;
    }

    RuleSubject subj = ruleSubjects[tableIndexZeroBased][rowZeroBased][colZeroBased];
    if (null != subj)
    {
      // conditions are evaluated against the original value
      return subj.originalValue;
    }

    return null;
  }

  /**
   * Handles conditons that are based only on the table element values that have certain predefined fixed values
   * or values of other elements on the same page.
   */
  public void processIndividualValueBasedConditions(RuleSubject[][][] ruleSubjects, PageContentProvider pageContentProvider, MathTextResolver 	i18n)
  {
    String formula = "";
    ArrayList<VariableValue> variables = null;
    MinMaxHolder minMaxColumnOneBased = null; // is used only in case of formula variables
    MinMaxHolder minMaxRowOneBased = null; // is used only in case of formula variables

    // Formula conditions first collect every cell reference used in value1. The lowest relative
    // row and column among them later serve as the anchor that maps onto the cell being evaluated.
    if (Features.FORMULA_SUPPORT_IN_CONDITIONS && RuleCondition.FormulaResultValueIsTrue == ruleCondition)
    {
      // we need to collect all the variables from the expression in order to
      // determine which values should be used
      try
      {
        // A null formula is treated as empty text before the variables are searched.
        formula = null == value1 ? "" : value1;
        if (formula.length() < 1)
        {
        }
        variables = new ArrayList<VariableValue>();
        // Parsing errors are swallowed in the catch below, so the loops later run with whatever
        // the variable list and the min/max holders hold at that point.
        MacroHelper.findVariablesForConditions(formula, "", pageContentProvider, variables, i18n, decimalSymbol, digitGroupingSymbol);
        minMaxColumnOneBased = getMinMaxColumn(variables);
        minMaxRowOneBased = getMinMaxRow(variables);

      }
      catch (ExpressionCalculationException ex)
      {
        // errors are ignored here
      }

    }

    int countI = ruleSubjects.length;
    // The mask is sized to the largest table, so it can be indexed for any cell that exists in
    // ruleSubjects.
    boolean[][][] appliedSubjects = prepareAppliedSubjectsArray(ruleSubjects, appliesTo);
    // iterate through all RuleSubject[i][j][k]
    // appliedSubjects[i][j][k] is true if the rule should be applied to RuleSubjects[i][j][k] according to the rule's AppliesTo param

    for (int i = 0; i < countI; ++i)
    {
      if (null == ruleSubjects[i])
      {
        continue;
      }
      int countJ = ruleSubjects[i].length;

      // Fully absolute ($A$1) references do not depend on the cell, so they are resolved once per
      // table i, from that same table.
      if (Features.FORMULA_SUPPORT_IN_CONDITIONS && RuleCondition.FormulaResultValueIsTrue == ruleCondition)
      {
        // absolute ($A$1) references get their values once per table
        for (VariableValue varVal : variables)
        {
          if (VariableValue.VariableDollarType.DollarADollar1 == varVal.getVariableDollarType())
          {
            int rowZeroBased = varVal.getRowOneBased() - 1;
            int colZeroBased = varVal.getColumnOneBased() - 1;
            Object val = getValueFromRuleSubject(ruleSubjects, i, rowZeroBased, colZeroBased);
            // Values are converted to a specific type before being stored, so the calculator
            // receives typed values rather than raw cell text.
            varVal.setValue(Conversion.objectToSpecificType(val, decimalSymbol, digitGroupingSymbol));
          }
        }
      }


      for (int j = 0; j < countJ; ++j)
      {
        if (null == ruleSubjects[i][j])
        {
          continue;
        }
        int countK =  ruleSubjects[i][j].length;

        for (int k = 0; k < countK; ++k)
        {

          RuleSubject subj = ruleSubjects[i][j][k];
          if (null == subj)
          {
            continue;
          }
          if (!appliedSubjects[i][j][k])
          {
            // the rule should not be applied to this element
            continue;
          }

          // One flag is shared by every variable of the current cell: if any reference falls
          // outside table i, the formula is not evaluated for that cell at all.
          boolean outOfTable = false;

          // For formula-based conditions we need to set variable values for
          // the relative references from the neighbour cells
          if (Features.FORMULA_SUPPORT_IN_CONDITIONS && RuleCondition.FormulaResultValueIsTrue == ruleCondition)
          {
            for (VariableValue varVal : variables)
            {
              int rowZeroBased = varVal.getRowOneBased() - 1;
              int colZeroBased = varVal.getColumnOneBased() - 1;
              VariableValue.VariableDollarType vdt = varVal.getVariableDollarType();
              boolean valueExists = false;
              // $A1 and A1 have a relative row. The topmost relative row maps onto row j; e.g.
              // with references on rows 1 and 2 and j = 3, they read rows 3 and 4 (zero-based).
              if (VariableValue.VariableDollarType.DollarA1 == vdt || VariableValue.VariableDollarType.A1 == vdt)
              {
                rowZeroBased = varVal.getRowOneBased() - minMaxRowOneBased.min + j;
                valueExists = true;
              }
              // A$1 and A1 have a relative column, shifted the same way; e.g. columns 1 and 2 with
              // k = 4 read columns 4 and 5.
              if (VariableValue.VariableDollarType.ADollar1 == vdt ||  VariableValue.VariableDollarType.A1 == vdt)
              {
                colZeroBased = varVal.getColumnOneBased() - minMaxColumnOneBased.min + k;
                valueExists = true;
              }
              // Every reference type is bound-checked, including $A$1, whose indexes stay
              // absolute; columns are checked against the length of the current row j.
              if (rowZeroBased < 0 || rowZeroBased >= ruleSubjects[i].length)
              {
                outOfTable = true;
              }
              if (colZeroBased < 0 || colZeroBased >= ruleSubjects[i][j].length)
              {
                outOfTable = true;
              }
              // Only references with a relative part are reloaded here; $A$1 values keep what the
              // per-table pass stored.
              if (!outOfTable &&  valueExists)
              {
                // conditions are evaluated against the original value
                Object val = getValueFromRuleSubject(ruleSubjects, i, rowZeroBased, colZeroBased);
                varVal.setValue(Conversion.objectToSpecificType(val, decimalSymbol, digitGroupingSymbol));
              }
            }

            if (!outOfTable)
            {
              // The variables now hold the values for this cell, which applyFormulaForRuleSubject
              // relies on, since it does not load them itself.
              applyFormulaForRuleSubject(ruleSubjects, i, j, k, affectedElementsSpecification, formula, variables, pageContentProvider, i18n);
            }
          }
          else
          {
            // no formula
            applyRuleForRuleSubject(ruleSubjects, i, j, k, affectedElementsSpecification);
          }

        } // for k


      } //for j
    }  //for i
  }

  /**
   * Considers only references whose row is relative ($A1 and A1). For rows 3, 1 and 5 it returns
   * min 1 and max 5; with no such reference both stay -1.
   */
  public static MinMaxHolder getMinMaxRow(ArrayList<VariableValue> variables)
  {

    MinMaxHolder result = new MinMaxHolder(-1, -1);
    for (VariableValue varVal : variables)
    {
      if (VariableValue.VariableDollarType.DollarA1 != varVal.getVariableDollarType() && VariableValue.VariableDollarType.A1 != varVal.getVariableDollarType() )
      {
        continue;
      }
      else
      {
        int y = varVal.getRowOneBased();
        // Negative row numbers are skipped, so they cannot become the anchor.
        if (y < 0)
        {
          continue;
        }
        if (y > -1 && (result.min == -1 || result.min > y))
        {
          result.min = y;
        }
        if (y > -1 && (result.max == -1 || result.max < y))
        {
          result.max = y;
        }
      }
    }

    return result;
  }

  /**
   * Considers only references whose column is relative (A$1 and A1), keeping the smallest and
   * largest one-based column; with none, both fields stay -1.
   */
  public static MinMaxHolder getMinMaxColumn(ArrayList<VariableValue> variables)
  {

    MinMaxHolder result = new MinMaxHolder(-1, -1);
    for (VariableValue varVal : variables)
    {
      if (VariableValue.VariableDollarType.ADollar1 != varVal.getVariableDollarType() && VariableValue.VariableDollarType.A1 != varVal.getVariableDollarType() )
      {
        continue;
      }
      else
      {
        int x = varVal.getColumnOneBased();
        if (x > -1 && (result.min == -1 || result.min > x))
        {
          result.min = x;
        }
        if (x > -1 && (result.max == -1 || result.max < x))
        {
          result.max = x;
        }
      }
    }

    return result;
  }



  // for handling formats like "Table1!A:B" and "Table1!C4:D5" and others,
  // see Features.APPLIES_TO_PARAM_ADDITIONAL_VARIANTS

  protected boolean[][][] prepareAppliedSubjectsArray(RuleSubject[][][] ruleSubjects, String appliesTo)
  {
    // need to handle six (6) variants for value of AppliesTo parameter

    int countI = ruleSubjects.length;
    // Dimensions are the largest row and column counts over all tables, so the mask is rectangular
    // even when tables differ in size.
    int countJ = RuleSubject.maxRowCount(ruleSubjects);
    int countK = RuleSubject.maxColumnCount(ruleSubjects);

    boolean shouldProcessAllTables = false;
    // The all-tables keyword is found by a case-insensitive substring test, so it wins even when
    // range tokens are also present.
    if (appliesTo.toLowerCase().contains(ConditionalRuleMacroParams.VALUE_ALL_TABLES.toLowerCase()))
    {
      shouldProcessAllTables = true;
    }
    boolean[][][] appliedSubjects = create3dArray(countI, countJ, countK, shouldProcessAllTables);
    // The whole mask was created true, so no token parsing is needed.
    if (shouldProcessAllTables)
    {
      // every element of every table is affected
      return appliedSubjects;
    }

    String[] tokens;
    // A comma takes precedence as separator, then a semicolon, then a space; e.g. "A:B; 3:4" is
    // split at the semicolon and each part is trimmed.
    if (appliesTo.contains(","))
    {
      tokens = appliesTo.split(",");
    }
    else if (appliesTo.contains(";"))
    {
      tokens = appliesTo.split(";");
    }
    else
    {
      tokens = appliesTo.split(" ");
    }

    int count = tokens.length;
    for (int i = 0; i < count; ++i)
    {
      String token = tokens[i].trim();

      // spreadsheet-specific variants
      // "Table1!A:B"
      processTable1_A_B(ruleSubjects, token, appliedSubjects);
      // Every token is offered to each parser. A parser does nothing unless its own pattern
      // matches the whole token, and parsers only ever set flags to true, so the result is the
      // union of all listed ranges.
      if (Features.APPLIES_TO_PARAM_ADDITIONAL_VARIANTS)
      {
        // "A:B",
        processA_B(ruleSubjects, token, appliedSubjects);
        // "Table1!1:2",
        processTable1_1_2(ruleSubjects, token, appliedSubjects);
        // "1:2"
        process1_2(ruleSubjects, token, appliedSubjects);
        // table-specific variants
        // "Table1!C3:G5",
        processTable1_A2_B3(ruleSubjects, token, appliedSubjects);
        // "C3:G5"
        processA2_B3(ruleSubjects, token, appliedSubjects);
      }
    }


    return appliedSubjects;
  }

  /**
   * Java initialises boolean arrays to false, so the loop only changes anything when initialValue
   * is true.
   */
  protected static boolean[][][] create3dArray(int countI, int countJ, int countK, boolean initialValue)
  {

    boolean[][][] result = new boolean[countI][countJ][countK];
    // initialize
    for (int i = 0; i < countI; ++i)
    {
      for (int j = 0; j < countJ; ++j)
      {
        for (int k = 0; k < countK; ++k)
        {
          result[i][j][k] = initialValue;
        }
      }
    }

    return result;
  }

  /**
   * Handles a table-qualified column range such as "Table2!B:D" or "Table2.B:D" by marking every
   * row of that table within the column span; column numbers are treated as one-based, so a column
   * n sets k = n - 1.
   */
  protected void processTable1_A_B(RuleSubject[][][] ruleSubjects, String appliesToElem, boolean[][][] appliedSubjects)
  {
    if (!conformsToPattern(appliesToElem, "Table[0-9]+[.!][a-zA-Z]+:[a-zA-Z]+"))
    {
      return;
    }
    // The pattern is case-insensitive, so "table1!a:b" also gets here; skipping the literal
    // five-character prefix works for any case.
    int idx1 = "Table".length();
    int idx2 = appliesToElem.indexOf(".", idx1 + 1);
    // The pattern allows exactly one '.' or '!', and at least one digit precedes it, so the search
    // starts one character further on.
    int idx3 = appliesToElem.indexOf("!", idx1 + 1);
    int idx4 = -1;

    if (idx2 > -1)
    {
      idx4 = idx2;
    }
    if (idx3 > -1)
    {
      idx4 = idx3;
    }

    if (idx4 < 0)
    {
      // should not happen
      return;
    }

    String strTableIndex = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.indexOf(":", idx1);

    if (idx4 < 0)
    {
      return;
    }

    String strFirstColumnIndex = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.length();
    if (idx4 <= idx1)
    {
      return;
    }

    String strLastColumnIndex = appliesToElem.substring(idx1, idx4);

    int tableIndex = -1;
    int firstColumnIndex = -1;
    int lastColumnIndex = -1;

    try
    {
      // Non-numeric or overflowing parts throw, and the token is then ignored.
      tableIndex = Integer.parseInt(strTableIndex);
      firstColumnIndex = MacroHelper.getExcelColumnNumber(strFirstColumnIndex);
      lastColumnIndex = MacroHelper.getExcelColumnNumber(strLastColumnIndex);
    }
    catch (Exception e)
    {
      return;
    }

    // A table number beyond the table count is ignored; number 0 passes this check but matches no
    // i, because i never equals -1.
    if (tableIndex > ruleSubjects.length)
    {
      return;
    }

    // Reversed ranges are accepted: "D:B" marks the same columns as "B:D".
    if (lastColumnIndex < firstColumnIndex)
    {
      // let's swap them
      int tmp = lastColumnIndex;
      lastColumnIndex = firstColumnIndex;
      firstColumnIndex = tmp;
    }

    int countI = ruleSubjects.length;
    // All tables share the padded dimensions of the mask, so short rows simply get flags for slots
    // that have no cell.
    int countJ = appliedSubjects[0].length;
    int countK = appliedSubjects[0][0].length;

    for (int i = 0; i < countI; ++i)
    {
      if (i != (tableIndex - 1))
      {
        // note that our indexes are Excel-based i.e. they are one-based
        continue;
      }
      for (int j = 0; j < countJ; ++j)
      {
        for (int k = 0; k < countK; ++k)
        {
          if ((firstColumnIndex - 1 <= k) && (k <= lastColumnIndex - 1))
          {
            appliedSubjects[i][j][k] = true;
          }
        }
      }
    }
  }

  /**
   * Handles a table-qualified cell block such as "Table1!C3:G5". Column and row of each corner
   * come from MacroHelper, and every slot of that table inside both spans is marked.
   */
  protected void processTable1_A2_B3(RuleSubject[][][] ruleSubjects, String appliesToElem, boolean[][][] appliedSubjects)
  {
    if (!conformsToPattern(appliesToElem, "Table[0-9]+[.!][a-zA-Z]+[0-9]+:[a-zA-Z]+[0-9]+"))
    {
      return;
    }
    int idx1 = "Table".length();
    int idx2 = appliesToElem.indexOf(".", idx1 + 1);
    int idx3 = appliesToElem.indexOf("!", idx1 + 1);
    int idx4 = -1;

    if (idx2 > -1)
    {
      idx4 = idx2;
    }
    if (idx3 > -1)
    {
      idx4 = idx3;
    }

    if (idx4 < 0)
    {
      // should not happen
      return;
    }

    String strTableIndex = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.indexOf(":", idx1);

    if (idx4 < 0)
    {
      return;
    }

    String strFirstCell = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.length();
    if (idx4 <= idx1)
    {
      return;
    }

    String strLastCell = appliesToElem.substring(idx1, idx4);

    int tableIndex = -1;
    int firstColumnIndex = -1;
    int lastColumnIndex = -1;
    int firstRowIndex = -1;
    int lastRowIndex = -1;

    try
    {
      tableIndex = Integer.parseInt(strTableIndex);
      // Any failure to read a corner cancels the whole token rather than marking a partial range.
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
    {
      return;
    }

    if (lastColumnIndex < firstColumnIndex)
    {
      // let's swap them
      int tmp = lastColumnIndex;
      lastColumnIndex = firstColumnIndex;
      firstColumnIndex = tmp;
    }
    // Rows and columns are normalised independently, so any two opposite corners describe the same
    // block.
    if (lastRowIndex < firstRowIndex)
    {
      // let's swap them
      int tmp = lastRowIndex;
      lastRowIndex = firstRowIndex;
      firstRowIndex = tmp;
    }

    int countI = ruleSubjects.length;
    int countJ = appliedSubjects[0].length;
    int countK = appliedSubjects[0][0].length;

    for (int i = 0; i < countI; ++i)
    {
      if (i != (tableIndex - 1))
      {
        // note that our indexes are Excel-based i.e. they are one-based
        continue;
      }
      for (int j = 0; j < countJ; ++j)
      {
        // With rows 3..5 the zero-based j range is 2..4.
        if ((firstRowIndex - 1 <= j) && (j <= lastRowIndex - 1))
        {
          for (int k = 0; k < countK; ++k)
          {
            if ((firstColumnIndex - 1 <= k) && (k <= lastColumnIndex - 1))
            {
              appliedSubjects[i][j][k] = true;
            }
          }
        }
      }
    }
  }


  /**
   * Same cell-block parsing as the table-qualified form, but with no table prefix, so the block is
   * marked in every table.
   */
  protected void processA2_B3(RuleSubject[][][] ruleSubjects, String appliesToElem, boolean[][][] appliedSubjects)
  {
    if (!conformsToPattern(appliesToElem, "[a-zA-Z]+[0-9]+:[a-zA-Z]+[0-9]+"))
    {
      return;
    }
    int idx1 = -1;
    int idx2 = -1;
    int idx3 = -1;
    int idx4 = -1;

    idx1 = 0;
    idx4 = appliesToElem.indexOf(":", idx1);

    if (idx4 < 0)
    {
      return;
    }

    String strFirstCell = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.length();
    if (idx4 <= idx1)
    {
      return;
    }

    String strLastCell = appliesToElem.substring(idx1, idx4);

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
      // let's swap them
      int tmp = lastColumnIndex;
      lastColumnIndex = firstColumnIndex;
      firstColumnIndex = tmp;
    }
    if (lastRowIndex < firstRowIndex)
    {
      // let's swap them
      int tmp = lastRowIndex;
      lastRowIndex = firstRowIndex;
      firstRowIndex = tmp;
    }

    int countI = ruleSubjects.length;
    int countJ = appliedSubjects[0].length;
    int countK = appliedSubjects[0][0].length;

    // No table filter: the same row and column window is applied to each table.
    for (int i = 0; i < countI; ++i)
    {
      for (int j = 0; j < countJ; ++j)
      {
        if ((firstRowIndex - 1 <= j) && (j <= lastRowIndex - 1))
        {
          for (int k = 0; k < countK; ++k)
          {
            if ((firstColumnIndex - 1 <= k) && (k <= lastColumnIndex - 1))
            {
              appliedSubjects[i][j][k] = true;
            }
          }
        }
      }
    }

  }

  /**
   * Handles a table-qualified row range such as "Table1!2:4", marking every column of rows j =
   * 1..3 in that table.
   */
  protected void processTable1_1_2(RuleSubject[][][] ruleSubjects, String appliesToElem, boolean[][][] appliedSubjects)
  {
    if (!conformsToPattern(appliesToElem, "Table[0-9]+[.!][0-9]+:[0-9]+"))
    {
      return;
    }
    int idx1 = "Table".length();
    int idx2 = appliesToElem.indexOf(".", idx1 + 1);
    int idx3 = appliesToElem.indexOf("!", idx1 + 1);
    int idx4 = -1;

    if (idx2 > -1)
    {
      idx4 = idx2;
    }
    if (idx3 > -1)
    {
      idx4 = idx3;
    }

    if (idx4 < 0)
    {
      // should not happen
      return;
    }

    String strTableIndex = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.indexOf(":", idx1);

    if (idx4 < 0)
    {
      return;
    }

    String strFirstRowIndex = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.length();
    if (idx4 <= idx1)
    {
      return;
    }

    String strLastRowIndex = appliesToElem.substring(idx1, idx4);

    int tableIndex = -1;
    int firstRowIndex = -1;
    int lastRowIndex = -1;

    try
    {
      tableIndex = Integer.parseInt(strTableIndex);
      // Row numbers too large for an int make parseInt throw, and the token is then ignored.
      firstRowIndex = Integer.parseInt(strFirstRowIndex);
      lastRowIndex = Integer.parseInt(strLastRowIndex);
    }
    catch (Exception e)
    {
      return;
    }

    if (tableIndex > ruleSubjects.length)
    {
      return;
    }

    if (lastRowIndex < firstRowIndex)
    {
      // let's swap them
      int tmp = lastRowIndex;
      lastRowIndex = firstRowIndex;
      firstRowIndex = tmp;
    }

    int countI = ruleSubjects.length;
    int countJ = appliedSubjects[0].length;
    int countK = appliedSubjects[0][0].length;

    for (int i = 0; i < countI; ++i)
    {
      if (i != (tableIndex - 1))
      {
        // note that our indexes are Excel-based i.e. they are one-based
        continue;
      }
      for (int j = 0; j < countJ; ++j)
      {
        if ((firstRowIndex - 1 <= j) && (j <= lastRowIndex - 1))
        {
          for (int k = 0; k < countK; ++k)
          {
            // Whole rows are marked up to the padded column count.
            appliedSubjects[i][j][k] = true;
          }
        }
      }
    }
  }

  /**
   * Handles a bare column range such as "A:C", marking those columns in every row of every table.
   */
  protected void processA_B(RuleSubject[][][] ruleSubjects, String appliesToElem, boolean[][][] appliedSubjects)
  {

    if (!conformsToPattern(appliesToElem, "[a-zA-Z]+:[a-zA-Z]+"))
    {
      return;
    }

    int idx1 = 0;
    int idx4 = appliesToElem.indexOf(":", idx1);

    if (idx4 < 0)
    {
      return;
    }

    String strFirstColumnIndex = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.length();
    if (idx4 <= idx1)
    {
      return;
    }

    String strLastColumnIndex = appliesToElem.substring(idx1, idx4);

    int tableIndex = -1;
    int firstColumnIndex = -1;
    int lastColumnIndex = -1;


    try
    {
      tableIndex = -1;
      // tableIndex is not used for this form; the columns are parsed with the same helper as in
      // the table-qualified form.
      firstColumnIndex = MacroHelper.getExcelColumnNumber(strFirstColumnIndex);
      lastColumnIndex = MacroHelper.getExcelColumnNumber(strLastColumnIndex);
    }
    catch (Exception e)
    {
      return;
    }



    if (lastColumnIndex < firstColumnIndex)
    {
      // let's swap them
      int tmp = lastColumnIndex;
      lastColumnIndex = firstColumnIndex;
      firstColumnIndex = tmp;
    }

    int countI = ruleSubjects.length;
    int countJ = appliedSubjects[0].length;
    int countK = appliedSubjects[0][0].length;

    for (int i = 0; i < countI; ++i)
    {
      for (int j = 0; j < countJ; ++j)
      {

        for (int k = 0; k < countK; ++k)
        {
          if ((firstColumnIndex - 1 <= k) && (k <= lastColumnIndex - 1))
          {
            appliedSubjects[i][j][k] = true;
          }
        }
      }
    }

  }

  /**
   * Handles a bare row range such as "2:3", marking rows j = 1..2 in every table across all
   * columns.
   */
  protected void process1_2(RuleSubject[][][] ruleSubjects, String appliesToElem, boolean[][][] appliedSubjects)
  {
    if (!conformsToPattern(appliesToElem, "[0-9]+:[0-9]+"))
    {
      return;
    }

    int idx1 = 0;
    int idx4 = appliesToElem.indexOf(":", idx1);

    if (idx4 < 0)
    {
      return;
    }

    String strFirstRowIndex = appliesToElem.substring(idx1, idx4);
    idx1 = idx4 + 1;
    idx4 = appliesToElem.length();
    if (idx4 <= idx1)
    {
      return;
    }

    String strLastRowIndex = appliesToElem.substring(idx1, idx4);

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
      // let's swap them
      int tmp = lastRowIndex;
      lastRowIndex = firstRowIndex;
      firstRowIndex = tmp;
    }

    int countI = ruleSubjects.length;
    int countJ = appliedSubjects[0].length;
    int countK = appliedSubjects[0][0].length;

    for (int i = 0; i < countI; ++i)
    {
      for (int j = 0; j < countJ; ++j)
      {
        if ((firstRowIndex - 1 <= j) && (j <= lastRowIndex - 1))
        {

          for (int k = 0; k < countK; ++k)
          {
            appliedSubjects[i][j][k] = true;
          }
        }
      }
    }

  }


  /**
   * Compiles the pattern case-insensitively on each call and accepts only when the first match
   * equals the whole string, which in effect turns find into a full-string match without anchors
   * in the patterns.
   */
  protected static boolean conformsToPattern(String str, String pattern)
  {
    Pattern p = Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(str);
    if (m.find())
    {
      String element = m.group();
      if (null != element && 0 == element.compareToIgnoreCase(str))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Evaluates the rule's value condition for one cell and, when it holds, copies the style into
   * that cell or into the affected range. Numeric comparisons use long arithmetic when the
   * bound(s) and the cell parse as long, then double arithmetic, and otherwise they do not match.
   */
  protected void applyRuleForRuleSubject(RuleSubject[][][] ruleSubjects, int i, int j, int k, AffectedElementsSpecification affectedElementsSpecification)
  {

    if (null == ruleSubjects || null == ruleSubjects[i] || null == ruleSubjects[i][j] || null == ruleSubjects[i][j][k])
    {
      return;
    }
    if (null == affectedElementsSpecification)
    {
      return;
    }

    RuleSubject subj = ruleSubjects[i][j][k];

    if (null == subj)
    {
      return;
    }

    // A cell stopped by an earlier stopIfTrue rule is left untouched.
    if (!subj.shouldContinueRuleProcessing)
    {
      return;
    }

    // A null original value is compared as empty text, so it counts as blank and fails the numeric
    // tests.
    String value = null == subj.originalValue ? "" : subj.originalValue;

    boolean conditionIsMet = false;
    switch (ruleCondition)
    {
      case ElementValueIsBetween:
      {
        if (isValue1Long && isValue2Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          long lValue2 = value2AsLong;
          // The bounds can be given in either order: value1 "5" and value2 "1" with a cell of "3"
          // give min 1 and max 5, so the cell matches.
          conditionIsMet = (lValue >= Math.min(lValue1, lValue2)) && (lValue <= Math.max(lValue1, lValue2));
        }
        else if (isValue1DoubleOrLong && isValue2DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          double dValue2 = value2AsDouble;
          conditionIsMet = (dValue >= Math.min(dValue1, dValue2)) && (dValue <= Math.max(dValue1, dValue2));
        }
      }
      break;

      case ElementValueIsNotBetween:
      {
        if (isValue1Long && isValue2Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          long lValue2 = value2AsLong;
          conditionIsMet = (lValue < Math.min(lValue1, lValue2)) || (lValue > Math.max(lValue1, lValue2));
        }
        else if (isValue1DoubleOrLong && isValue2DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          double dValue2 = value2AsDouble;
          // Written as negated between tests; for ordinary numbers this is the same as below min
          // or above max.
          conditionIsMet = !(dValue >= Math.min(dValue1, dValue2)) || !(dValue <= Math.max(dValue1, dValue2));
        }

      }
      break;
      case ElementValueIsEqualTo:
      {
        if (isValue1Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          conditionIsMet = 0 == Long.compare(lValue, lValue1);
        }
        else if (isValue1DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, unlike ==.
          conditionIsMet = 0 == Double.compare(dValue, dValue1);
        }
        else
        {
          // When either side is not numeric, equality falls back to a case-insensitive text
          // comparison.
          conditionIsMet = 0 == value.compareToIgnoreCase(value1);
        }
      }
      break;

      case ElementValueIsNotEqualTo:
      {
        if (isValue1Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          conditionIsMet = lValue != lValue1;
        }
        else if (isValue1DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          conditionIsMet = 0 != Double.compare(dValue, dValue1);
        }
        else
        {
          // The text fallback uses the same case-insensitive comparison as the equal-to case, so
          // these two cases are exact opposites.
          conditionIsMet = 0 != value.compareToIgnoreCase(value1);
        }
      }
      break;

      case ElementValueIsGreaterThan:
      {
        if (isValue1Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          // Ordering conditions have no text fallback: a non-numeric cell or bound never matches.
          conditionIsMet = lValue > lValue1;
        }
        else if (isValue1DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          conditionIsMet = Double.compare(dValue, dValue1) > 0;
        }
      }
      break;

      case ElementValueIsLessThan:
      {
        if (isValue1Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          conditionIsMet = lValue < lValue1;
        }
        else if (isValue1DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          conditionIsMet = Double.compare(dValue, dValue1) < 0;
        }
      }
      break;

      case ElementValueIsGreaterThanOrEqualTo:
      {
        if (isValue1Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          conditionIsMet = lValue >= lValue1;
        }
        else if (isValue1DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          conditionIsMet = Double.compare(dValue, dValue1) >= 0;
        }

      }
      break;

      case ElementValueIsLessThanOrEqualTo:
      {
        if (isValue1Long && Conversion.isLong(value, decimalSymbol, digitGroupingSymbol))
        {
          long lValue = Conversion.objectToLong(value, decimalSymbol, digitGroupingSymbol);
          long lValue1 = value1AsLong;
          conditionIsMet = lValue <= lValue1;
        }
        else if (isValue1DoubleOrLong && Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          double dValue = Conversion.objectToDouble(value, decimalSymbol, digitGroupingSymbol);
          double dValue1 = value1AsDouble;
          conditionIsMet = Double.compare(dValue, dValue1) <= 0;
        }
      }
      break;

      case ElementTextContains:
      {
        // Case-insensitive; an empty value1 is contained in every string, so every cell matches.
        if (value.toLowerCase().contains(value1.toLowerCase()))
        {
          conditionIsMet = true;
        }
      }
      break;

      case ElementTextDoesNotContain:
      {
        if (!value.toLowerCase().contains(value1.toLowerCase()))
        {
          conditionIsMet = true;
        }
      }
      break;

      case ElementTextBeginsWith:
      {
        // Unlike contains, prefix and suffix tests are case-sensitive.
        if (value.startsWith(value1))
        {
          conditionIsMet = true;
        }
      }
      break;

      case ElementTextEndsWith:
      {
        if (value.endsWith(value1))
        {
          conditionIsMet = true;
        }
      }
      break;

      case ElementIsBlank:
      {
        // Only a zero-length value is blank; a cell holding spaces is not.
        if (0 == value.length())
        {
          conditionIsMet = true;
        }

      }
      break;

      case ElementIsNotBlank:
      {
        if (value.length() > 0)
        {
          conditionIsMet = true;
        }
      }
      break;

      case ElementIsANumericValue:
      {
        if (Conversion.isDoubleOrLong(value, decimalSymbol, digitGroupingSymbol))
        {
          conditionIsMet = true;
        }
      }
      break;

      // Formula conditions never match here; processIndividualValueBasedConditions sends them to
      // applyFormulaForRuleSubject when formula support is on.
      case FormulaResultValueIsTrue:
      {
        if (Features.FORMULA_SUPPORT_IN_CONDITIONS)
        {
          // handled in another method
          conditionIsMet = false;
        }
        else
        {
          // not supported
          conditionIsMet = false;
        }
      }
      break;

      default:
      {
        // unknown condition
        return;
      }


    }

    if (conditionIsMet)
    {
      // apply the new style

      int minJ = j;
      int maxJ = j;
      int minK = k;
      int maxK = k;
      // By default only the cell itself is styled. A_B widens this to one-based columns min..max
      // of the same row, and One_Two widens it to rows min..max of the same column; e.g. A_B 2..4
      // at j = 5 styles k = 1..3 of row 5.
      if (Features.AFFECTED_ELEMENTS_SUPPORT && AffectedElementsSpecification.SpecificationType.Self != affectedElementsSpecification.getSpecificationType())
      {
        if (AffectedElementsSpecification.SpecificationType.A_B == affectedElementsSpecification.getSpecificationType())
        {
          minJ = j;
          maxJ = j;
          minK = affectedElementsSpecification.getMin() - 1;
          maxK = affectedElementsSpecification.getMax() - 1;
        }
        else if (AffectedElementsSpecification.SpecificationType.One_Two == affectedElementsSpecification.getSpecificationType())
        {
          minJ = affectedElementsSpecification.getMin() - 1;
          maxJ = affectedElementsSpecification.getMax() - 1;
          minK = k;
          maxK = k;
        }

      }

      // The upper row bound is clamped to the table; the lower bounds are used as given.
      if (maxJ >= ruleSubjects[i].length)
      {
        maxJ = ruleSubjects[i].length - 1;
      }
      for (int j1 = minJ; j1 <= maxJ; ++j1)
      {
        // maxK is lowered in place, so once a short row reduces it, later rows in the loop also
        // stop at that width.
        if (maxK >= ruleSubjects[i][j1].length)
        {
          maxK = ruleSubjects[i][j1].length - 1;
        }
        for (int k1 = minK; k1 <= maxK; ++k1)
        {
          subj = ruleSubjects[i][j1][k1];
          if (null != subj)
          {
            // All six style fields are overwritten, so a later matching rule replaces what an
            // earlier one set on the same cell.
            subj.bold = bold;
            subj.italic = italic;
            subj.underline = underline;

            subj.textColor = textColor;
            subj.backgroundColor = backgroundColor;
            subj.replacementText = replacementText;
          }
        }
      }

      if (stopIfTrue)
      {
        // Only the evaluated cell is stopped; other cells styled through the affected range keep
        // their own flag.
        ruleSubjects[i][j][k].shouldContinueRuleProcessing = false;
      }

    }
  }

  /**
   * Evaluates the formula condition for one cell using the variables the caller has just loaded,
   * then styles cells exactly as applyRuleForRuleSubject does. Any calculation error counts as
   * false, so a bad formula styles nothing.
   */
  protected void applyFormulaForRuleSubject(RuleSubject[][][] ruleSubjects, int i, int j, int k, AffectedElementsSpecification affectedElementsSpecification
                                  , String formula, ArrayList<VariableValue> variables
          , PageContentProvider pageContentProvider, MathTextResolver 	i18n
  )
  {

    if (null == ruleSubjects || null == ruleSubjects[i] || null == ruleSubjects[i][j] || null == ruleSubjects[i][j][k])
    {
      return;
    }
    if (null == affectedElementsSpecification)
    {
      return;
    }

    RuleSubject subj = ruleSubjects[i][j][k];

    // Null variables or formula mean the setup step did not produce them, and no cell is styled.
    if (null == subj || null == variables || null == formula)
    {
      return;
    }

    if (!subj.shouldContinueRuleProcessing)
    {
      return;
    }

    // we expect that the formula is logical
    if (RuleCondition.FormulaResultValueIsTrue != ruleCondition)
    {
      return;
    }

    String value = null == subj.originalValue ? "" : subj.originalValue;

    boolean conditionIsMet = false;
    try
    {
      Object result = MacroHelper.calculate(formula, variables, null, pageContentProvider, i18n,true, false, decimalSymbol, digitGroupingSymbol);
      // The calculation result is converted to a boolean; only true applies the style.
      conditionIsMet = Conversion.objectToBoolean(result, decimalSymbol, digitGroupingSymbol);
    }
    catch (Exception e)
    {
      conditionIsMet = false;
    }

    if (conditionIsMet)
    {
      // apply the new style

      int minJ = j;
      int maxJ = j;
      int minK = k;
      int maxK = k;
      // Same range rules as the value path: Self keeps the one cell, A_B spans one-based columns
      // in this row, and One_Two spans one-based rows in this column.
      if (Features.AFFECTED_ELEMENTS_SUPPORT && AffectedElementsSpecification.SpecificationType.Self != affectedElementsSpecification.getSpecificationType())
      {
        if (AffectedElementsSpecification.SpecificationType.A_B == affectedElementsSpecification.getSpecificationType())
        {
          minJ = j;
          maxJ = j;
          minK = affectedElementsSpecification.getMin() - 1;
          maxK = affectedElementsSpecification.getMax() - 1;
        }
        else if (AffectedElementsSpecification.SpecificationType.One_Two == affectedElementsSpecification.getSpecificationType())
        {
          minJ = affectedElementsSpecification.getMin() - 1;
          maxJ = affectedElementsSpecification.getMax() - 1;
          minK = k;
          maxK = k;
        }

      }

      if (maxJ >= ruleSubjects[i].length)
      {
        maxJ = ruleSubjects[i].length - 1;
      }
      for (int j1 = minJ; j1 <= maxJ; ++j1)
      {
        // As in the value path, maxK is clamped in place per row, so it can only shrink as the
        // loop moves down.
        if (maxK >= ruleSubjects[i][j1].length)
        {
          maxK = ruleSubjects[i][j1].length - 1;
        }
        for (int k1 = minK; k1 <= maxK; ++k1)
        {


          subj = ruleSubjects[i][j1][k1];
          if (null == subj)
          {
            continue;
          }


          subj.bold = bold;
          subj.italic = italic;
          subj.underline = underline;

          subj.textColor = textColor;
          subj.backgroundColor = backgroundColor;
          subj.replacementText = replacementText;


        }
      }

      if(stopIfTrue){
        // As in the value path, stopIfTrue stops only the evaluated cell.
        ruleSubjects[i][j][k].shouldContinueRuleProcessing = false;
      }

    }
  }

}
