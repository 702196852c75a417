/*
 * Wraps a string-keyed map, usually one built by Gson from JSON text, and converts nested values
 * lazily on read. get turns a nested Map into a Json and a list of Maps into a List<Json>. It
 * writes the result back into this map, so later reads return the same instance and edits to it
 * persist. The typed getters build on get, with getInteger accepting Gson's Double numbers, and
 * toJson and parse round-trip through Gson.
 */
package com.lanmeza.utils.datastructure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Json extends HashMap<String, Object> {

    public Json() {}
    public Json(Map<String, Object> map) {
        super(map);
    }

    public Json(String key, Object value){
        this.append(key, value);
    }

    public Json getJson(String key) {
        Map map = (Map) get(key);
        if (map == null) return null;
        return  (map instanceof Json)
                ? (Json) map
                : new Json(map);
    }

    public List<Json> getJsonArray(String key) {
        return (List<Json>) get(key);
    }

    private List<Json> convertToJsonList (List result) {
        // Only the first element is checked, so an empty list or one already holding Json is
        // returned as is.
        if (result.isEmpty()) return result;
        if (result.get(0) instanceof Json) return result;
        List<Json> nResult = new ArrayList<>();
        result.forEach((map) -> nResult.add(new Json((Map) map)));
        return nResult;
    }

    public <T> T get(String key, Class<T> type) {
        Object result;
        // Json requests go through getJson and Integer requests through getInteger, so a stored
        // Double such as 3.7 comes back as Integer 3.
        if (type.equals(Json.class)) result = getJson(key);
        else if (type.equals(Integer.class)) return type.cast(getInteger(key));
        else result = get(key);
        return type.cast(result);
    }

    public Object get(String key) {
        // Json Object convertor
        Object value = super.get(key);
        if (value != null && value instanceof Map && !(value instanceof Json)) {
            Json newJson = new Json((Map) value);
            put(key, newJson);
            value = newJson;
        }

        // Json Array convertor
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            if (!list.isEmpty() && list.get(0) instanceof Map && !(list.get(0) instanceof Json)) {
                value = convertToJsonList(list);
                put(key, value);
            }
        }

        return value;
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public int getInteger(String key) {
        Object value = super.get(key);
        // Gson reads JSON numbers into a map as Double, hence the truncating cast; a missing key
        // fails when null is unboxed.
        if (value instanceof Double)
            return (int) getDouble(key);
        return (int) value;
    }

    public int getInteger(String key, int defaultValue) {
        Object value = super.get(key);
        if (value == null)
            return defaultValue;
        else if (value instanceof Double)
            return (int) (double) value;
        return (int) value;
    }

    public double getDouble(String key) {
        return (double) get(key);
    }

    public double getDouble(String key, double defaultValue) {
        Double value = (Double) get(key);
        return (value != null) ? value : defaultValue;
    }

    public BigDecimal getDecimal(String key) {
        // The value must be stored as a String; a number parsed from JSON is a Double and fails
        // the cast.
        String value = getString(key);
        return value == null ? null : new BigDecimal(value);
    }

    public boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = (Boolean) get(key);
        return (value != null) ? value : defaultValue;
    }

    public Json append(String key, Object value){
        put(key, value);
        return this;
    }

    public String toJson(boolean isPretty) {
        Gson encoder = isPretty
                ? new GsonBuilder().setPrettyPrinting().create()
                : new Gson();
        return encoder.toJson(this);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static Json parse(String jsonString) {
        // Gson builds the map from the text; copying it into a Json, which is a HashMap, does not
        // keep the key order of the input.
        Map<String, Object> map = new Gson().fromJson(jsonString, Map.class);
        return new Json(map);
    }

    @Override
    public String toString() { return toJson(); }

    public String toString(boolean isPretty) {
        return toJson(isPretty);
    }

}
