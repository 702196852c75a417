/*
 * Exercises structured records: a StructuredBuffer is built from a Schema and encoded, and
 * StructuredByteBuffer and the view classes decode it field by field, by index. The tests cover
 * joined schemas, null fields, type checks on getters and setters, nested records, packet framing,
 * byte order, hand-built layouts, and the reversed view that fills its buffer from the end.
 */
package com.lanmeza.utils.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class StructuredBufferTest {

    private static Field f(String name, DataType type) {
        return new Field(name, type);
    }

    /**
     * Passes only when r throws an instance of type; no exception, or one of another type, fails
     * the test with the exception's text.
     */
    private static void assertThrows(Class<? extends Throwable> type, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            assertTrue(t.toString(), type.isInstance(t));
            return;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void encodedRecordDecodesFieldByField() {
        Schema schema = new Schema(f("id", DataType.INT), f("name", DataType.STRING), f("none", DataType.LONG))
            .joinWith(new Schema(f("amount", DataType.DECIMAL), f("at", DataType.TIMESTAMP),
                f("ints", DataType.INT_ARRAY), f("doubles", DataType.DOUBLE_ARRAY)));
        // Joined fields follow the first schema's three, so at is index 4 and the indices run from
        // 0 to 6.
        assertEquals(4, schema.getFieldIndex("at"));
        // Field 2 is never set, which the null checks below rely on.
        StructuredBuffer sb = new StructuredBuffer(schema)
            .set(0, 7).set(1, "héllo").set(3, new BigDecimal("-123.45")).set(4, 1600000000123L)
            .set(5, new int[] {1, -2}).set(6, new double[] {2.5});

        StructuredByteBuffer read = new StructuredByteBuffer(schema, sb.toByteBuffer());
        assertEquals(sb.size(), read.size());
        assertEquals(7, read.getInt(0));
        assertEquals("héllo", read.getString(1));
        assertTrue(read.isNull(2));
        // Reading an unset field with a default gives the default; without one, as below, it
        // throws.
        assertEquals(99L, read.getLong(2, 99L));
        assertEquals(new BigDecimal("-123.45"), read.getDecimal(3));
        assertEquals(1600000000123L, read.getLong(4));
        assertEquals(Long.valueOf(1600000000123L), read.getLongOrNull(4));
        assertEquals(new Date(1600000000123L), read.getDate(4));
        // Array getters convert, so the INT_ARRAY and DOUBLE_ARRAY fields both read as floats.
        assertArrayEquals(new float[] {1f, -2f}, read.getFloatArray(5), 0f);
        assertArrayEquals(new float[] {2.5f}, read.getFloatArray(6), 0f);
        assertTrue(read.toString().contains("at = 1600000000123\n"));
        assertEquals(1600000000123L, read.toMutableBuffer().getLong(4));
        assertThrows(FieldHasNoValueException.class, () -> read.getLong(2));
        // A getter of the wrong type for a field is rejected, here getInt on the STRING field.
        assertThrows(IllegalArgumentException.class, () -> read.getInt(1));
    }

    @Test
    public void nestedRecordsAndPacketFraming() {
        Schema inner = new Schema(f("v", DataType.SHORT));
        Schema outer = new Schema(f("one", DataType.STRUCTURED_BUFFER), f("many", DataType.STRUCTURED_BUFFER_ARRAY));
        StructuredBuffer sb = new StructuredBuffer(outer)
            .set(0, new StructuredBuffer(inner).set(0, (short) 1))
            .set(1, new AbstractStructuredBuffer[] {new StructuredBuffer(inner).set(0, (short) 2), new StructuredBuffer(inner).set(0, (short) 3)});

        ByteBuffer packet = sb.toPacketByteBuffer(42);
        assertEquals(DataPacketStatics.HEADER, packet.getShort());
        // The length equals the body size plus 4, the size of the int type that is read next.
        assertEquals(sb.size() + 4, packet.getInt());
        assertEquals(42, packet.getInt());
        // The reader starts at the packet's current position, right after the 10 header bytes (2 +
        // 4 + 4).
        StructuredByteBuffer read = new StructuredByteBuffer(outer, packet);
        assertEquals(1, read.getStructuredBuffer(0, inner).getShort(0));
        StructuredByteBuffer[] many = read.getStructuredBufferArray(1, inner);
        assertEquals(3, many[1].getShort(0));
        // Without the inner schema the nested record cannot be read.
        assertThrows(UnknownSchema.class, () -> read.getStructuredBuffer(0).getShort(0));
        // A NULL field takes no value.
        assertThrows(IllegalArgumentException.class, () -> new StructuredBuffer(new Schema(f("n", DataType.NULL))).set(0, 1));
    }

    @Test
    public void stringsAreReadInTheBackingBuffersByteOrder() {
        Schema schema = new Schema(f("id", DataType.INT), f("name", DataType.STRING));
        StructuredBuffer sb = new StructuredBuffer(schema).set(0, 7).set(1, "héllo");
        ByteBuffer little = ByteBuffer.allocate(sb.size()).order(ByteOrder.LITTLE_ENDIAN);
        // copyTo writes into a little-endian buffer, and the reader follows that order for both
        // the int and the string.
        sb.copyTo(little);
        little.flip();
        StructuredByteBuffer read = new StructuredByteBuffer(schema, little);
        assertEquals(7, read.getInt(0));
        assertEquals("héllo", read.getString(1));
        // Re-encoding the view and reading it again keeps the string intact.
        assertEquals("héllo", new StructuredByteBuffer(schema, read.toByteBuffer()).getString(1));
    }

    @Test
    public void nestedRecordToByteBufferHoldsJustThatRecord() {
        Schema inner = new Schema(f("v", DataType.SHORT));
        Schema outer = new Schema(f("id", DataType.INT), f("one", DataType.STRUCTURED_BUFFER));
        StructuredByteBuffer nested = new StructuredByteBuffer(outer, new StructuredBuffer(outer)
            .set(0, 5).set(1, new StructuredBuffer(inner).set(0, (short) 9)).toByteBuffer()).getStructuredBuffer(1, inner);
        ByteBuffer bytes = nested.toByteBuffer();
        // The extracted bytes are exactly the nested record's size, with none of the outer fields.
        assertEquals(nested.size(), bytes.remaining());
        assertEquals(9, new StructuredByteBuffer(inner, bytes).getShort(0));
    }

    @Test
    public void mutableViewWritesARecordTheViewReadsBack() {
        Schema schema = new Schema(f("id", DataType.INT), f("name", DataType.STRING), f("amount", DataType.DECIMAL),
            f("at", DataType.TIMESTAMP), f("flag", DataType.BOOLEAN));
        MutableStructuredByteBufferView view = new MutableStructuredByteBufferView(schema);
        // Fields can be set in any order; the string is set before the int that comes first in the
        // schema.
        view.setString(1, "ab");
        view.setInt(0, 5);
        view.setDecimal(2, new BigDecimal("123.45"));
        view.setTimestamp(3, 77L);
        // setInt on the BOOLEAN field is rejected, which leaves field 4 unset and null below.
        assertThrows(IllegalArgumentException.class, () -> view.setInt(4, 1));

        assertEquals(5, view.getInt(0));
        assertEquals("ab", view.getString(1));
        assertEquals(new BigDecimal("123.45"), view.getDecimal(2));
        assertEquals(77L, view.getLong(3));
        assertEquals(Long.valueOf(77L), view.getLongOrNull(3));
        assertTrue(view.isNull(4));
        assertTrue(view.toString().contains("at = 77\n"));
    }

    @Test
    public void viewReadsArraysOfAHandBuiltRecord() {
        // bitmap (all present), two offset slots, then the INT_ARRAY and DOUBLE_ARRAY data
        MutableByteBufferView bytes = new MutableByteBufferView(0);
        bytes.put((byte) 0);
        bytes.putInt(9);
        // Offsets: the 1-byte bitmap plus two 4-byte slots puts the ints at 9; two 4-byte ints put
        // the doubles at 17; one double ends the buffer at 25.
        bytes.putInt(17);
        bytes.putInt(1);
        bytes.putInt(-2);
        bytes.putDouble(2.5);
        StructuredByteBufferView<ByteBufferView> view =
            new StructuredByteBufferView<>(new Schema(f("ints", DataType.INT_ARRAY), f("doubles", DataType.DOUBLE_ARRAY)));
        view.setViewBuffer(bytes, 0, bytes.getLimit());

        // The data carries the element counts only through the offsets and the limit: (17 - 9) / 4
        // = 2 ints and (25 - 17) / 8 = 1 double.
        assertArrayEquals(new long[] {1, -2}, view.getLongArray(0));
        assertArrayEquals(new float[] {1f, -2f}, view.getFloatArray(0), 0f);
        assertArrayEquals(new float[] {2.5f}, view.getFloatArray(1), 0f);
        // A DOUBLE_ARRAY does not read as longs, and a schema with no fields is rejected.
        assertThrows(IllegalArgumentException.class, () -> view.getLongArray(1));
        assertThrows(IllegalArgumentException.class, () -> new StructuredByteBufferView<>(new Schema()));
    }

    @Test
    public void reversedViewFillsFromTheEnd() {
        ReversedMutableByteBufferView rev = new ReversedMutableByteBufferView(32);
        rev.putBoolean(true);
        rev.putDecimal(new BigDecimal("12.34"));
        rev.putDate(new Date(1234L));
        rev.putString("ab");
        // Written back to front, the four values take 22 of the 32 bytes; read from the start, the
        // string is at 0 to 3, the date at 4 to 11, the decimal at 12 to 20 and the boolean at 21.
        assertEquals(22, rev.getLimit());
        // The offset counts back from the end: the 1 boolean byte plus the 9 decimal bytes come
        // before the date in write order, so 10 addresses the date.
        rev.setDate(10, new Date(5678L));

        MutableByteBufferView dest = new MutableByteBufferView(22);
        rev.copyBufferTo(dest, 0);
        // copyBufferTo fills dest with the same 22 bytes that copyBuffer returns.
        assertArrayEquals(rev.copyBuffer(), dest.getByteArray());
        ByteBufferView read = new ByteBufferView(rev.copyBuffer());
        assertEquals("ab", read.getString(0, 4));
        assertEquals(new Date(5678L), read.getDate(4));
        assertEquals(new BigDecimal("12.34"), read.getDecimal(12));
        assertTrue(read.getBoolean(21));
    }

    @Test
    public void timestampArraysCopyAndPrint() {
        Schema schema = new Schema(f("times", DataType.TIMESTAMP_ARRAY));
        StructuredByteBuffer read = new StructuredByteBuffer(schema,
            new StructuredBuffer(schema).set(0, new long[] {5, 6}).toByteBuffer());
        assertArrayEquals(new long[] {5, 6}, read.toMutableBuffer().getTimestampArray(0));
        // toString prints a timestamp array as its plain long values.
        assertTrue(read.toString(), read.toString().contains("times = [5, 6]\n"));
    }

    @Test
    public void reversedViewPutsAnArrayTailBeforeItsData() {
        ReversedMutableByteBufferView rev = new ReversedMutableByteBufferView(15);
        byte[] stored = new byte[12];
        Arrays.fill(stored, (byte) 1);
        rev.put(stored);
        // Only the tail from index 1, {8, 7, 6}, is stored, and it lands before the 12 bytes
        // written earlier: 12 + 3 = 15.
        rev.put(new byte[] {9, 8, 7, 6}, 1);
        assertEquals(15, rev.getLimit());
        assertArrayEquals(new byte[] {8, 7, 6, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, rev.getByteArray());
    }
}
