/*
 * Divides the first operand by the second once both convert to numbers, and always returns a
 * double. It throws DivisionByZeroException when the divisor is within Calculator.eps of zero, and
 * returns the string 'NaN' when either operand is not numeric.
 */
package com.lorlarex.expression.calculators.operators;

import com.lorlarex.expression.Calculator;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;
import com.lorlarex.expression.exceptions.DivisionByZeroException;

/**
 * CalculatorDivision class returns the quotient of two specified numbers.
 */
public final class CalculatorDivision extends CalculatorBase {
    
    public CalculatorDivision(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    
    /**
     * @param objParams (algorithm: First / Second)
     * @return double, or 'NaN' string in case of wrong arguments
     */
    @Override
    public Object Calculate(Object[] objParams) {
        super.CheckForNotHavingRanges(objParams);

        Object[] parameters = Conversion.objectArrayToSpecificTypeArray(objParams, decimalSymbol, digitGroupingSymbol);
        super.CheckParams(parameters, 2);
        Object param1 = parameters[0];
        Object param2 = parameters[1];
        
        // Both operands are tested for being numeric before the divisor is tested for zero, so
        // 'abc' / 0 returns 'NaN' instead of throwing.
        if (Conversion.isDoubleOrLong(param1, decimalSymbol, digitGroupingSymbol) &&
        Conversion.isDoubleOrLong(param2, decimalSymbol, digitGroupingSymbol)) {
            // The zero test uses the Calculator.eps tolerance rather than an exact comparison, so
            // a divisor close enough to zero throws as well.
            if (Math.abs(Conversion.objectToDouble(
                param2,
                decimalSymbol, digitGroupingSymbol)) < Calculator.eps) {
                throw new DivisionByZeroException();
            }
                
            // Both sides convert to double, so two longs never divide as integers: 7 / 2 returns
            // 3.5, not 3.
            return Conversion.objectToDouble(
                param1, 
                decimalSymbol, digitGroupingSymbol) / 
            Conversion.objectToDouble(
                param2,
                decimalSymbol, digitGroupingSymbol);
        }
        return "NaN";
    }
}
