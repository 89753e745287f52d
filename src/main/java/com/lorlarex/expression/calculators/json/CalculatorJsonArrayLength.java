/*
 * Counts the top-level elements of a JSON array, given as a Gson JsonArray or as text Gson parses,
 * and returns a long. A null or empty input counts as 0. Anything that does not parse to an array
 * raises an IllegalArgumentException inside the try, which the catch rethrows as a
 * CalculatorException carrying its message.
 */
package com.lorlarex.expression.calculators.json;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class CalculatorJsonArrayLength extends CalculatorBase{
    public CalculatorJsonArrayLength(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException {
        super.CheckForNotHavingRanges(objParams);
        
        if (objParams.length!=1) {
           throw new IllegalArgumentException("Wrong parameter count, which should be 1.");
        }
        
        if(null==objParams[0] || objParams[0].toString().isEmpty()) 
        return 0L;
        
        Object objJson = null; if(null!=objParams[0]) objJson=objParams[0]; 
        if(null==objJson) return 0;
        
        try{
            
            JsonArray jsonArray=null; 
            if(!(objJson instanceof JsonArray)){
               JsonParser jsonParser = new JsonParser();
               JsonElement jsonParsed = jsonParser.parse(objJson.toString());
               if(null!=jsonParsed && jsonParsed instanceof JsonArray) jsonArray = (JsonArray)jsonParsed ;
            }else{
               jsonArray = (JsonArray)objJson ;
            }
            // A JSON object or primitive is rejected here, unlike the element getters, which
            // return a fallback for it.
            if(null==jsonArray) 
            throw new IllegalArgumentException("The parameter '"+objJson.toString()+"' is not a valid JsonArray object.");
            
            // Only the outer level counts: [1,[2,3]] gives 2.
            long lResult = jsonArray.size();

            return lResult;
        }catch(Exception e){
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }
}
