/*
 * Returns the last element of a JSON array as a string, taking either a Gson JsonArray or text
 * that Gson parses. An empty array, a non-array value or a trailing JSON null yields the fallback
 * from the optional second argument, "NaN" by default. Errors thrown while parsing or converting
 * are rethrown as a CalculatorException.
 */
package com.lorlarex.expression.calculators.json;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class CalculatorJsonArrayGetLast extends CalculatorBase{
    public CalculatorJsonArrayGetLast(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException {
        super.CheckForNotHavingRanges(objParams);
        
        if (objParams.length<1 || objParams.length>2) {
           throw new IllegalArgumentException("Wrong parameter count, which should be 1 or 2.");
        }
        // A null or empty input returns null rather than the fallback.
        if(null==objParams[0] || objParams[0].toString().isEmpty()) 
        return null;

        String resultIfNan = "NaN"; if(objParams.length>=2 && null != objParams[1])  resultIfNan=objParams[1].toString();
        
        Object objJson = null; if(null!=objParams[0]) objJson=objParams[0]; 
        if(null==objJson) return resultIfNan;
        
        try{
            
            JsonArray jsonArray=null; 
            if(!(objJson instanceof JsonArray)){
               JsonParser jsonParser = new JsonParser();
               JsonElement jsonParsed = jsonParser.parse(objJson.toString());
               if(null!=jsonParsed && jsonParsed instanceof JsonArray) jsonArray = (JsonArray)jsonParsed ;
            }else{
               jsonArray = (JsonArray)objJson ;
            }
            if(null==jsonArray) return resultIfNan;
            
            if(jsonArray.size()<1) return resultIfNan;

            // The last index is size minus one, so [1,2,3] gives "3"; the size check above keeps
            // it from reaching -1 on an empty array. A nested object or array in that position can
            // make getAsString throw.
            JsonElement jsonElement = jsonArray.get (jsonArray.size() - 1);
            if(null==jsonElement || jsonElement.isJsonNull()) return resultIfNan;
            String strResult=jsonElement.getAsString(); 
            return strResult;
        }catch(Exception e){
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }
}
