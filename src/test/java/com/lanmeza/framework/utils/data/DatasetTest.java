/*
 * Exercises Dataset, a cursor over JSON table or document data, through setData calls whose JSON
 * keys decide what happens. A "rows" load sets the data. The "entryAdded", "entryUpdated" and
 * "deleteConfirm" sections change rows around the cursor, and "info" and "error" report. The
 * listener writes every event to events as a string, with row ranges as "EVENT:start..end", so a
 * test can check what fired. beforeDelete lets a test act inside the BEFORE_DATA_DELETED notice,
 * before the rows go.
 */
package com.lanmeza.framework.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.utils.datastructure.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DatasetTest {

    /**
     * Three rows with "id" named as the key field through datasetinfo.
     */
    private static final String TABLE = "{\"rows\":[[1,\"a\"],[2,\"b\"],[3,\"c\"]],\"fields\":[\"id\",\"name\"],\"datasetinfo\":{\"key\":\"id\"}}";

    private final List<String> events = new ArrayList<>();
    private Runnable beforeDelete = () -> { };

    private final Dataset ds = new Dataset(new FastFrpListener<Dataset, Dataset.Events>() {
        public void error(Dataset frp, String message, Throwable t) { events.add("error:" + message); }
        public void log(Dataset frp, LogType type, String message) { events.add(type + ":" + message); }
        public void on(Dataset frp, Dataset.Events value, Object data) {
            // beforeDelete runs before the event is recorded, while the rows are still there.
            if (value == Dataset.Events.BEFORE_DATA_DELETED) beforeDelete.run();
            if (data instanceof Dataset.RowRange) {
                Dataset.RowRange r = (Dataset.RowRange) data;
                events.add(value + ":" + r.start + ".." + r.end);
            } else {
                events.add(value.toString());
            }
        }
    });

    private static Json json(String s) {
        return Json.parse(s);
    }

    @Test
    public void tableCursorWalksAndLocates() {
        ds.setData(json(TABLE));
        // A full load fires exactly REFRESHED then READY and leaves the cursor on the first row.
        assertEquals(List.of("REFRESHED", "READY"), events);
        assertEquals("id", ds.getKeyField());
        assertEquals(1, (int) ds.getAsIntegerValue("id"));
        assertTrue(ds.next());
        assertEquals("b", ds.getAsStringValue("name"));
        // After last, next returns false and sets eof instead of wrapping.
        assertTrue(ds.last());
        assertFalse(ds.next());
        assertTrue(ds.isEof());
        assertTrue(ds.locate("name", "a", true));
        // A successful locate moves the cursor to the match, so finding id 3 leaves name "c".
        assertTrue(ds.locate("id", 3, false));
        assertEquals("c", ds.getAsStringValue("name"));
        // An unknown field gives null, while a row index past the end throws; rows are zero-based,
        // so index 3 of three rows is out of range.
        assertNull(ds.getFieldValue("unknown"));
        try {
            ds.getFieldValueAt("id", 3);
            throw new AssertionError("no exception");
        } catch (IndexOutOfBoundsException expected) { }
    }

    @Test
    public void locateSkipsRowsWhoseFieldIsNull() {
        // The first row is all null, so locate must pass over nulls to reach row two.
        ds.setData(json("{\"rows\":[[null,null,null],[2,2.5,\"1.50\"]],\"fields\":[\"id\",\"amount\",\"price\"]}"));
        assertTrue(ds.locate("id", 2, true));
        assertTrue(ds.locate("amount", 2.5, true));
        // BigDecimal 1.5 finds the text "1.50", so the match is by numeric value, not by scale or
        // string form.
        assertTrue(ds.locate("price", new BigDecimal("1.5"), true));
    }

    @Test
    public void sectionsAddUpdateDeleteAndReport() {
        ds.setData(json(TABLE));
        events.clear();
        String fields = ",\"fields\":[\"id\",\"name\"]}";
        // Trace: "d" is added at index 3 with the cursor on it, then that row becomes 9/"z". After
        // first(), deleteConfirm removes row 0, which leaves 3 rows with the cursor on "b".
        ds.setData(json("{\"entryAdded\":{\"rows\":[[4,\"d\"]]" + fields + "}"));
        assertEquals("d", ds.getAsStringValue("name"));
        ds.setData(json("{\"entryUpdated\":{\"rows\":[[9,\"z\"]]" + fields + "}"));
        assertEquals(9, ds.getAsIntegerValue("id", 0));
        ds.first();
        ds.setData(json("{\"deleteConfirm\":true}"));
        // "info" arrives through log with type INFO and also fires DATA_SAVED; "error" goes to the
        // error callback and sets error type 1.
        ds.setData(json("{\"info\":\"saved\",\"error\":\"bad\"}"));
        assertEquals(3, ds.size());
        assertEquals("b", ds.getAsStringValue("name"));
        assertTrue(events.containsAll(List.of("DATA_ADDED:3..3", "DATA_UPDATED:3..3", "BEFORE_DATA_DELETED:0..0",
            "DATA_DELETED:0..0", "INFO:saved", "DATA_SAVED", "error:bad")));
        assertEquals(1, ds.getErrorType());
    }

    @Test
    public void deletingRowsBeforeTheCursorKeepsItOnItsRow() {
        ds.setData(json(TABLE));
        // The delete range is fixed from the cursor at row 0. The listener then moves the cursor
        // to row 2, and after row 0 goes it sits at index 1, still on "c" and not past the end.
        beforeDelete = ds::last;
        ds.setData(json("{\"deleteConfirm\":true}"));
        assertEquals(2, ds.size());
        assertFalse(ds.isEof());
        assertEquals("c", ds.getAsStringValue("name"));
    }

    @Test
    public void anUpdateWithFewerRowsDeletesOnlyItsRange() {
        ds.setData(json("{\"rows\":[[1],[2],[3],[4],[5],[6]],\"fields\":[\"id\"]}"));
        ds.next();
        // The cursor is on id 2; an update with no rows removes just that one-row range, giving 5
        // rows with id 3 now at the cursor.
        ds.setData(json("{\"entryUpdated\":{\"rows\":[]}}"));
        assertEquals(5, ds.size());
        assertEquals(3, (int) ds.getAsIntegerValue("id"));
    }

    @Test
    public void documentFieldsFollowDottedPaths() {
        // Document rows are JSON objects: "_id" holding {"$oid":"x1"} reads as "x1", and dotted
        // names walk nested objects.
        ds.setData(json("{\"type\":\"document\",\"rows\":[{\"_id\":{\"$oid\":\"x1\"},\"name\":\"n\","
            + "\"address\":{\"city\":\"Paris\",\"geo\":{\"lat\":1.5}}}]}"));
        assertEquals(DatasetDataType.DOCUMENT, ds.getType());
        assertEquals("x1", ds.getFieldValue("_id"));
        assertEquals("Paris", ds.getAsStringValue("address.city"));
        assertEquals(1.5, ds.getAsDoubleValue("address.geo.lat"), 0);
        assertEquals(1.5, ds.getAsJsonValue("address.geo").getDouble("lat"), 0);
        // A missing key, or a path that goes through a plain string value, gives null rather than
        // an exception.
        assertNull(ds.getFieldValue("address.zip"));
        assertNull(ds.getFieldValue("name.first"));
    }
}
