/*
 * Returns, as a string, the element at a given index of a JSON array. The array comes either as a
 * Gson JsonArray or as text parsed with Gson. An empty input, a non-integer index, a non-array
 * value, an out-of-range index or a JSON null all give the fallback from the optional third
 * argument, "NaN" by default.
 */
package com.lorlarex.expression.calculators.json;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.lorlarex.expression.calculators.Conversion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class CalculatorJsonArrayGet extends CalculatorBase{
    public CalculatorJsonArrayGet(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException {
        super.CheckForNotHavingRanges(objParams);
        
        if (objParams.length<2 || objParams.length>3) {
           throw new IllegalArgumentException("Wrong parameter count, which should be 2 or 3.");
        }
        String resultIfNan = "NaN"; if(objParams.length>2 && null != objParams[2])  resultIfNan=objParams[2].toString();
        
        if(null==objParams[0] || objParams[0].toString().isEmpty()) return resultIfNan;
        Object objJson = objParams[0];
        
        if(null==objParams[1] || !Conversion.isLong(objParams[1], decimalSymbol, digitGroupingSymbol)) return resultIfNan;
           Long index = Conversion.objectToLong(objParams[1], decimalSymbol, digitGroupingSymbol);
        
        try{
            
            JsonArray jsonArray=null; 
            // A value that is already a JsonArray is used without parsing; anything else is parsed
            // from its toString.
            if(!(objJson instanceof JsonArray)){
               JsonParser jsonParser = new JsonParser();
               JsonElement jsonParsed = jsonParser.parse(objJson.toString());
               if(null!=jsonParsed && jsonParsed instanceof JsonArray) jsonArray = (JsonArray)jsonParsed ;
            }else{
               jsonArray = (JsonArray)objJson ;
            }
            if(null==jsonArray) return resultIfNan;

            if(0>index || jsonArray.size()<=index) return resultIfNan;

            JsonElement jsonElement = jsonArray.get (Long.valueOf(index).intValue() );
            if(null==jsonElement || jsonElement.isJsonNull()) return resultIfNan;
            // Example: ["x","y"] with index 1 gives "y", and index 2 gives the fallback. For a
            // nested object or array, getAsString can throw, which the catch turns into a
            // CalculatorException.
            String strResult=jsonElement.getAsString(); 
            return strResult;
        }catch(Exception e){
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }
}
