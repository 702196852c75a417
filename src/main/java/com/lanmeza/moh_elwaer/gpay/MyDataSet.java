/*
 * Wraps a JSON response that holds a UserInfo object (with field names and a row count) and a
 * top-level rows array of arrays, and reads cells by column name. The constructor builds two
 * lookups: field name to column index, and each row's dev_no value to row index. Every typed
 * getter goes through these lookups. Callers either move the pos cursor with frist, next, last,
 * prev or setPosition and read the current row, or fetch a row directly by its dev_no value.
 * Failures inside the constructor and the get methods are swallowed, and the get methods then
 * return defaults.
 */
package com.lanmeza.moh_elwaer.gpay;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDataSet {

    /**
     * The UserInfo object; getName and getLastLoged read from it, and the field list and the row
     * count also come from it.
     */
    private JSONObject object;
    public JSONArray rowsArray;
    private String key;
    public JSONArray fieldsArray;
    /**
     * Cursor into rowsArray. It starts before the first row, so frist or next must run before any
     * getFieldValueAs call can read a row.
     */
    public int pos = -1;
    /**
     * Row count taken from datasetinfo rather than from the length of rowsArray; isEof and last
     * depend on it.
     */
    public int Eof;
    public HashMap<String, Integer> indexof;
    public HashMap<String, Integer> rowsIndexOf;
    public int rowCount;




    public MyDataSet(JSONObject jsonObject){
        // Any failure here, such as a missing UserInfo, stops setup at that point and is
        // swallowed, so later fields stay null and the getters fall back to their defaults.
        try {
            object = jsonObject.getJSONObject("UserInfo");
            JSONObject dataSetInfo =object.getJSONObject("datasetinfo");
            // Rows are keyed by their dev_no cell; if two rows share a value, the later row wins
            // in rowsIndexOf.
            key = "dev_no";
            Eof = dataSetInfo.getInt("rowCount");
            fieldsArray = object.getJSONArray("fields");
            rowsArray = jsonObject.getJSONArray("rows");
            indexof = new HashMap<>();
            rowsIndexOf = new HashMap<>();
            for (int j = 0; j < fieldsArray.length(); j++) {
                indexof.put(fieldsArray.getString(j) , j);
            }
            for (int j = 0; j < rowsArray.length(); j++) {
                rowsIndexOf.put(rowsArray.getJSONArray(j).getString(indexof.get(key)), j);
            }
        }catch (Exception e){
        }
    }

    public ArrayList<MyClassList> getArrayItems(){
        ArrayList<MyClassList> arrayList = new ArrayList<>();
        try {
            for (int i = 0; i < rowsArray.length(); i++) {
                JSONArray currentObj = rowsArray.getJSONArray(i);
                // Column positions come from indexof. A row that fails on any of the three columns
                // ends the loop, and the list built so far is returned.
                arrayList.add(new MyClassList(currentObj.getString(indexof.get("bank_account_id")) , currentObj.getString(indexof.get("acc_type")) , currentObj.getString(indexof.get("balance")) , false ));
            }
        }catch (Exception e) {
        }
        return arrayList;
    }
    public void frist(){
        pos = 0;
    }
    public void last(){
        pos = Eof -1 ;
    }
    public void next(){
        pos += 1;
    }
    public void prev(){
        pos -= 1;
    }
    public boolean isEof(){
        // Example with Eof = 3: starting at -1, three next calls visit rows 0, 1 and 2, and the
        // fourth makes pos 3, so this returns true.
        return pos == Eof ;
    }
    public int getPosition(){
        return pos;
    }
    public void setPosition(int pos){
        this.pos = pos;
    }
    public int getFieldValueAsInt(String fieldName){
        int result = 0;
        try {
            // An out-of-range pos or an unknown fieldName (indexof yields null, which fails on
            // unboxing) lands in the catch and leaves the default 0. The other typed getters
            // behave the same way.
            JSONArray jsonArray = (JSONArray) rowsArray.get(pos);
            result = jsonArray.getInt(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }
    public String getFieldValueAsString(String fieldName){
        String result = "";
        try {
            JSONArray jsonArray = (JSONArray) rowsArray.get(pos);
            result = jsonArray.getString(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }

    public double getFieldValueAsDouble(String fieldName){
        double result = 0.0;
        try {
            JSONArray jsonArray = (JSONArray) rowsArray.get(pos);
            result = jsonArray.getDouble(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }
    public boolean getFieldValueAsBoolean(String fieldName){
        boolean result = false;
        try {
            JSONArray jsonArray = (JSONArray) rowsArray.get(pos);
            result = jsonArray.getBoolean(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }

    public int  getValueForKeyAsInt(String key, String fieldName){
        int result = 0;
        try {
            // The key is a dev_no value looked up in rowsIndexOf. An unknown key fails on unboxing
            // and returns the default, so hasKey can be checked first.
            JSONArray jsonArray = (JSONArray) rowsArray.get(rowsIndexOf.get(key));
            result = jsonArray.getInt(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }
    public String  getValueForKeyAsString(String key, String fieldName){
        String result = "";
        try {
            JSONArray jsonArray = (JSONArray) rowsArray.get(rowsIndexOf.get(key));
            result = jsonArray.getString(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }
    public double  getValueForKeyAsDouble(String key, String fieldName){
        double result = 0.0;
        try {
            JSONArray jsonArray = (JSONArray) rowsArray.get(rowsIndexOf.get(key));
            result = jsonArray.getDouble(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }
    public boolean  getValueForKeyAsBoolean(String key, String fieldName){
        boolean result = false ;
        try {
            JSONArray jsonArray = (JSONArray) rowsArray.get(rowsIndexOf.get(key));
            result = jsonArray.getBoolean(indexof.get(fieldName));
        }catch (Exception e){

        }
        return result;
    }
    public boolean hasKey(String key){
        return rowsIndexOf.containsKey(key);
    }

    public String  getName(){
        String result = " ";

        try {

            result = object.getString("NAME");

        }catch (Exception e){

        }
        return result;
    }
    public String  getLastLoged(){
        String result = " ";

        try {

            result = object.getString("LASTLOGIN");

        }catch (Exception e){

        }
        return result;
    }

}
