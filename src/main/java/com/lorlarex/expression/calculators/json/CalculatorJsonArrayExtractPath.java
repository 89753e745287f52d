/*
 * Pulls the value at a dotted or bracketed path out of JSON text and renders the results as a
 * JSON-like array string. Calculate parses the first argument with Gson. getJsonArray applies the
 * path to every element when the root is an array, or once to the root otherwise, and
 * getJsonElement walks the path segments one by one. Missing values are written as the quoted
 * fallback from the optional third argument, "NaN" by default. Any failure during the parse and
 * walk is rethrown as a CalculatorException.
 */
package com.lorlarex.expression.calculators.json;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.CalculatorException;
import com.lorlarex.expression.calculators.Conversion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CalculatorJsonArrayExtractPath extends CalculatorBase{
    public CalculatorJsonArrayExtractPath(char decimalSymbol, String digitGroupingSymbol) {
        super(decimalSymbol, digitGroupingSymbol);
    }
    @Override
    public Object Calculate(Object[] objParams) throws CalculatorException {
        super.CheckForNotHavingRanges(objParams);
        
        if (objParams.length<2 || objParams.length>3) {
           throw new IllegalArgumentException("Wrong parameter count, which should be 2 or 3.");
        }
        String resultIfNan = "NaN"; if(objParams.length>2 && null != objParams[2])  resultIfNan=objParams[2].toString();
        
        // An empty JSON text or an empty path gives the empty array text "[]" rather than the
        // fallback.
        if(null==objParams[0] || objParams[0].toString().isEmpty()) return "[]";
        Object objJson = objParams[0];
        
        if(null==objParams[1] || objParams[1].toString().isEmpty()) return "[]";
          String path=objParams[1].toString();
        
        try{
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonParsed = jsonParser.parse(objJson.toString());
            if(null==jsonParsed) return "[]";
            
            JsonArray jsonArray = getJsonArray(jsonParsed, path, decimalSymbol, digitGroupingSymbol);
            if(null==jsonArray) return "[]";

            // The output is joined by hand, so a missing entry appears as a quoted string: JSON
            // [{"a":1},{"b":2}] with path "a" gives [ 1, "NaN" ].
            String result="[ ";
            boolean isFirst=true;
            for (JsonElement elem : jsonArray) {
                if(!isFirst) result+=", "; else isFirst=false;
                result+=(null==elem || elem.isJsonNull()) ? "\""+resultIfNan+"\"" : elem.toString();
            }
            result+=" ]";
            
            return result;
        }catch(Exception e){
            throw new CalculatorException(e.getMessage(), this, objParams);
        }
    }
    /**
     * Gson's JsonArray.add stores a null result as JsonNull, so every root element keeps a slot in
     * the output. When the root is not an array and the path ends on an array, that array itself
     * is returned instead of being nested.
     */
    public static JsonArray getJsonArray(JsonElement json, String path, char decimalSymbol, String digitGroupingSymbol) throws Exception {
        JsonArray result = new JsonArray();
        if(json instanceof JsonArray){
           for (JsonElement elem : (JsonArray)json) {
             JsonElement elemOnPath = getJsonElement(elem, path, decimalSymbol, digitGroupingSymbol);
             result.add(elemOnPath);
           }
        }else{
             JsonElement elemOnPath = getJsonElement(json, path, decimalSymbol, digitGroupingSymbol);
             if(elemOnPath instanceof JsonArray){
                 result=(JsonArray)elemOnPath;
             }else{
                 result.add(elemOnPath);
             }
        }
        return result;
    }
    public static JsonElement getJsonElement(JsonElement json, String path, char decimalSymbol, String digitGroupingSymbol) throws Exception {
        // Splitting on '.', '[' and ']' turns "items[2].name" into "items", "2", "" and "name";
        // the empty pieces are skipped below.
        String[] parts = path.split("\\.|\\[|\\]"); 
        JsonElement result = json;
        for(String key : parts){
            key=key.trim();
            if(!key.isEmpty()){
                 if(result==null){
                   result=null;
                   break;
                 }
                 // Objects are indexed by member name. Arrays need a segment that
                 // Conversion.isLong accepts, or an exception is thrown, and an index outside the
                 // array yields null. Stepping into a primitive or a JSON null also yields null.
                 if(result.isJsonObject()){
                    result = ((JsonObject) result).get(key);
                 }else if(result.isJsonArray()){
                     if(!Conversion.isLong(key, decimalSymbol, digitGroupingSymbol)) throw new Exception("Json array index is supposed to be specified, but '"+key+"' value is specified instead.");
                     int ix=Long.valueOf(Conversion.objectToLong(key, decimalSymbol, digitGroupingSymbol)).intValue();
                     if(ix<0 || ix>=((JsonArray) result).size()) return null;
                     result = ((JsonArray) result).get(ix);
                 }else{
                     return null;
                 }
            }
        }
        return result;
    }
}
