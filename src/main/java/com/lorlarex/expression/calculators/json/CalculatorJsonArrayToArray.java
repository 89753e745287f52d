/*
 * Turns JSON text into a Java Object array of strings. An array root yields one entry per element,
 * any other root yields a single entry holding its JSON text, and a null or empty input yields an
 * empty array. JSON nulls become the fallback from the optional second argument, "NaN" by default.
 */
package com.lorlarex.expression.calculators.json;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public final class CalculatorJsonArrayToArray extends CalculatorBase{
    public CalculatorJsonArrayToArray(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException {
        super.CheckForNotHavingRanges(objParams);
        
        if (objParams.length<1 || objParams.length>2) {
           throw new IllegalArgumentException("Wrong parameter count, which should be 1 or 2.");
        }
        String resultIfNan = "NaN"; if(objParams.length>1 && null != objParams[1])  resultIfNan=objParams[1].toString();
        
        ArrayList<String> result = new ArrayList<String>();
        if(null==objParams[0] || objParams[0].toString().isEmpty()) 
        return new Object[0];
        Object objJson = objParams[0];
        
        try{
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonParsed = jsonParser.parse(objJson.toString());
            if(null==jsonParsed) return new Object[0];
            
            if(jsonParsed instanceof JsonArray){
                JsonArray jsonArray = (JsonArray)jsonParsed;
                int size = jsonArray.size();
                for(int i=0; i<size; i++){
                    JsonElement jsonElement = jsonArray.get(i);
                    String value=(null==jsonElement || jsonElement.isJsonNull()) ? resultIfNan : jsonElement.toString();
                    // A value wrapped in double quotes is unquoted. A string primitive goes
                    // through getAsString, which also removes escapes; anything else, including a
                    // fallback written in quotes, has its first and last character stripped.
                    // Example: ["a\"b", 1, {"k":1}] gives a"b, 1 and {"k":1}.
                    if( null != value && value.length()>0 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"' ){
                        value=jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : value.substring(1, value.length()-1);
                    }
                    result.add(value);
                }
            }else{
                // A non-array root is kept as raw JSON text, so the string root "abc" comes back
                // with its quotes.
                result.add( (null==jsonParsed || jsonParsed.isJsonNull()) ? resultIfNan : jsonParsed.toString());
            }
            return result.toArray();
        }catch(Exception e){
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }
}
