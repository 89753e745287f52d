/*
 * Static helpers for a servlet layer that makes HTTP calls and reads JSON. sendRequest opens an
 * HttpURLConnection, can post a UTF-8 JSON body, and returns the response body as one string,
 * turning status codes into exceptions. The extract methods parse such strings with Gson and pull
 * out a named member, an array of elements or a key/value map.
 * getJiraIssueFieldDescriptorFromJsonObject builds a field descriptor, which
 * extractValuesFromJsonString passes to getFieldValueAsSimpleType to turn each element of an
 * issues array into a Long, Double, String or DateTime. The setOk and setError methods write
 * plain-text responses after setCommonResponseParams sets encoding and headers, and checkForParam
 * uses decodeText to copy parsed HTML parameter elements into a map.
 */
package com.lorlarex.expression;

import com.lorlarex.expression.calculators.json.CalculatorJsonArrayExtractPath;
import com.lorlarex.expression.exceptions.NoDataException;
import com.lorlarex.expression.exceptions.NotAuthorizedException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.jsoup.nodes.Element;

/**
 * There are no fields: every method is static and works only on its arguments and on static flags
 * read from Features.
 */
public class ServletTools {

    /**
     * Performs one HTTP call and returns the body. The Authorization bearer header and the JSON
     * Accept header are added only when Features.CLOUD_RUN_UNDER_USER_ACCOUNT is set and authToken
     * is non-empty, and a body is written only when data is non-empty. A 401 status throws
     * NotAuthorizedException, and any status other than 200 throws IOException carrying the error
     * body, so 201 or 204 also throw.
     */
    public static String sendRequest(String method, String url, String data, String authToken) throws IOException, NotAuthorizedException {
        DataOutputStream wr = null;
        // Overwritten by getResponseCode before it is read.
        int responseCode = 200;
        BufferedReader in = null;
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod(method);
            if (Features.CLOUD_RUN_UNDER_USER_ACCOUNT && null != authToken && !authToken.isEmpty()) {
                con.setRequestProperty("Authorization", "Bearer " + authToken);
                con.setRequestProperty("Accept", "application/json");
            }
            //add request header & data
            if (null != data && data.length() > 0)
            {
                con.setDoOutput(true);

                // The length is counted in UTF-8 bytes, not chars, because Content-Length must
                // match what is written: for "é", data.length() is 1 but bytes.length is 2.
                byte[] bytes = data.getBytes("UTF-8");

                con.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("charset", "utf-8");
                if (Features.CLOUD_RUN_UNDER_USER_ACCOUNT)
                    con.setRequestProperty("Accept-Charset", "utf-8");
                con.setUseCaches(false);
                wr = new DataOutputStream(con.getOutputStream());
                wr.write(bytes);
            }

            // getResponseCode completes the request if it has not been sent yet and blocks until
            // the status line arrives, so the stream choice below knows the status.
            responseCode = con.getResponseCode();

            // This runs before any body is read, so when the flag is set a 400 response body is
            // discarded and the caller gets NoDataException instead of the generic error below.
            if (Features.PROCESS_400_CODE_AS_NO_DATA_EXCEPTION) {
                if (400==responseCode)
                //response was not found
                    throw new NoDataException("No data returned with 400 error code");
            }

            // HttpURLConnection gives 4xx/5xx bodies only through getErrorStream, and
            // getInputStream throws for them. getErrorStream can return null when there is no
            // body, so an empty stream is used and the read loop still runs.
            InputStream stream = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
            if (null == stream)
                stream = new ByteArrayInputStream(new byte[0]);
            // Without the flag, the platform default charset decodes the body, and that charset
            // may not be UTF-8.
            if (Features.SPECIFY_UTF8_FOR_READER)
                in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            else
                in = new BufferedReader(new InputStreamReader(stream));

            StringBuffer response = new StringBuffer();

            String inputLine;
            // readLine strips line terminators, so a multi-line body comes back as one line with
            // its newlines removed.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            // The status checks come after the body is read so that the server's error text can go
            // into the exception message.
            if (401 == responseCode)
                throw new NotAuthorizedException("Current user is not authorized to access the specified resource. " + response.toString());
            if (200 != responseCode)
                throw new IOException("Error response code " + responseCode + " received with the following error text: " + response.toString());
            return response.toString();
        } catch (NotAuthorizedException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // The reader stays null if an exception came before it was built, and the null check
            // covers that.
            if (null != in) {
                in.close();
                in = null;
            }
        }
    }

    /**
     * Writes each entry as key=value followed by a comma, including the last one, in the map's
     * iteration order. For example, {a=1, b=2} gives "a=1,b=2," and an empty map gives "". Keys
     * and values are written as they are, without escaping.
     */
    static public String mapToStr(Map<String, String> strMap) {
        String result = "";
        for (Map.Entry<String, String> entry : strMap.entrySet()) {
            result += entry.getKey() + "=" + entry.getValue() + ",";
        }
        return result;
    }

    /**
     * Builds a query string: each key, then "=", then its URL-encoded values joined by commas,
     * with pairs joined by "&". Keys are not encoded. For example, q=["a b","c"] and n=["1"] give
     * "q=a+b,c&n=1". An empty map gives "", so createUriWithoutJwt appends no "?".
     */
    protected static String makeParamString(Map<String, String[]> params) {
        if (params.size() < 1) return "";

        // The list copies keySet without sorting, so pairs appear in the map's iteration order.
        List<String> sortedKeys = new ArrayList<String>(params.keySet());

        String result = "";
        int count = sortedKeys.size();
        for (int i = 0; i < count; i++) {
            String key = sortedKeys.get(i);
            result += key + "=";
            String[] values = params.get(key);
            // A key with a zero-length array yields "key=" with nothing after it.
            int valCount = values.length;
            for (int j = 0; j < valCount; j++) {
                // Commas go only between values, so the last value has none after it.
                result += URLEncode(values[j]);
                if (j < valCount - 1) {
                    result += ",";
                }
            }
            if (i < count - 1) {
                result += "&";
            }
        }
        return result;
    }

    /**
     * Encode a string for use in a URL<br>.
     *
     * @param str the string to encode
     * @return the encoded string
     */
    public static String URLEncode(String str) {
        // URLEncoder uses form encoding: a space becomes "+" and reserved characters become %XX,
        // so "a&b c" gives "a%26b+c". Every JVM must support UTF-8, so the catch that returns str
        // unchanged does not fire for this charset.
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Get a value from the HashMap based on key
     *
     * @param strMap map of the string-value pairs
     * @param key    string key of the value, stored in the map
     * @return value, stored by key, or empty string if no value found
     */
    public static String getStringValue(Map strMap, String key) {
        // toString is used, so a non-string value such as the Integer 5 comes back as "5". A
        // missing key and a key mapped to null both give "".
        Object mapVal = strMap.get(key);
        if (null == mapVal)
            return "";
        else
            return mapVal.toString();
    }

    /**
     * Parses the whole string with Gson and hands the root to extractValueFromJsonElement;
     * malformed text surfaces as Gson's JsonSyntaxException, a JsonParseException.
     */
    public static String extractValueFromJsonString(String jsonString, String varName) throws ParseException, JsonParseException {
        JsonParser jsonParser = new JsonParser();
        JsonElement objElem = jsonParser.parse(jsonString);
        return extractValueFromJsonElement(objElem, varName);
    }

    /**
     * Returns "" when Features.REPLACE_MINIDEV_WITH_GSON is off, when the root is neither an
     * object nor an array, or when varName is not found. For an object root, only the top-level
     * member is read; varName is not treated as a path.
     */
    public static String extractValueFromJsonElement(JsonElement objRoot, String varName) throws ParseException, JsonParseException {
        if (Features.REPLACE_MINIDEV_WITH_GSON) {
            //calculate and return a response
            if (objRoot.isJsonObject()) {
                JsonObject rootObj = objRoot.getAsJsonObject();
                JsonElement objResult = rootObj.get(varName);
                if (null == objResult)
                    return "";
                String result = "";
                // With CLOUD_FIX_GETASSTRING set, the member's JSON text is used with one pair of
                // surrounding quotes removed. So {"a":"x"} gives x, {"a":5} gives 5, {"a":null}
                // gives null as text, {"a":{"b":1}} gives {"b":1}, and escape sequences inside a
                // string stay as written. Without the flag, Gson's getAsString is used, which
                // handles primitives and one-element arrays.
                if (Features.CLOUD_FIX_GETASSTRING) {
                    result = objResult.toString();
                    // Requiring length above 1 keeps a single quote character from counting as
                    // both the first and the last quote.
                    if (result.length() > 1 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"')
                        result = result.substring(1, result.length() - 1);
                }
                else
                    result = objResult.getAsString();
                return result;
            } else if (objRoot.isJsonArray()) {
                // Elements are scanned in order, and the first object holding varName with an
                // object or primitive value decides the result: an object comes back as JSON text,
                // a primitive as its string. If that member is an array or JSON null, the scan
                // moves on to later elements.
                JsonArray rootArray = objRoot.getAsJsonArray();
                int count = rootArray.size();
                for (int i = 0; i < count; i++) {
                    JsonElement objItem = rootArray.get(i);
                    // Non-object elements, such as numbers or nested arrays, are skipped.
                    if (null == objItem || !objItem.isJsonObject())
                        continue;

                    if (objItem.isJsonObject()) {
                        JsonObject rootObj = objItem.getAsJsonObject();
                        if (rootObj.has(varName)) {
                            JsonElement objResult = rootObj.get(varName);
                            if (null != objResult && objResult.isJsonObject()) {
                                return objResult.getAsJsonObject().toString();
                            } else if (null != objResult && objResult.isJsonPrimitive()) {
                                return objResult.getAsString();
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Uses the same lookup as extractValueFromJsonElement but returns the Gson element itself, or
     * null when nothing is found. For an object root, a missing member gives null and an explicit
     * JSON null gives JsonNull. For an array root, the first object that has the key wins,
     * whatever its value type.
     */
    public static JsonElement extractValueFromJsonStringAsJsonElement(String jsonString, String varName) throws ParseException, JsonParseException {
        JsonParser jsonParser = new JsonParser();
        JsonElement objRoot = jsonParser.parse(jsonString);
        //calculate and return a response
        if (objRoot.isJsonObject()) {
            JsonObject rootObj = objRoot.getAsJsonObject();
            return rootObj.get(varName);
        } else if (objRoot.isJsonArray()) {
            JsonArray rootArray = objRoot.getAsJsonArray();
            int count = rootArray.size();
            for (int i = 0; i < count; i++) {
                JsonElement objItem = rootArray.get(i);
                if (null == objItem || !objItem.isJsonObject())
                    continue;

                if (objItem.isJsonObject()) {
                    JsonObject rootObj = objItem.getAsJsonObject();
                    if (rootObj.has(varName)) {
                        return rootObj.get(varName);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses no root path, so the whole document is turned into elements.
     */
    public static Object[] extractJsonObjectArrayFromJsonString(String jsonString) throws ParseException, JsonParseException {
        return extractJsonObjectArrayFromJsonString(jsonString, "");
    }

    /**
     * Turns a JSON document into an array of Gson elements. An object root becomes a one-element
     * array, an array root gives one entry per element, and any other root, such as a bare number,
     * gives null. A null or empty string gives an empty array without parsing.
     */
    public static Object[] extractJsonObjectArrayFromJsonString(String jsonString, String rootPath) throws ParseException, JsonParseException {
        if (null == jsonString || 0 == jsonString.length()) {
            return new Object[0];
        }
        JsonParser jsonParser = new JsonParser();
        JsonElement objRoot = jsonParser.parse(jsonString);
        // A non-empty rootPath is resolved by CalculatorJsonArrayExtractPath.getJsonArray with '.'
        // as the separator. Any failure there is rethrown as JsonParseException, so callers see a
        // single exception type.
        if (null != rootPath && rootPath.length() > 0) {
            try {
                objRoot = CalculatorJsonArrayExtractPath.getJsonArray(objRoot, rootPath, '.', "");
            } catch (Exception ex) {
                throw new JsonParseException(ex.getMessage(), ex);
            }
        }
        //calculate and return a response
        if (objRoot.isJsonObject()) {
            Object[] objResult = new Object[1];
            objResult[0] = objRoot;
            return objResult;
        } else if (objRoot.isJsonArray()) {
            JsonArray rootArray = objRoot.getAsJsonArray();
            int count = rootArray.size();
            Object[] objResult = new Object[count];
            for (int i = 0; i < count; i++) {
                JsonElement objItem = rootArray.get(i);
                // Entries keep their element type, so [1,{}] yields a JsonPrimitive and then a
                // JsonObject. Gson holds a JSON null as JsonNull, so the empty-object replacement
                // applies only when get returns a Java null.
                if (null == objItem) {
                    objResult[i] = new JsonObject();
                } else {
                    objResult[i] = objItem;
                }
            }
            return objResult;
        }

        return null;
    }

    /**
     * Tests membership ignoring case. A null, empty or whitespace-only field is never a member,
     * even when fields holds "". The field is compared untrimmed, so " id" does not match "id".
     */
    protected static boolean isOneOf(String field, String[] fields) {
        if (null == field || field.trim().isEmpty())
            return false;

        boolean contains = false;

        for (String fieldName : fields) {
            if (0 == field.compareToIgnoreCase(fieldName)) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    //------------------------- jql query section ----------------------------

    public static Long getLongFromJsonElement(JsonElement jsonElement) {
        // Returns null for a null element, and for arrays and JsonNull, which match neither check.
        // A primitive is converted by Gson: 42 and "42" both give 42, 42.7 gives 42, and a
        // non-numeric string throws NumberFormatException.
        if (null == jsonElement)
            return null;

        Long lResult = null;

        if (jsonElement.isJsonObject()) {
            lResult = jsonElement.getAsJsonObject().getAsLong();
        }
        if (jsonElement.isJsonPrimitive()) {
            lResult = jsonElement.getAsJsonPrimitive().getAsLong();
        }

        return lResult;
    }

    /**
     * Follows the same rules as getLongFromJsonElement but produces a Double, so 1.5 and "1.5"
     * both give 1.5.
     */
    public static Double getDoubleFromJsonElement(JsonElement jsonElement) {
        if (null == jsonElement)
            return null;

        Double dResult = null;

        if (jsonElement.isJsonObject()) {
            dResult = jsonElement.getAsJsonObject().getAsDouble();
        }
        if (jsonElement.isJsonPrimitive()) {
            dResult = jsonElement.getAsJsonPrimitive().getAsDouble();
        }

        return dResult;
    }


    /**
     * An object comes back as its JSON text and a primitive as its plain value: a string without
     * quotes, 3 as "3", true as "true". Arrays and JsonNull give null.
     */
    public static String getStringFromJsonElement(JsonElement jsonElement) {
        if (null == jsonElement)
            return null;

        String strResult = null;

        if (jsonElement.isJsonObject()) {
            strResult = jsonElement.getAsJsonObject().toString();
        }
        if (jsonElement.isJsonPrimitive()) {
            strResult = jsonElement.getAsJsonPrimitive().getAsString();
        }

        return strResult;
    }

    /**
     * Retrieve the field value from JSon object
     * @param jsonItem issue JSON object
     * @param fieldDescriptor descriptor of the field to read
     * @return field value as a simple type, or null if not found
     */
    public static Object getFieldValueAsSimpleType(JsonObject jsonItem, JiraIssueFieldDescriptor fieldDescriptor) {
        // Both arguments are required; null for either returns null rather than throwing.
        if (null == jsonItem || null == fieldDescriptor)
            return null;

        //process fake issuekey field
        JsonElement objItem = null;

        // issuekey is read from the issue's top-level key member; every other id is looked up
        // inside the fields object.
        if (fieldDescriptor.id.equalsIgnoreCase("issuekey")) {
            objItem = jsonItem.get("key");
            return getStringFromJsonElement(objItem);
        }

        objItem = jsonItem.get("fields");
        if (null == objItem || !objItem.isJsonObject())
            return null;

        // From here on, jsonItem means the fields object. Below, it narrows to the field's own
        // object when the value is an object.
        jsonItem = objItem.getAsJsonObject();

        //process other field types
        objItem = jsonItem.get(fieldDescriptor.id);
        // A missing member and an explicit JSON null both give null, which
        // extractValuesFromJsonString replaces with its valueIfNull.
        if (null == objItem || objItem.isJsonNull())
            return null;

        // jsonItem switches to the value only when the value is an object. For primitives and
        // arrays it stays as the fields object, so the name, key, value, total and percent lookups
        // below then read from fields.
        if (objItem.isJsonObject())
            jsonItem = objItem.getAsJsonObject();

        // The branches are tried in order and the first match decides. A number whose schema
        // custom string contains "float" becomes a Double, and any other number becomes a Long:
        // 3.9 gives Double 3.9 in the first case and Long 3 in the second.
        if (objItem.isJsonPrimitive() && fieldDescriptor.type.equalsIgnoreCase("number")) {
            if (fieldDescriptor.custom.toLowerCase().contains("float"))
                return getDoubleFromJsonElement(objItem);
            else
                return getLongFromJsonElement(objItem);
        }
        else if (objItem.isJsonPrimitive() && fieldDescriptor.type.equalsIgnoreCase("string")) {
            return getStringFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("issuetype") || fieldDescriptor.type.equalsIgnoreCase("project")
                || fieldDescriptor.type.equalsIgnoreCase("resolution") || fieldDescriptor.type.equalsIgnoreCase("priority") ||
                fieldDescriptor.type.equalsIgnoreCase("status")) {

            // These object types are reduced to their name member, so {"name":"Open"} gives
            // "Open".
            objItem = jsonItem.get("name");
            return getStringFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("user")) {
            // Users are reduced to their key member.
            objItem = jsonItem.get("key");
            return getStringFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("any")) {
            // The any type passes straight through: objects as JSON text, primitives as plain
            // strings.
            return getStringFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("issuelinks")) {
            // A single link uses outwardIssue's key first and falls back to inwardIssue's. When
            // neither side is an object, execution reaches the final return null.
            JsonElement element2 = objItem.getAsJsonObject().get("outwardIssue");
            if (null != element2 && element2.isJsonObject()) {
                element2 = element2.getAsJsonObject().getAsJsonObject().get("key");
                return getStringFromJsonElement(element2);
            }

            element2 = objItem.getAsJsonObject().get("inwardIssue");
            if (null != element2 && element2.isJsonObject()) {
                element2 = element2.getAsJsonObject().getAsJsonObject().get("key");
                return getStringFromJsonElement(element2);
            }
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("progress")) {
            // Returns 0 when total is 0, even if percent is missing; otherwise it returns percent
            // as a Long.
            objItem = jsonItem.get("total");
            Long total = getLongFromJsonElement(objItem);
            if (0L == total.longValue())
                return 0L;
            objItem = jsonItem.get("percent");
            return getLongFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("datetime")) {
            String strDateTime = getStringFromJsonElement(objItem);
            // The pattern expects milliseconds and a numeric zone offset such as +0100. Each call
            // builds a new formatter, so no formatter instance is shared between threads. POI's
            // DateUtil.getExcelDate turns the parsed instant into a spreadsheet serial day number
            // in the JVM's default time zone, and DateTime wraps that number. Text that does not
            // match gives null.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                Date dateTime = df.parse(strDateTime);
                double excelDate = DateUtil.getExcelDate(dateTime);
                return new DateTime(excelDate);
            } catch (java.text.ParseException pe) {
                return null;
            }
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("date")) {
            // A date-only value parses as midnight in the JVM's default time zone, so its serial
            // number has no fractional part.
            String strDateTime = getStringFromJsonElement(objItem);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dateTime = df.parse(strDateTime);
                double excelDate = DateUtil.getExcelDate(dateTime);
                return new DateTime(excelDate);
            } catch (java.text.ParseException pe) {
                return null;
            }
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("watches")) {
            // Watches are reduced to their watchCount, as a Long.
            objItem = objItem.getAsJsonObject().get("watchCount");
            return getLongFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("votes")) {
            // Votes are reduced to the nested votes count, as a Long.
            objItem = objItem.getAsJsonObject().get("votes");
            return getLongFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("option")) {
            // A single option is reduced to its value member.
            objItem = jsonItem.get("value");
            return getStringFromJsonElement(objItem);
        }
        else if (fieldDescriptor.type.equalsIgnoreCase("array") || objItem.isJsonArray()) {
            JsonArray jsonArray = objItem.getAsJsonArray();
            String strResult = "";
            int count = jsonArray.size();
                // An empty array gives null rather than "", so valueIfNull applies upstream.
                if (count < 1)
                    return null;

                for (int i = 0; i < count; i++) {
                    JsonElement element = jsonArray.get(i);
                    // A separator is added according to the element's index in the whole array,
                    // not the number of pieces already written.
                    if (null == element || element.isJsonNull())
                        continue;

                    // Versions and components contribute their name, so
                    // [{"name":"1.0"},{"name":"2.0"}] gives "1.0, 2.0".
                    if (fieldDescriptor.items.equalsIgnoreCase("version") || fieldDescriptor.items.equalsIgnoreCase("component")) {
                        JsonElement element2 = element.getAsJsonObject().get("name");

                        strResult = strResult + getStringFromJsonElement(element2) + (i < count - 1 ? ", " : "");
                    } else if (fieldDescriptor.items.equalsIgnoreCase("string")) {
                        strResult = strResult + getStringFromJsonElement(element) + (i < count - 1 ? ", " : "");
                    } else if (fieldDescriptor.items.equalsIgnoreCase("issuelinks") && fieldDescriptor.system.equalsIgnoreCase("subtasks")) {
                        JsonElement element2 = element.getAsJsonObject().get("key");

                        strResult = strResult + getStringFromJsonElement(element2) + (i < count - 1 ? ", " : "");
                    } else if (fieldDescriptor.items.equalsIgnoreCase("issuelinks") && fieldDescriptor.system.equalsIgnoreCase("issuelinks")) {
                        // Each link is written as "(label) KEY". The label comes from type.outward
                        // when outwardIssue is an object, and otherwise from type.inward together
                        // with inwardIssue's key. For example,
                        // {"type":{"outward":"blocks"},"outwardIssue":{"key":"K1"}} gives
                        // "(blocks) K1".
                        JsonElement element2 = element.getAsJsonObject().get("outwardIssue");
                        if (null != element2 && element2.isJsonObject()) {
                            JsonElement element3 = element.getAsJsonObject().get("type");
                            if (null != element3 && element3.isJsonObject()) {
                                element3 = element3.getAsJsonObject().getAsJsonObject().get("outward");
                                strResult = strResult + "(" + getStringFromJsonElement(element3) + ") ";
                            }
                            element2 = element2.getAsJsonObject().getAsJsonObject().get("key");
                            strResult = strResult + getStringFromJsonElement(element2) + (i < count - 1 ? ", " : "");
                            // continue skips the inward handling below, so each link is written
                            // only once.
                            continue;
                        }

                        JsonElement element3 = element.getAsJsonObject().get("type");
                        if (null != element3 && element3.isJsonObject()) {
                            element3 = element3.getAsJsonObject().getAsJsonObject().get("inward");
                            strResult = strResult + "(" + getStringFromJsonElement(element3) + ") ";
                        }
                        element2 = element.getAsJsonObject().get("inwardIssue");
                        if (null != element2 && element2.isJsonObject()) {
                            element2 = element2.getAsJsonObject().getAsJsonObject().get("key");
                            strResult = strResult + getStringFromJsonElement(element2) + (i < count - 1 ? ", " : "");
                        }
                    }
                    else if (fieldDescriptor.items.equalsIgnoreCase("attachment")) {
                        // Attachments are written as their full JSON text rather than reduced to
                        // one member.
                        strResult = strResult + element.toString() + (i < count - 1 ? ", " : "");
                    }
                    else if (fieldDescriptor.items.equalsIgnoreCase("option")) {
                        // Option entries contribute their value member.
                        JsonObject jsonObject2 = element.getAsJsonObject();
                        JsonElement element2 = jsonObject2.get("value");
                        strResult = strResult + getStringFromJsonElement(element2) + (i < count - 1 ? ", " : "");
                    }
                }
                return strResult;
        }

        // Types that no branch above matched, and link objects with neither side present, end here
        // as null.
        return null;
    }

    /**
     * Reads name, id and custom from the top level, and type, custom, items and system from the
     * nested schema object; any missing member stays "". The top-level custom member becomes true
     * only when its text is "true" in any case. name, id and type must be non-empty, otherwise a
     * plain Exception is thrown. An id of issuekey is given type string, so it passes the type
     * check even without a schema.
     */
    public static JiraIssueFieldDescriptor getJiraIssueFieldDescriptorFromJsonObject(JsonObject jsonDescriptor) throws Exception {
        String name = "";
        String id = "";
        boolean isCustom = false;
        String type = "";
        String custom = "";
        String items = "";
        String system = "";

        //name & id properties
        JsonElement jsonElem = jsonDescriptor.get("name");
        if (null != jsonElem)
            name = jsonElem.getAsString();

        jsonElem = jsonDescriptor.get("id");
        if (null != jsonElem)
            id = jsonElem.getAsString();

        jsonElem = jsonDescriptor.get("custom");
        if (null != jsonElem) {
            String strCustom = jsonElem.getAsString();
            isCustom = (null != strCustom && strCustom.equalsIgnoreCase("true"));
        }

        //schema
        jsonElem = jsonDescriptor.get("schema");
        if (null != jsonElem && jsonElem.isJsonObject()) {
            JsonObject jsonObject = jsonElem.getAsJsonObject();

            if (null == jsonObject || !jsonObject.isJsonObject()) {
                //not-custom field without additional parameters
            } else {
                // type, custom, items, system
                jsonElem = jsonObject.get("type");
                if (null != jsonElem)
                    type = jsonElem.getAsString();
                jsonElem = jsonObject.get("custom");
                if (null != jsonElem)
                    custom = jsonElem.getAsString();
                jsonElem = jsonObject.get("items");
                if (null != jsonElem)
                    items = jsonElem.getAsString();
                jsonElem = jsonObject.get("system");
                if (null != jsonElem)
                    system = jsonElem.getAsString();
            }
        }

        if (null == name  || name.isEmpty())
            throw new Exception("Error in issue field descriptor: 'name' parameter shoud not be emoty.");
        if (null == id || id.isEmpty())
            throw new Exception("Error in issue field descriptor: 'id' parameter shoud not be emoty.");
        if (id.equalsIgnoreCase("issuekey"))
            type = "string";
        if (null == type || type.isEmpty())
            throw new Exception("Error in issue field descriptor: 'type' parameter shoud not be emoty.");

        return new JiraIssueFieldDescriptor(name, id, isCustom, type, custom, items, system);
    }

    /**
     * Retrieve values of defined field for all issues from search answer
     *
     * @param jsonString search answer from server as json string
     * @return array of values of defined field for all issues from search answer
     */
    public static Object[] extractValuesFromJsonString(String jsonString, JiraIssueFieldDescriptor fieldDescriptor, Object valueIfNull) throws ParseException, JsonParseException {
        // The result has one entry per element of the top-level issues array, in order.
        // valueIfNull is used for non-object elements and for fields that resolve to null, so the
        // indexes line up with the issues. A non-object root, or a missing or empty issues array,
        // gives an empty array.
        ArrayList<Object> result = new ArrayList<Object>();

        JsonParser jsonParser = new JsonParser();
        JsonElement objRoot = jsonParser.parse(jsonString);
        if (!objRoot.isJsonObject())
            return new Object[0];

        JsonObject rootObj = objRoot.getAsJsonObject();

        JsonElement objIssues = rootObj.get("issues");
        if (null == objIssues || !objIssues.isJsonArray())
            return new Object[0];

        JsonArray issueArray = objIssues.getAsJsonArray();
        if (null == issueArray || issueArray.size() < 1)
            return new Object[0];

        int count = issueArray.size();
        for (int i = 0; i < count; i++) {

            JsonElement objItem = issueArray.get(i);
            if (null == objItem || !objItem.isJsonObject()) {
                //nothing in current element
                result.add(valueIfNull);
                continue;
            }

            JsonObject jsonItem = objItem.getAsJsonObject();

            Object fieldValue = getFieldValueAsSimpleType(jsonItem, fieldDescriptor);

            result.add(null == fieldValue ? valueIfNull : fieldValue);
        }

        return result.toArray();
    }

    /**
     * Builds a map from lowercased key to lowercased value, using objects that carry both keyName
     * and valueName. An object root adds at most one pair, and an array root adds one pair per
     * qualifying element, with a later duplicate key overwriting an earlier one. For example,
     * [{"id":"A","n":"X"},{"id":"a","n":"Y"}] with id and n gives {a=y}.
     */
    public static Map<String, String> extractMapFromJsonString(String jsonString, String keyName, String valueName) throws ParseException, JsonParseException {
        JsonParser jsonParser = new JsonParser();
        JsonElement objRoot = jsonParser.parse(jsonString);
        Map<String, String> result = new HashMap<String, String>();

        //calculate and return a response
        if (objRoot.isJsonObject()) {

            JsonObject rootObj = objRoot.getAsJsonObject();

            JsonElement objKey = rootObj.get(keyName);
            JsonElement objValue = rootObj.get(valueName);
            // Here emptiness is tested on the JSON text, which for a string includes its quotes,
            // so an empty-string key or value still passes. The array branch tests the unquoted
            // string instead.
            if (null == objKey || objKey.toString().isEmpty() || null == objValue || objValue.toString().isEmpty())
                return result;
            String key = objKey.getAsString().toLowerCase();
            String value = objValue.getAsString().toLowerCase();
            result.put(key, value);
            return result;

        }
        else if (objRoot.isJsonArray()) {
            JsonArray jsonArray = objRoot.getAsJsonArray();
            if (null == jsonArray || jsonArray.size() < 1)
                return result;

            for (JsonElement jsonElem : jsonArray) {
                if (null == jsonElem || !jsonElem.isJsonObject()) {
                    //nothing in current element
                    continue;
                }
                JsonObject jsonObj = jsonElem.getAsJsonObject();
                JsonElement objKey = jsonObj.get(keyName);
                JsonElement objValue = jsonObj.get(valueName);
                if (null == objKey || objKey.getAsString().isEmpty() || null == objValue || objValue.getAsString().isEmpty())
                    continue;
                String key = objKey.getAsString().toLowerCase();
                String value = objValue.getAsString().toLowerCase();
                result.put(key, value);
            }
            return result;
        }

        return result;
    }

    /**
     * Finds the object whose member named key equals value, ignoring case. For an object root, the
     * root itself must match; for an array root, the first matching object element wins. Each miss
     * throws a plain Exception naming the key and value, and so does a root that is neither an
     * object nor an array.
     */
    public static JsonObject extractJsonObjectFromJsonString(String jsonString, String key, String value) throws ParseException, JsonParseException, Exception {
        JsonParser jsonParser = new JsonParser();
        JsonElement objRoot = jsonParser.parse(jsonString);

        if (objRoot.isJsonObject()) {
            JsonObject rootObj = objRoot.getAsJsonObject();

            JsonElement objKey = rootObj.get(key);
            if (null == objKey || objKey.toString().isEmpty())
                throw new Exception("Unable to find the descriptor for the field with " + key + " '" + value + "'.");
            String stringValue = objKey.getAsString();
            if (null == stringValue || !stringValue.equalsIgnoreCase(value))
                throw new Exception("Cannot to find the descriptor for the field with " + key + " '" + value + "'.");
            return rootObj;
        }
        else if (objRoot.isJsonArray()) {
            JsonArray jsonArray = objRoot.getAsJsonArray();
            if (null == jsonArray || jsonArray.size() < 1)
                throw new Exception("Unable to find the descriptor for the field " + key + " '" + value + "': the descriptions array is empty.");

            for (JsonElement jsonElem : jsonArray) {
                if (null == jsonElem || !jsonElem.isJsonObject())
                    continue;
                JsonObject jsonObj = jsonElem.getAsJsonObject();
                JsonElement objKey = jsonObj.get(key);
                // Elements whose key member is missing or empty are skipped, and the search goes
                // on.
                if (null == objKey || objKey.getAsString().isEmpty())
                    continue;
                String stringValue = objKey.getAsString();
                if (null != stringValue && stringValue.equalsIgnoreCase(value))
                    return jsonObj;
            }
            throw new Exception("Unable to find the descriptor for the field with " + key + " '" + value + "': the descriptor with such parameter was not found.");
        }

        throw new Exception("Unsupported JSON object type: '" + objRoot.getClass() + "'");
    }

    //------------------------- jql query section end ------------------------

    protected static void setCommonResponseParams(HttpServletResponse resp) {
        // A null response is ignored. The headers ask clients to use HTTPS for 31536000 seconds
        // (365 days) including subdomains, and not to cache or store the response.
        if (null == resp)
            return;
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
        resp.setHeader("Cache-Control", "no-cache, no-store");
    }

    /**
     * Sends status 200 with the message after an "Error: " prefix. Any exception while writing,
     * including one from a null response, is caught and dropped, so the method never throws an
     * Exception.
     */
    public static void setError(HttpServletResponse resp, int httpErrorCode, String errMsg) {
        try {
            // The common parameters are set first because the servlet API fixes the writer's
            // character encoding once getWriter has been called.
            setCommonResponseParams(resp);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print("Error: " + errMsg);
        } catch (Exception ex) {
        }
    }

    /**
     * Works like the three-argument form but writes the prefix "Error in macro: ".
     */
    public static void setError(HttpServletResponse resp, String errMsg) {
        try {
            setCommonResponseParams(resp);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print("Error in macro: " + errMsg);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends status 200 with the text exactly as given, catching and dropping any exception the
     * same way the setError methods do.
     */
    public static void setOk(HttpServletResponse resp, String text) {
        try {
            setCommonResponseParams(resp);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print(text);
        } catch (Exception ex) {
        }
    }

    /**
     * Chooses between two texts using the request's output_type parameter: "preview" in any case
     * selects previewModeText, and any other or missing value selects displayModeText. If reading
     * the parameters through MacroHelper.getParamMap throws, the exception message is sent through
     * setError instead.
     */
    public static void prepareResponseForUnshowableMacro(HttpServletRequest req, HttpServletResponse resp, String previewModeText, String displayModeText) {
        Map<String, String> parameters = null;
        try {
            parameters = MacroHelper.getParamMap(req.getParameterMap());
            boolean previewMode = false;
            if (null != parameters && parameters.containsKey("output_type") && null != parameters.get("output_type") && 0 == parameters.get("output_type").toString().compareToIgnoreCase("preview"))
                previewMode = true;

            if (previewMode)
                ServletTools.setOk(resp, previewModeText);
            else
            {
                ServletTools.setOk(resp, displayModeText);
            }
        } catch (Exception ex) {
            ServletTools.setError(resp, ex.getMessage());
        }
    }

    /**
     * Applies the same output_type test as prepareResponseForUnshowableMacro; any exception while
     * reading the parameters counts as not being in preview mode.
     */
    public static boolean isInPreviewMode(HttpServletRequest req) {
        Map<String, String> parameters = null;
        try {
            parameters = MacroHelper.getParamMap(req.getParameterMap());
            boolean previewMode = false;
            if (null != parameters && parameters.containsKey("output_type") && null != parameters.get("output_type") && 0 == parameters.get("output_type").toString().compareToIgnoreCase("preview"))
                previewMode = true;
            return previewMode;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Joins the parts with no separators added, so baseUrl, contextPath and apiPath must carry
     * their own slashes. A "?" is added only when makeParamString returns something.
     */
    public static String createUriWithoutJwt(String method, String baseUrl, String contextPath, String apiPath, Map<String, String[]> params, String sub, String context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String strParams = ServletTools.makeParamString(params);
        return baseUrl + contextPath + apiPath + (strParams.length() == 0 ? "" : "?" + strParams);
    }

    /**
     * Decodes Base64 into UTF-8 text, so "aGk=" gives "hi". commons-codec accepts both the
     * standard and the URL-safe alphabet here.
     */
    public static String decode(String s) {
        return StringUtils.newStringUtf8(Base64.decodeBase64(s));
    }

    /**
     * Encodes the text's UTF-8 bytes as Base64, so "hi" gives "aGk="; decode reverses it.
     */
    public static String encode(String s) {
        return Base64.encodeBase64String(StringUtils.getBytesUtf8(s));
    }

    /**
     * Reads the whole request body as text, decoded as UTF-8 only when
     * Features.SPECIFY_UTF8_FOR_READER is set. Line terminators are dropped, just as in
     * sendRequest, so a multi-line body comes back as one line.
     */
    public static String readDataFromRequest(HttpServletRequest request) throws IOException {
        BufferedReader in = null;
        InputStream is = null;
        try {
            //read content from request
            is = request.getInputStream();
            if (Features.SPECIFY_UTF8_FOR_READER)
                in = new BufferedReader(new InputStreamReader(is, "utf-8"));
            else
                in = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            return response.toString();
        } catch (IOException ex) {
            throw ex;
        } finally {
            // The stream is closed before the reader that wraps it. Close failures are ignored, so
            // they never replace the returned body or the exception being rethrown.
            if (null != is) {
                try { is.close(); } catch (IOException ex) {}
                is = null;
            }
            if (null != in) {
                try { in.close(); } catch (IOException ex) {}
                in = null;
            }
        }
    }

    /**
     * Replaces the five entities &apos; &amp; &quot; &lt; and &gt; in one left-to-right pass, so
     * output is never scanned again: "&amp;lt;" gives "&lt;", not "<". Other entities and numeric
     * references pass through unchanged, and null is treated as "".
     */
    public static String decodeText(String value) {
        value = null == value ? "" : value;
        int len = value.length();
        int index = 0;
        int found = -1;
        String resValue = "";
        while (index < len) {
            // indexOf searches ahead from index, and only a match that starts exactly at index
            // counts as an entity here.
            found = value.indexOf("&apos;", index);
            if (index == found) {
                resValue += "'";
                index += "&apos;".length();
                continue;
            }
            found = value.indexOf("&amp;", index);
            if (index == found) {
                resValue += "&";
                index += "&amp;".length();
                continue;
            }
            found = value.indexOf("&quot;", index);
            if (index == found) {
                resValue += "\"";
                index += "&quot;".length();
                continue;
            }
            found = value.indexOf("&lt;", index);
            if (index == found) {
                resValue += "<";
                index += "&lt;".length();
                continue;
            }
            found = value.indexOf("&gt;", index);
            if (index == found) {
                resValue += ">";
                index += "&gt;".length();
                continue;
            }
            resValue += value.charAt(index);
            index++;
        }

        // After decoding, one leading newline is removed, a leading quote followed by a newline
        // loses that newline, and one trailing newline is removed. For example, "\nabc\n" gives
        // "abc", and "\"\nx" gives "\"x".
        if (0 == resValue.indexOf("\n"))
            resValue = resValue.substring(1);
        if (0 == resValue.indexOf("\"\n"))
            resValue = "\"" + resValue.substring(2);
        if (!resValue.isEmpty() && resValue.length() - 1 == resValue.lastIndexOf("\n"))
            resValue = resValue.substring(0, resValue.length() - 1);
        return resValue;
    }


    /**
     * Stores the element's content under paramName when its ac:name attribute equals paramName
     * ignoring case, or equals the name wrapped in backslash-escaped quotes. An empty result
     * leaves macroParams unchanged, so an earlier value for the same name is kept.
     */
    public static void checkForParam(Element elem, String paramName, HashMap<String, String> macroParams) {
        if (null != elem && elem.hasAttr("ac:name")) {
            String name = elem.attr("ac:name");
            if (name.equalsIgnoreCase(paramName) || name.equalsIgnoreCase("\\\"" + paramName + "\\\"")) {

                // With the flag set, the inner HTML is taken and its entities decoded by
                // decodeText, which keeps markup and line breaks. Without it, jsoup's text() gives
                // the text with tags removed and whitespace normalized.
                if (Features.READ_PARAMS_WITH_HTML_CORRECTLY) {
                    String value = null == elem ? "" : elem.html();
                    value = decodeText(value);
                    if(null != value && !value.isEmpty())
                        macroParams.put(paramName, value);
                }
                else {
                    String value = elem.text();
                    if(null != value && !value.isEmpty())
                        macroParams.put(paramName, value);
                }
            }
        }
    }

}
