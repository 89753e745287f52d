/*
 * Computes the periodic interest rate of an annuity from its period count, payment and present
 * value, plus an optional future value, payment timing and starting guess. Calculate validates and
 * converts each argument through Conversion using the calculator's decimal and grouping symbols,
 * and fills defaults for the optional ones. It then hands the numbers to calculateRate, which
 * searches for a root of the annuity equation with the secant method.
 */
package com.lorlarex.expression.calculators.financial;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorRate extends CalculatorBase{ 
    public CalculatorRate(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    /**
     * Rejects null, then rejects any value that Conversion.isDoubleOrLong does not accept under
     * this calculator's decimal and grouping symbols, naming the parameter in the message.
     */
    protected void checkToBeDouble(Object param, String paramName) { 
        if(null==param) throw new IllegalArgumentException("Parameter '" + paramName + "' has null value.");
        
        if(!Conversion.isDoubleOrLong(param, decimalSymbol, digitGroupingSymbol)) throw new IllegalArgumentException("Wrong type of parameter '" + paramName + "', which should be Double.");
    }
    protected void checkToBeLong(Object param, String paramName) { 
        if(null==param) throw new IllegalArgumentException("Parameter '" + paramName + "' has null value.");
        
        if(!Conversion.isLong(param, decimalSymbol, digitGroupingSymbol)) throw new IllegalArgumentException("Wrong type of parameter '" + paramName + "', which should be Long.");
    }
    @Override
    public Object Calculate(Object[] objParams) { 
        super.CheckForNotHavingRanges(objParams);
        
        // Three to six arguments are accepted: Nper, Pmt and Pv are required, and Fv defaults to
        // 0, Type to 0 and Guess to 0.1 when omitted.
        if (objParams.length<3 || objParams.length>6) {
           throw new IllegalArgumentException("Wrong parameter count, which should be not less than 3 and no more than 5.");
        }
        
        //Initialisation 
        checkToBeDouble(objParams[0], "Nper"); double Nper = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol); 
        checkToBeDouble(objParams[1], "Pmt");  double Pmt  = Conversion.objectToDouble(objParams[1], decimalSymbol, digitGroupingSymbol); 
        checkToBeDouble(objParams[2], "Pv");   double Pv   = Conversion.objectToDouble(objParams[2], decimalSymbol, digitGroupingSymbol); 
        
        double Fv = 0; if(objParams.length>3) {
            checkToBeDouble(objParams[3], "Fv");   Fv   = Conversion.objectToDouble(objParams[3], decimalSymbol, digitGroupingSymbol); 
        }
        
        double Type = 0; if(objParams.length>4) {
            checkToBeDouble(objParams[4], "Type"); Type = Conversion.objectToDouble(objParams[4], decimalSymbol, digitGroupingSymbol); 
        }
        
        double Guess = 0.1; if(objParams.length>5) {
            checkToBeDouble(objParams[5], "Guess");Guess= Conversion.objectToDouble(objParams[5], decimalSymbol, digitGroupingSymbol); 
        }

        return calculateRate(Nper, Pmt, Pv, Fv, Type, Guess); 
    }
    private double calculateRate(double nper, double pmt, double pv, double fv,
            double type, double guess) {
        
        // Maximum number of iterations
        int FINANCIAL_MAX_ITERATIONS = 20;
        // Desired precision for the result
        double FINANCIAL_PRECISION = 0.0000001;

        // Secant method applied to
        //
        // f(x) = pv * (1+x)^nper + pmt * (1+x*type) * ((1+x)^nper - 1) / x + fv
        //
        // starting from x0 = 0 and x1 = guess

        double y, x0, x1 = 0.0, f = 0.0, i = 0;
        double rate = guess;
        // Below the precision, the closed form would divide by a rate close to zero, so the
        // first-order expansion (1+x)^nper ≈ 1+nper*x is used instead.
        if (Math.abs(rate) < FINANCIAL_PRECISION) {
            y = pv * (1 + nper * rate) + pmt * (1 + rate * type) * nper + fv; 
        } else {
            f = Math.exp(nper * Math.log(1 + rate));
            y = pv * f + pmt * (1 / rate + type) * (f - 1) + fv;
        }
        // y0 is the limit of the equation at x0 = 0, where the annuity term reduces to pmt*nper.
        double y0 = pv + pmt * nper + fv; 
        double y1 = pv * f + pmt * (1 / rate + type) * (f - 1) + fv;
        // find root by the Secant method
        x0 = 0.0; 
        i  = 0;
        x1 = rate;
        // Stops once two consecutive function values differ by no more than the precision, or
        // after 20 steps, and the latest estimate is returned either way. Example: nper 1, pmt 0,
        // pv -100, fv 110 and guess 0.1 give y0 = 10 and y1 = 0. The first step yields (0*0 -
        // 10*0.1)/(0 - 10) = 0.1 with a new value of 0, so both stored values are 0 and the loop
        // ends returning 0.1.
        while ((Math.abs(y0 - y1) > FINANCIAL_PRECISION) && (i < FINANCIAL_MAX_ITERATIONS)) {
            rate = (y1 * x0 - y0 * x1)/(y1 - y0);
            x0 = x1; 
            x1 = rate;
            if (Math.abs(rate) < FINANCIAL_PRECISION) {
                y = pv * (1+nper * rate) + pmt * (1+rate * type) * nper + fv;
            } else {
                f = Math.exp(nper * Math.log(1+rate));
                y = pv * f + pmt * (1/rate + type) * (f - 1) + fv;
            }
            // Shifting y1 into y0, just as x1 was shifted into x0, keeps each function value
            // paired with its point for the next secant line.
            y0 = y1; 
            y1 = y; 
            ++i; 
        }
        return rate;
    }
}
