/*
 * Declares the read interface for a record whose layout is given by a Schema, and renders any such
 * record as indented text. Subclasses supply the storage and every typed accessor; the base class
 * keeps only the Schema. The Schema's field count and each Field's name and dataType drive
 * toString. Rendering walks the fields by flat index, calls isNull first, then picks the accessor
 * that matches dataType, so a subclass's accessors must agree with the types the schema declares.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public abstract class AbstractStructuredBuffer {

    static final int HEADER_SIZE = 5;

    /**
     * Subclasses can reach this field directly; toString reads its field count and Field entries
     * on every call.
     */
    protected Schema schema;

    public AbstractStructuredBuffer(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    public abstract Object get(int fieldId);
    abstract void copyTo(ByteBuffer buffer);
    public abstract int size();

    public abstract boolean isNull(int fieldId);
    public abstract byte[] getByteArray(int fieldId);
    public abstract Byte getByteOrNull(int fieldId);
    /**
     * Most scalar types have three accessor forms: one declared to throw FieldHasNoValueException,
     * one that takes a valueIfNull fallback, and one that returns a boxed value or null.
     */
    public abstract byte getByte(int flatFieldId) throws FieldHasNoValueException;
    public abstract byte getByte(int fieldId, byte valueIfNull);
    public abstract float getFloat(int flatFieldId) throws FieldHasNoValueException;
    public abstract float getFloat(int fieldId, float valueIfNull);
    public abstract Float getFloatOrNull(int fieldId);
    public abstract float[] getFloatArray(int fieldId);
    public abstract double getDouble(int flatFieldId) throws FieldHasNoValueException;
    public abstract double getDouble(int fieldId, double valueIfNull);
    public abstract Double getDoubleOrNull(int fieldId);
    public abstract BigDecimal getDecimal(int fieldId);
    public abstract double[] getDoubleArray(int fieldId);
    public abstract int getInt(int flatFieldId) throws FieldHasNoValueException;
    public abstract int getInt(int fieldId, int valueIfNull);
    public abstract Integer getIntOrNull(int fieldId);
    public abstract int[] getIntArray(int fieldId);
    public abstract long getLong(int flatFieldId) throws FieldHasNoValueException;
    public abstract long getLong(int fieldId, long valueIfNull);
    public abstract Long getLongOrNull(int fieldId);
    public abstract long[] getLongArray(int fieldId);
    public abstract short getShort(int flatFieldId) throws FieldHasNoValueException;
    public abstract short getShort(int fieldId, short valueIfNull);
    public abstract Short getShortOrNull(int fieldId);
    public abstract short[] getShortArray(int fieldId);
    public abstract String getString(int fieldId);
    public abstract boolean getBoolean(int flatFieldId) throws FieldHasNoValueException;
    public abstract boolean getBoolean(int fieldId, boolean valueIfNull);
    public abstract Boolean getBooleanOrNull(int fieldId);
    public abstract boolean[] getBooleanArray(int fieldId);
    public abstract long getTimestamp(int flatFieldId) throws FieldHasNoValueException;
    public abstract long getTimestamp(int fieldId, long valueIfNull);
    public abstract Long getTimestampOrNull(int fieldId);
    public abstract long[] getTimestampArray(int fieldId);
    public abstract Date getDate(int flatFieldId);
    public abstract Date[] getDateArray(int fieldId);
    public abstract StructuredBuffer toMutableBuffer();
    public abstract AbstractStructuredBuffer getStructuredBuffer(int flatSBFieldId);
    public abstract AbstractStructuredBuffer getStructuredBuffer(int fieldId, Schema schema);
    public abstract AbstractStructuredBuffer[] getStructuredBufferArray(int fieldId);
    public abstract AbstractStructuredBuffer[] getStructuredBufferArray(int fieldId, Schema schema);
    public abstract ByteBuffer toByteBuffer();
    public abstract ByteBuffer toPacketByteBuffer(int dataPacketSize);

    /**
     * Builds one line per schema field in the form name = value, with NULL for empty fields,
     * wrapped in braces. For example, an INT field id holding 7 and a STRING field name holding
     * a"b give {, then     id = 7, then     name = "a\"b", then }. Types with no case below, such
     * as NULL and CURSOR, print nothing after the equals sign.
     */
    private String toString(String baseSpacing) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        // Each field line is indented four spaces deeper than the closing brace, which uses
        // baseSpacing alone.
        String levelSpacing = "    " + baseSpacing;

        Field f;
        DateFormat df = null;
        // The field count is read once before the loop, and each flat index is passed to both
        // isNull and the typed getter.
        for (int flatIndex = 0, s = schema.getNumOfFields(); flatIndex < s; flatIndex++) {
            f = schema.getField(flatIndex);
            sb.append(levelSpacing).append(f.name).append(" = ");
            // isNull has already been checked, so the code calls the overloads that take a
            // fallback, not the ones declared to throw.
            if (!isNull(flatIndex)) {
                switch (f.dataType) {
                    case BOOLEAN:
                        sb.append(getBoolean(flatIndex, false));
                        break;
                    case BYTE:
                        sb.append(getByte(flatIndex, (byte) 0));
                        break;
                    case SHORT:
                        sb.append(getShort(flatIndex, (short) 0));
                        break;
                    case INT:
                        sb.append(getInt(flatIndex, 0));
                        break;
                    // TIMESTAMP shares the LONG branch, so it prints as a raw millisecond number
                    // rather than a formatted date.
                    case TIMESTAMP:
                    case LONG:
                        sb.append(getLong(flatIndex, 0L));
                        break;
                    case DATE:
                        // The formatter is created lazily, at most once per call, and DATE and
                        // DATE_ARRAY fields share it. It uses the default locale with a short date
                        // style and a medium time style.
                        if (df == null) {
                            df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                        }
                        sb.append(df.format(getDate(flatIndex)));
                        break;
                    case FLOAT:
                        sb.append(getFloat(flatIndex, 0f));
                        break;
                    case DOUBLE:
                        sb.append(getDouble(flatIndex, 0d));
                        break;
                    case DECIMAL:
                        sb.append(getDecimal(flatIndex));
                        break;
                    case STRING:
                        sb.append("\"");
                        // Embedded double quotes are escaped so the quoted value stays unambiguous
                        // in the output.
                        sb.append(getString(flatIndex).replace("\"", "\\\""));
                        sb.append("\"");
                        break;
                    case BOOLEAN_ARRAY:
                        sb.append(Arrays.toString(getBooleanArray(flatIndex)));
                        break;
                    case DOUBLE_ARRAY:
                        sb.append(Arrays.toString(getDoubleArray(flatIndex)));
                        break;
                    case FLOAT_ARRAY:
                        sb.append(Arrays.toString(getFloatArray(flatIndex)));
                        break;
                    case BYTE_ARRAY:
                        sb.append(Arrays.toString(getByteArray(flatIndex)));
                        break;
                    case SHORT_ARRAY:
                        sb.append(Arrays.toString(getShortArray(flatIndex)));
                        break;
                    case INT_ARRAY:
                        sb.append(Arrays.toString(getIntArray(flatIndex)));
                        break;
                    case TIMESTAMP_ARRAY:
                        sb.append(Arrays.toString(getTimestampArray(flatIndex)));
                        break;
                    case LONG_ARRAY:
                        sb.append(Arrays.toString(getLongArray(flatIndex)));
                        break;
                    case DATE_ARRAY:
                        Date[] dateArray = getDateArray(flatIndex);
                        if (df == null) {
                            df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                        }
                        sb.append("[");
                        // Dates are joined by hand, not with Arrays.toString, so each element goes
                        // through the same formatter as a single DATE field.
                        for (int d = 0; d < dateArray.length; d++) {
                            sb.append(d == 0 ? "" : ", ").append(df.format(dateArray[d]));
                        }
                        sb.append("]");
                        break;
                    // Nested buffers are not expanded; only a fixed marker is printed for them.
                    case STRUCTURED_BUFFER:
                        sb.append("[ STRUCTURED BUFFER ]");
                        break;
                    case STRUCTURED_BUFFER_ARRAY:
                        sb.append("[ STRUCTURED BUFFER ARRAY ]");
                        break;
                }
            } else {
                sb.append("NULL");
            }
            sb.append("\n");
        }

        // The closing brace goes at the caller's base indentation, and no newline follows it.
        sb.append(baseSpacing).append('}');
        return sb.toString();
    }

    @Override
    public String toString() {
        // The top level starts with no indentation.
        return toString("");
    }
}
