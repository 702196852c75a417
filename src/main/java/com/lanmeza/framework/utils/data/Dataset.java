/*
 * Holds rows loaded from a Json payload, plus a cursor over them, and reports each change through
 * FastFrp events. setData is the entry point. It either loads a payload's "rows" directly or acts
 * on each recognised top-level key, which can load, append, prepend, update, delete, log or set
 * error state. prepare reads the row type, key field and column map from the payload. Table rows
 * are lists read through the fields map, and document rows are Json objects read by dotted paths.
 * Cursor moves go through setPos, and the typed getters read a field at the cursor or at an
 * explicit index.
 */
package com.lanmeza.framework.utils.data;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.utils.datastructure.Json;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Dataset extends FastFrp<Dataset, Dataset.Events> {

    /**
     * Event parameter holding an inclusive row index range. For example, appending 3 rows to 5
     * existing ones reports RowRange(5, 7).
     */
    public static class RowRange {

        public final int start;
        public final int end;

        public RowRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

    }

    public enum Events {
        DATA_CHANGED,
        READY, // data compiled and Dataset is ready for use.
        REFRESHED,
        DATA_SAVED,
        DATA_ADDED,
        DATA_UPDATED,
        DATA_DELETED, // records deleted. Parameter: RowRange(start, end)
        BEFORE_DATA_DELETED // fired before records deleted. Parameter: RowRange(start, end)
    }

    /**
     * Cursor index. setPos allows 0 to size() inclusive, and size() means past the last row, which
     * sets eof.
     */
    private int pos;
    /**
     * Column name to column index within each table row. prepare rebuilds it from the payload's
     * "fields" header list.
     */
    private final HashMap<String, Integer> fields = new HashMap<>();
    /**
     * A non-append load assigns the list that prepare returns, so later add, set and remove calls
     * act on that list object.
     */
    private List records = new ArrayList<>(1);
    private String keyField;
    /**
     * When non-null, setData moves the cursor here after firing READY and then resets it to null.
     */
    private Integer beforeRefreshPos;
    private boolean eof;
    /**
     * Set by an ERROR_CODE key and zeroed by each key that brings rows.
     */
    private int errorCode;
    private int errorType;
    /**
     * Reused for every $date conversion in analyzeDocumentFieldValue.
     */
    private final Date tempDate = new Date();
    private final DateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DatasetDataType type;
    /**
     * The last non-null payload passed to setData, kept whole.
     */
    private Json datasetData;

    public Dataset(FastFrpListener<Dataset, Dataset.Events> frpListener) {
        super(frpListener);
    }

    /**
     * Returns the "rows" list, or null when the payload is null or has no "rows". It also sets
     * type, defaulting to TABLE when "type" is missing or unknown. keyField changes only when
     * "datasetinfo" is present. For non-document payloads, the column map is rebuilt so header i
     * maps to column i. Without a "fields" list the existing map is kept, which matters for ENTRY*
     * keys, since setData does not clear fields before those.
     */
    private List prepare(Json dataset) {
        if ((dataset != null) && dataset.containsKey("rows")) {
            List data = dataset.get("rows", List.class);
            type = DatasetDataType.typeForValue(dataset.getString("type"), DatasetDataType.TABLE);
            Json dInfo = dataset.getJson("datasetinfo");
            if (dInfo != null) {
                keyField = dInfo.getString("key");
            }
            if (type != DatasetDataType.DOCUMENT) {
                List headers = dataset.get("fields", List.class);
                if (headers != null) {
                    if (!fields.isEmpty()) {
                        fields.clear();
                    }
                    int l = headers.size();
                    for (int i = 0; i < l; i++) {
                        ((HashMap) fields).put(headers.get(i), i);
                    }
                }
            }
            return data;
        }
        return null;
    }

    // from == 0 prepends the rows, any other value appends them
    private void addData(List data, int from, int start, int end) {
        // Only end is clamped, to the last index of data. For example, 4 data rows with start 1
        // and end 10 gives end 3 and l = 3 rows to copy.
        int l = data.size();
        if (end >= l) {
            end = l - 1;
        }
        l = end - start + 1;
        if (l > 0) {
            if (from == 0) {
                // Iterating backwards while inserting at 0 keeps the rows in source order. For
                // example, [a, b] prepended to [x] inserts b, then a, giving [a, b, x].
                for (int i = end; i >= start; i--) {
                    records.add(0, data.get(i));
                }
                pos = 0;
                eof = pos >= records.size();
                fireEvent(Events.DATA_ADDED, new RowRange(0, l - 1));
            } else {
                for (int i = start; i <= end; i++) {
                    records.add(data.get(i));
                }
                // For example, 5 records plus 3 appended gives reclen 8, so the cursor moves to
                // the first new row at 5 and the event range is (5, 7).
                int reclen = records.size();
                start = reclen - l;
                pos = start;
                eof = pos >= reclen;
                fireEvent(Events.DATA_ADDED, new RowRange(start, reclen - 1));
            }
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getErrorType() {
        return errorType;
    }

    public Json getDatasetData() {
        return datasetData;
    }

    public String getKeyField() {
        return keyField;
    }

    public int size() {
        return records.size();
    }

    private void addData(List data, int from) {
        addData(data, from, 0, data.size() - 1);
    }

    /**
     * Lets updateData append the part of data that runs past the end of records, beginning at data
     * index start.
     */
    private void addData(List data, int from, int start) {
        addData(data, from, start, data.size() - 1);
    }

    /**
     * Overwrites records from start with data rows in order. If records run out first, the rest of
     * data is appended. If data runs out before end, the remaining records up to end are deleted.
     * Those nested calls fire their own events before DATA_UPDATED. For example, 5 records, start
     * 4, 3 data rows and end -1 gives end 6. Record 4 is overwritten, data rows 1 and 2 are
     * appended, and DATA_UPDATED covers (4, 4).
     */
    private void updateData(List data, int start, int end) {
        int datal = data.size();
        int reclen = records.size();
        if (start < 0) {
            start = 0;
        }
        int datae = start + datal;
        // end widens to the data span only when it is negative, or when it lies past both the data
        // span and the records. With start 4, 3 data rows and end 4, end stays 4 and only one row
        // is written.
        if (((end >= datae) && (end >= reclen)) || (end < 0)) {
            end = datae - 1;
        }
        int datas, i;
        for (i = start, datas = 0; i <= end; i++) {
            if (i >= reclen) {
                addData(data, 1, datas);
                break;
            } else if (datas >= datal) {
                deleteRecords(i, end);
                break;
            } else {
                records.set(i, data.get(datas++));
            }
        }
        // Fires only if at least one existing record was overwritten.
        if (datas > 0) {
            fireEvent(Events.DATA_UPDATED, new RowRange(start, i - 1));
        }
    }

    /**
     * Removes the inclusive range only when both ends are in bounds and ordered. Otherwise it does
     * nothing and fires nothing. BEFORE_DATA_DELETED fires while the rows are still present.
     */
    private void deleteRecords(int fromID, int toID) {
        int reclen = records.size();
        if (((fromID >= 0) && (fromID < reclen)) && ((toID >= 0) && (toID < reclen)) && (fromID <= toID)) {
            fireEvent(Events.BEFORE_DATA_DELETED, new RowRange(fromID, toID));
            reclen -= toID - fromID + 1;
            if (pos > toID) {
                // Rows before the cursor go, so it moves back with its row.
                pos -= toID - fromID + 1;
            }
            // Clamps the cursor into the shrunken list. For example, with 10 rows, pos 9 and 8..9
            // deleted, pos becomes 7. With pos 3 and 2..4 deleted, pos stays 3, which is now the
            // row that followed the range.
            if (pos >= reclen) {
                pos = reclen - 1;
            }
            if (pos < 0) {
                pos = 0;
            }
            for (int i = fromID; i <= toID; i++) {
                // Removing at fromID each time works because every removal shifts the next doomed
                // row down into that index.
                records.remove(fromID);
            }
            eof = pos >= records.size();
            fireEvent(Events.DATA_DELETED, new RowRange(fromID, toID));
            // Deleting the last row also fires READY. pos is then 0 and eof is true.
            if (records.isEmpty()) {
                fireEvent(Events.READY);
            }
        }
    }

    /* Public methods */
    public boolean setPos(int newPos) {
        int dl = records.size();
        boolean cp = pos != newPos;
        if (cp && (newPos <= dl) && (newPos >= 0)) {
            pos = newPos;
            eof = pos >= dl;
            fireEvent(Events.DATA_CHANGED);
            return true;
        }
        return false;
    }

    /**
     * At eof, the move to size()+1 is rejected, so eof stays true and next keeps returning false.
     */
    public boolean next() {
        setPos(pos + 1);
        return !eof;
    }

    public boolean prev() {
        if (pos == 0) {
            return false;
        }
        setPos(pos - 1);
        return true;
    }

    public boolean first() {
        setPos(0);
        return !eof;
    }

    /**
     * On an empty set, setPos(-1) is rejected and the result is false.
     */
    public boolean last() {
        setPos(records.size() - 1);
        return !eof;
    }

    public void reset() {
        setPos(0);
    }

    public boolean isEof() {
        return eof;
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    /**
     * A null payload clears the set unless appending. A payload with "rows" is loaded as a whole.
     * Otherwise each top-level key is matched case-insensitively, in the order keySet yields them,
     * and unknown keys are ignored. READY fires after every non-null payload, even one carrying
     * ERROR, and then any pending beforeRefreshPos is applied.
     */
    public void setData(Json dataset, boolean appendData) {
        List data;
        // error type: 0 = none, 1 = error, 2 = warning
        errorType = 0;
        if (dataset == null) {
            if (!appendData) {
                clear();
            }
            return;
        }
        datasetData = dataset;
        if (dataset.containsKey("rows")) {
            errorCode = 0;
            fields.clear();
            data = prepare(dataset);
            if (data == null) {
                data = new ArrayList();
            }
            if (appendData) {
                addData(data, 1);
            } else {
                // A replacing load resets the cursor to row 0 and fires REFRESHED instead of
                // DATA_ADDED. eof becomes true when no rows came back.
                records = data;
                pos = 0;
                eof = pos >= records.size();
                fireEvent(Events.REFRESHED);
            }
        } else {
            Json dt;
            for (String key : dataset.keySet()) {
                switch (key.toUpperCase()) {
                    case "DATASET":
                        errorCode = 0;
                        fields.clear();
                        dt = dataset.getJson(key);
                        data = prepare(dt);
                        if (data == null) {
                            data = new ArrayList();
                        }
                        if (appendData) {
                            addData(data, 1);
                        } else {
                            records = data;
                            pos = 0;
                            eof = pos >= records.size();
                            fireEvent(Events.REFRESHED);
                        }
                        break;
                    case "INFO":
                        // INFO logs its text and also signals that a save succeeded.
                        fireLogEvent(LogType.INFO, dataset.getString(key));
                        fireEvent(Events.DATA_SAVED);
                        break;
                    case "ERROR":
                        errorType = 1;
                        fireErrorEvent(dataset.getString(key), null);
                        break;
                    case "WARNING":
                        errorType = 2;
                        fireLogEvent(LogType.WARNING, dataset.getString(key));
                        break;
                    case "ENTRYADDED":
                        errorCode = 0;
                        dt = dataset.getJson(key);
                        data = prepare(dt);
                        if (data == null) {
                            data = new ArrayList();
                        }
                        addData(data, 1);
                        fireEvent(Events.DATA_SAVED);
                        break;
                    case "ENTRYADDEDB":
                        errorCode = 0;
                        dt = dataset.getJson(key);
                        data = prepare(dt);
                        if (data == null) {
                            data = new ArrayList();
                        }
                        // ENTRYADDEDB prepends the new rows, so the cursor lands on row 0.
                        addData(data, 0);
                        fireEvent(Events.DATA_SAVED);
                        break;
                    case "ENTRYUPDATED":
                        errorCode = 0;
                        dt = dataset.getJson(key);
                        data = prepare(dt);
                        if (data == null) {
                            data = new ArrayList();
                        }
                        // Replaces only the cursor row, with the first returned row. If the cursor
                        // is at eof, the rows are appended instead.
                        updateData(data, pos, pos);
                        fireEvent(Events.DATA_SAVED);
                        break;
                    case "DELETECONFIRM":
                        errorCode = 0;
                        // Removes the cursor row. At eof, pos is out of range, so nothing is
                        // removed.
                        deleteRecords(pos, pos);
                        break;
                    case "ERROR_CODE":
                        errorCode = dataset.getInteger(key);
                        break;
                    default:
                        break;
                }
            }
        }
        fireEvent(Events.READY);
        if (beforeRefreshPos != null) {
            setPos(beforeRefreshPos);
            beforeRefreshPos = null;
        }
    }

    public void setData(Json dataset) {
        setData(dataset, false);
    }

    /**
     * Empties the column map and the current record list in place, then fires REFRESHED and READY.
     * type and keyField are left unchanged.
     */
    public void clear() {
        fields.clear();
        records.clear();
        pos = 0;
        eof = pos >= records.size();
        fireEvent(Events.REFRESHED);
        fireEvent(Events.READY);
    }

    /**
     * A Json cell with "$oid" yields that inner value. A Json cell with "$date" has its string
     * parsed as epoch milliseconds and formatted in the default time zone, and non-numeric text
     * throws NumberFormatException. Other values are returned unchanged.
     */
    private Object analyzeDocumentFieldValue(Object cell) {
        if (cell != null && cell instanceof Json) {
            Json val = (Json) cell;
            if (val.containsKey("$oid")) {
                cell = val.get("$oid");
            } else if (val.containsKey("$date")) {
                tempDate.setTime(Long.parseLong(val.getString("$date")));
                cell = dtFormatter.format(tempDate);
            }
        }

        return cell;
    }

    /* Get methods */
    public DatasetDataType getType() {
        return type;
    }

    /**
     * The index is checked first, so even ":pos" throws on an empty set. ":pos" returns the
     * cursor, not the index. Before any load, type is null and the table branch is used. An
     * unknown column name yields null.
     */
    public Object getFieldValueAt(String fieldName, int index) {
        if (index >= records.size() || index < 0) {
            throw new IndexOutOfBoundsException();
        }
        Object ret = null;
        if (fieldName.equals(":pos")) {
            return pos;
        }
        if (type == DatasetDataType.DOCUMENT) {
            // A dotted name walks nested Json. For example, "a.b" on {a: {b: 1}} gives 1. Reaching
            // a non-Json value midway yields null.
            String[] path = fieldName.split("\\.");
            Json doc = (Json) records.get(index);
            Object val = doc;
            if (path.length > 1) {
                for (int i = 0, l = path.length; (i < l) && (val != null); i++) {
                    val = (val instanceof Json) ? ((Json) val).get(path[i]) : null;
                }
            } else {
                val = doc.get(fieldName);
            }
            ret = analyzeDocumentFieldValue(val);
        } else if (fields.containsKey(fieldName)) {
            ret = ((List) records.get(index)).get(fields.get(fieldName));
        }
        return ret;
    }

    public Object getFieldValue(String fieldName) {
        return getFieldValueAt(fieldName, pos);
    }

    public String getAsStringValueAt(String fieldName, int index) {
        return (String) getFieldValueAt(fieldName, index);
    }

    public String getAsStringValueAt(String fieldName, int index, String def) {
        Object value = getFieldValueAt(fieldName, index);
        return (value != null) ? (String) value : def;
    }

    public String getAsStringValue(String fieldName) {
        return getAsStringValueAt(fieldName, pos);
    }

    public String getAsStringValue(String fieldName, String def) {
        return getAsStringValueAt(fieldName, pos, def);
    }

    public Json getAsJsonValueAt(String fieldName, int index) {
        return (Json) getFieldValueAt(fieldName, index);
    }

    public Json getAsJsonValueAt(String fieldName, int index, Json def) {
        Object value = getFieldValueAt(fieldName, index);
        return (value != null) ? (Json) value : def;
    }

    public Json getAsJsonValue(String fieldName) {
        return getAsJsonValueAt(fieldName, pos);
    }

    public Json getAsJsonValue(String fieldName, Json def) {
        return getAsJsonValueAt(fieldName, pos, def);
    }

    /**
     * Double cells are truncated toward zero, so 3.9 gives 3. Any other non-Integer type throws
     * ClassCastException.
     */
    public Integer getAsIntegerValueAt(String fieldName, int index) {
        Object value = getFieldValueAt(fieldName, index);
        return (value != null && value instanceof Double) ? Integer.valueOf(((Double) value).intValue()) : (Integer) value;
    }

    public int getAsIntegerValueAt(String fieldName, int index, int def) {
        Object value = getFieldValueAt(fieldName, index);
        return (value != null) ? ((value instanceof Double) ? ((Double) value).intValue() : (Integer) value
            ) : def;
    }

    public Integer getAsIntegerValue(String fieldName) {
        return getAsIntegerValueAt(fieldName, pos);
    }

    public int getAsIntegerValue(String fieldName, int def) {
        return getAsIntegerValueAt(fieldName, pos, def);
    }

    /**
     * Only Double cells work here. An Integer cell throws ClassCastException.
     */
    public Double getAsDoubleValueAt(String fieldName, int index) {
        return (Double) getFieldValueAt(fieldName, index);
    }

    public double getAsDoubleValueAt(String fieldName, int index, double def) {
        Object value = getFieldValueAt(fieldName, index);
        return (value != null) ? (Double) value : def;
    }

    public Double getAsDoubleValue(String fieldName) {
        return getAsDoubleValueAt(fieldName, pos);
    }

    public double getAsDoubleValue(String fieldName, double def) {
        return getAsDoubleValueAt(fieldName, pos, def);
    }

    /**
     * The decimal is parsed from a String cell, so a numeric cell throws ClassCastException
     * through the String getter.
     */
    public BigDecimal getAsDecimalValueAt(String fieldName, int index) {
        String value = getAsStringValueAt(fieldName, index);
        return (value != null) ? new BigDecimal(value) : null;
    }

    public BigDecimal getAsDecimalValue(String fieldName) {
        return getAsDecimalValueAt(fieldName, pos);
    }

    public Boolean getAsBooleanValueAt(String fieldName, int index) {
        return (Boolean) getFieldValueAt(fieldName, index);
    }

    public boolean getAsBooleanValueAt(String fieldName, int index, boolean def) {
        Object value = getFieldValueAt(fieldName, index);
        return (value != null) ? (Boolean) value : def;
    }

    public Boolean getAsBooleanValue(String fieldName) {
        return getAsBooleanValueAt(fieldName, pos);
    }

    public boolean getAsBooleanValue(String fieldName, boolean def) {
        return getAsBooleanValueAt(fieldName, pos, def);
    }

    /**
     * Searches forward, from row 0 or from just after the cursor, comparing by the key's runtime
     * type. It moves the cursor to the first match and returns true. An Integer key compares
     * through getAsIntegerValueAt, so key 5 matches cells 5.0 and 5.7. When fromBegin matches the
     * current row, setPos fires nothing but the result is still true.
     */
    public boolean locate(String fieldName, Object key, boolean fromBegin
    ) {
        if (key == null) {
            return false;
        }
        int start = fromBegin ? 0 : pos + 1, l = size();
        if (key instanceof Integer) {
            int k = (Integer) key;
            for (int i = start; i < l; i++) {
                Integer value = getAsIntegerValueAt(fieldName, i);
                if ((value != null) && (value == k)) {
                    setPos(i);
                    return true;
                }
            }
        } else if (key instanceof Double) {
            double k = (Double) key;
            for (int i = start; i < l; i++) {
                Double value = getAsDoubleValueAt(fieldName, i);
                if ((value != null) && (value == k)) {
                    setPos(i);
                    return true;
                }
            }
        } else if (key instanceof BigDecimal) {
            BigDecimal k = (BigDecimal) key;
            for (int i = start; i < l; i++) {
                BigDecimal value = getAsDecimalValueAt(fieldName, i);
                if ((value != null) && (k.compareTo(value) == 0)) {
                    setPos(i);
                    return true;
                }
            }
        } else if (key instanceof String) {
            String k = (String) key;
            for (int i = start; i < l; i++) {
                String value = getAsStringValueAt(fieldName, i);
                if (k.equals(value)) {
                    setPos(i);
                    return true;
                }
            }
        } else {
            // Other key types, such as Boolean, are compared with equals against the raw cell
            // value.
            for (int i = start; i < l; i++) {
                Object value = getFieldValueAt(fieldName, i);
                if (key.equals(value)) {
                    setPos(i);
                    return true;
                }
            }
        }

        return false;
    }

}
