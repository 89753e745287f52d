package com.lorlarex.expression.calculators.workwithjira;

import com.lorlarex.expression.OperationsRegistry;
import com.lorlarex.expression.QueryExecutor;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;

/**
 * JQL query executor calculator-function.
 * Number of issues retrieved by passed JQL request.
 */
public final class CalculatorJiraIssueCount extends CalculatorBase {

    // Field determines operations registry, which is used to get information about Jira objects.
    protected OperationsRegistry operationsRegistry = null;

    /**
     * Creates instance of Jira issue count calculator-function.
     * @param operationsRegistry Operations registry, which is used to get information about Jira objects.
     * @param decimalSymbol Symbol, which is used to indicate decimals in numbers.
     * @param digitGroupingSymbol Symbol, which is used to separate digits every third one.
     */
    public CalculatorJiraIssueCount(OperationsRegistry operationsRegistry, char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
        this.operationsRegistry = operationsRegistry;
    }

    /**
     * Number of issues retrieved by passed JQL request.
     * @param objParams Parameters that are used to calculate: string JQL request and
     *                   string alias name of application link.
     * @return Number of issues retrieved by passed JQL request.
     */
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException{
        // Range arguments are rejected before the count or content of the parameters is checked.
        super.CheckForNotHavingRanges(objParams);

        // A count outside one to two raises IllegalArgumentException rather than
        // CalculatorException, so handlers catching only CalculatorException do not see it.
        if (objParams.length < 1 || objParams.length > 2) {
            throw new IllegalArgumentException("Wrong parameter count, which should be not less than 1 and no more than 2.");
        }
        // A null or empty JQL request yields -1 without contacting the executor.
        if (null == objParams[0] || objParams[0].toString().isEmpty()) {
            return -1L;
        }
        String appLinkName = "";
        // A null second parameter keeps the empty application link name.
        if (objParams.length == 2 && null != objParams[1]) {
            appLinkName = objParams[1].toString();
        }
        String jqlRequest = objParams[0].toString();
        // A missing registry or executor also yields -1 instead of an error.
        if (null == operationsRegistry) {
            return -1;
        }
        QueryExecutor jqlQueryExecutor = operationsRegistry.getJqlQueryExecutor();
        if (null == jqlQueryExecutor) {
            return -1;
        }
        try {
            long lResult = jqlQueryExecutor.getNumberOfResults(jqlRequest, appLinkName);
            return lResult;
        }
        catch (Exception e) {
            // Any executor failure is rethrown as CalculatorException carrying its message and the
            // original parameters.
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }

}
