package com.lorlarex.expression.calculators.workwithjira;

import com.lorlarex.expression.OperationsRegistry;
import com.lorlarex.expression.QueryExecutor;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;

/**
 * JQL query executor calculator-function.
 * Field values of issue fields retrieved by passed JQL request.
 */
public final class CalculatorJiraIssueFieldValues extends CalculatorBase {

    // Field determines operations registry, which is used to get information about Jira objects.
    protected OperationsRegistry operationsRegistry = null;

    /**
     * Creates instance of Jira issue field values calculator-function.
     * @param operationsRegistry Operations registry, which is used to get information about Jira objects.
     * @param decimalSymbol Symbol, which is used to indicate decimals in numbers.
     * @param digitGroupingSymbol Symbol, which is used to separate digits every third one.
     */
    public CalculatorJiraIssueFieldValues(OperationsRegistry operationsRegistry, char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
        this.operationsRegistry = operationsRegistry;
    }

    /**
     * Field values of issue fields, retrieved by passed JQL request.
     * @param objParams Parameters that are used to calculate: string JQL request and string field name,
     *                  data-value on case of unavailable issue,
     *                  string alias name of application link.
     * @return Field values of issue fields, retrieved by passed JQL request.
     */
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException{
        // Range arguments are rejected first, before the count and emptiness checks.
        super.CheckForNotHavingRanges(objParams, this);
        // Three parameters are required: JQL request, field name and fallback value. A fourth is
        // optional, and anything beyond four is accepted but ignored.
        if (objParams.length < 3) {
            throw new CalculatorException("Wrong parameter count, which should be not less than 3.", this, objParams);
        }
        if (null == objParams[0] || objParams[0].toString().isEmpty()) {
            throw new CalculatorException("The first parameter, JQL request, should not be empty.", this, objParams);
        }
        if (null == objParams[1] || objParams[1].toString().isEmpty()) {
            throw new CalculatorException("The second parameter, field name, should not be empty.", this, objParams);
        }
        String appLinkName = "";
        // Only a count of exactly four supplies the application link name, and a null fourth keeps
        // it empty.
        if (objParams.length == 4 && null != objParams[3]) {
            appLinkName = objParams[3].toString();
        }
        String jqlRequest = objParams[0].toString();
        String fieldName = objParams[1].toString();
        // A null fallback value is replaced with an empty string before being passed on.
        Object valueIfNull = null == objParams[2] ? "" : objParams[2];
        // Unlike the issue count function, a missing registry or executor is an error here, not
        // -1.
        if (null == operationsRegistry) {
            throw new CalculatorException("Operations registry is empty.", this, objParams);
        }
        QueryExecutor jqlQueryExecutor = operationsRegistry.getJqlQueryExecutor();
        if (null == jqlQueryExecutor) {
            throw new CalculatorException("JQL query executor is not initialized.", this, objParams);
        }
        try {
            // The final false selects lookup by field name. The by-identifier function passes true
            // with otherwise identical arguments.
            Object[] result = jqlQueryExecutor.getResultFieldValues(jqlRequest, fieldName, valueIfNull, appLinkName, false);
            return result;
        }
        catch (Exception e) {
            // Executor failures are rethrown as CalculatorException with the message and the
            // parameters.
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }

}
