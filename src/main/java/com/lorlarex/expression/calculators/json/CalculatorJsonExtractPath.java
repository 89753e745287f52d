/*
 * Reads one value out of JSON text by a path such as "a.b[1]" and returns it as a string.
 * Calculate parses the first argument with Gson and hands the tree to getJsonElement, which walks
 * the path segment by segment. An empty input or path, a missing value or a JSON null all give the
 * fallback from the optional third argument, "NaN" by default. Failures in the walk or the
 * conversion are rethrown as a CalculatorException.
 */
package com.lorlarex.expression.calculators.json;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.lorlarex.expression.calculators.Conversion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CalculatorJsonExtractPath extends CalculatorBase{
    public CalculatorJsonExtractPath(char decimalSymbol, String digitGroupingSymbol) {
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
        
        if(null==objParams[1] || objParams[1].toString().isEmpty()) return resultIfNan;
          String path=objParams[1].toString();
        
        try{
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonParsed = jsonParser.parse(objJson.toString());
            if(null==jsonParsed) return resultIfNan;
            
            JsonElement jsonElement = getJsonElement(jsonParsed, path);
            if(null==jsonElement || jsonElement.isJsonNull()) return resultIfNan;
            // Example: {"a":{"b":[10,20]}} with path "a.b[1]" gives "20". A path that ends on an
            // object or array can make getAsString throw.
            String strResult=jsonElement.getAsString();
            return strResult;
        }catch(Exception e){
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }
    public JsonElement getJsonElement(JsonElement json, String path) throws Exception {
        // The path is split on '.', '[' and ']', and the empty pieces left between a ']' and a
        // following '.' are skipped.
        String[] parts = path.split("\\.|\\[|\\]"); 
        JsonElement result = json;
        for(String key : parts){
            key=key.trim();
            if(!key.isEmpty()){
                 if(result==null){
                   result=null;
                   break;
                 }
                 if(result.isJsonObject()){
                    result = ((JsonObject) result).get(key);
                 }else if(result.isJsonArray()){
                     if(!Conversion.isLong(key, decimalSymbol, digitGroupingSymbol)) throw new Exception("Json array index is supposed to be specified, but '"+key+"' value is specified instead.");
                     int ix=Long.valueOf(Conversion.objectToLong(key, decimalSymbol, digitGroupingSymbol)).intValue();
                     if(ix<0 || ix>=((JsonArray) result).size()){
                         return null; 
                     }
                     result = ((JsonArray) result).get(ix);
                 }else{
                     return null;
                 }
            }
        }
        return result;
    }
}
