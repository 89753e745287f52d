package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * CalculatorConditional class has the Condition as the First parameter, and depending on its
 * TRUE/FALSE value, either Second or Third parameter will be returned as a result.<br>
 * Ranges are not allowed.<br>
 * If the Condition is not boolean, 'NaN' string is returned.
 */
public final class CalculatorConditional extends CalculatorBase {
    
    public CalculatorConditional(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }

    /**
     * @param objParams (algorithm: Condition,Second,Third)<br>
     * @return Second, if the Condition's value is true, Third otherwise
     * @throws CalculatorException
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        Object[] parameters = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 3);
        Object param1 = parameters[0];
        Object param2 = parameters[1];
        Object param3 = parameters[2];
        
        if (param1 instanceof Boolean) {
            // Only a Boolean selects a branch. Both branches have already been evaluated and
            // converted, and the chosen one is returned unchanged.
            return (Boolean)param1 ? param2 : param3;
        }

        // Any condition that is not a Boolean after conversion gives the 'NaN' string, not an
        // exception.
        return "NaN";
    }
}
