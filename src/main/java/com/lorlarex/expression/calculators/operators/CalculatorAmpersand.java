package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

/**
 * The string concatenation operator in spreadsheets is the ampersand (&). <br>
 * The two parameters in algorithm are A2 and A1, for example.
 */
public final class CalculatorAmpersand extends CalculatorBase {
    
    public CalculatorAmpersand(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    
    /**
     * @param objParams (algorithm: First & Second)
     * @return string
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        Object[] parameters = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 2);
        Object param1 = parameters[0];
        Object param2 = parameters[1];
        
        // Parameters are concatenated in their converted toString form. If they convert to 1L and
        // 2.5, the result is "12.5".
        return new String("" + param1.toString() + param2.toString());
    }
}
