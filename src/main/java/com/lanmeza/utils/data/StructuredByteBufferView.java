/*
 * Reads typed values out of one record stored in a ByteBufferView, without copying the record. The
 * record starts with a null bitmap, then fixed-size field values, then one 4-byte start-offset
 * slot per variable-length field, then the variable-length data. The constructor computes each
 * field's offset from the schema once into fieldMap, and setViewBuffer or setViewBoundaries then
 * points the view at a record, so one instance can be moved across many records of the same
 * schema. Every getter first checks the null bit, then checks the field's declared DataType, then
 * reads at startPos plus the field's offset, widening or converting where the type allows.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Read only byte buffer view over an existing structured buffer
 * <br/>
 * <pre>
 * -> If all fields are pre-defined length type
 * =======|======|------|------|------|------|------|------|------|------|------|------|------|
 *        |FiledBitMap|   Field 0   |   Field 1   |   Field 2   |   Field 3   ...
 *        |   (n bits)|             |             |             |
 * =======|======|------|------|------|------|------|------|------|------|------|------|------|
 *
 * -> If the schema has variable length fields
 * =====|=======|------|------|------|------|------|------|======|----------|----------|----------|
 *      |FiledBit|     Field 0        |Field Data|   Field 1   |Field 1 Data|  Field 1 |   Field 2   |Field 2   |Field 2   |
 *      |  Map   |<Data Start Offset> |          |<Data Start> |            |<Data End>|<Data Start> |Data      |<Data End>|
 * =====|=======|------|------|------|------|------|------|======|----------|----------|----------|
 *
 * fieldBitMap layout: Min(1 byte)      Max(((schema.numOfFields - 1) / 8) + 1 bytes)
 *   The least-significant bit gives access to the first field.
 *   A 1 means the field is null.
 * </pre>
 */
public class StructuredByteBufferView<T extends ByteBufferView> extends AbstractStructuredBuffer {
    
    /** References the view on the existing structured byte buffer */
    protected T buffer;

    /**
     * Build a field map for faster access of non-null fields.
     * <br>Data is stored depending on field type.
     * <br>The fields first stores the "fixed length type fields" then the "variable length fields".
     * <pre>
     * * Structure of the field store:
     * Field1Pos = a + fieldData0.length
     * Field2Pos = a + fieldData0.length + fieldData1.length
     * FieldNPos = a + fieldData0.length + ... + fieldDataN.length
     * </pre>
     */
    protected final int[] fieldMap;
    
    /** Stores number of bytes used by field bitmap in a view */
    protected final int fieldBitMapSize;
    
    /** Structured buffer view offset [startPos, endPos) */
    protected int startPos;
    /**
     * Exclusive end of the record in the underlying buffer; it is also taken as the end of the
     * data of the last variable-length field, so it must be exact rather than an upper bound.
     */
    protected int endPos;
    
    /**
     * If the schema include variable length fields,
     * the value is the position where variable field data begins.
     */
    protected final int varLenFieldDataStartPos;
    
    /**
     * Only computes the layout; buffer stays null until setViewBuffer is called, so any getter
     * used before that fails with a NullPointerException on the first buffer access.
     */
    public StructuredByteBufferView(Schema schema) {
        super(schema);
        
        // The field count sizes both the offset table and the null bitmap below, so an empty
        // schema is rejected before anything is allocated.
        int numOfFields = schema.getNumOfFields();
        if (numOfFields == 0)
            throw new IllegalArgumentException("Schema must have at least one field.");
        
        // Holds one offset per schema field, indexed by field index and relative to startPos, so
        // the same table serves every record the view is pointed at.
        this.fieldMap = new int[numOfFields];
        // One bitmap bit per field, rounded up to whole bytes: 8 fields give 7 / 8 + 1 = 1 byte, 9
        // fields give 8 / 8 + 1 = 2 bytes, 17 fields give 3 bytes.
        this.fieldBitMapSize = (numOfFields - 1) / 8 + 1;
        
        // Must follow the bitmap size assignment because buildFieldMap starts laying out fields
        // right after the bitmap; the returned value is where the variable-length data area
        // begins.
        this.varLenFieldDataStartPos = buildFieldMap();
    }
    
    /**
     * Fills fieldMap in two passes, so all fixed-size fields come first in schema index order,
     * then all variable-length slots in schema index order, whatever their order in the schema.
     * Example: fields (fixed size 4, variable, fixed size 8) with a 1-byte bitmap give offsets 1,
     * 13 and 5, and 17 is returned.
     */
    private int buildFieldMap() {
        int numOfFields = schema.getNumOfFields();
        
        // Offsets start right after the null bitmap, so field 0 of an 8-field schema sits at
        // offset 1.
        int pos = fieldBitMapSize;
                
        // Add pre defined length typed fields first
        for (int i = 0; i < numOfFields; i++) {
            DataType fieldType = schema.getField(i).dataType;
            // First pass handles only fixed-size types; their value sits directly at the offset
            // and occupies fieldType.size bytes.
            if (fieldType.variableLength == false) {
                fieldMap[i] = pos;
                // The next fixed field starts right after this one, so fixed values are packed
                // with no padding or alignment.
                pos += fieldType.size;
            }
        }
        
        // Variable length fields: each stores a 4 byte data start offset
        for (int i = 0; i < numOfFields; i++) {
            // Second pass starts where the last fixed-size value ended.
            DataType fieldType = schema.getField(i).dataType;
            if (fieldType.variableLength == true) {
                // For a variable-length field the offset points at a 4-byte slot, not at the data;
                // the slot holds the data start relative to startPos.
                fieldMap[i] = pos;
                // Every slot is 4 bytes, read with getInt, which matches the int offsets the view
                // works with.
                pos += 4;
            }
        }
        
        // The offset just past the last slot; with no variable-length fields it equals the end of
        // the fixed area.
        return pos;
    }
    
    /**
     * Attaches the view to a buffer and a record range; the layout in fieldMap is kept, so the new
     * record must follow the same schema.
     */
    public void setViewBuffer(T buffer, int startPos, int endPos) {
        this.buffer = buffer;
        this.startPos = startPos;
        this.endPos = endPos;
    }
    
    /**
     * Moves the view to another record in the buffer already attached; only the range changes, so
     * setViewBuffer must have been called first.
     */
    public void setViewBoundaries(int startPos, int endPos) {
        this.startPos = startPos;
        this.endPos = endPos;
    }
    
    public T getViewBuffer() {
        return buffer;
    }
    
    @Override
    public int size() {
        // Number of bytes of the record, bitmap and variable data included, because the range is
        // half-open.
        return endPos - startPos;
    }

    @Override
    public boolean isNull(int fieldIndex) {
        // Field i maps to bit i % 8 of bitmap byte i / 8; field 10 uses byte 1 and mask 1 << 2 =
        // 4, and a set bit means null.
        int byteIndex = fieldIndex / 8;
        // The bitmap is read at startPos, so it always belongs to the current record; fieldIndex
        // is not range-checked here, and a large index reads past the bitmap.
        return ((1 << (fieldIndex % 8)) & buffer.get(startPos + byteIndex)) != 0;
    }
    
    /**
     * Returns the absolute position of a variable-length field's data by reading its slot.
     */
    private int getVarLenFieldStartPos(int fieldIndex) {
        int pos = startPos + fieldMap[fieldIndex];
        // The stored offset is relative to the record, so startPos is added again; a slot value of
        // 40 in a record at 1000 gives 1040.
        return startPos + buffer.getInt(pos);
    }
    
    /**
     * Finds where a variable-length field's data ends, taking the data of consecutive slots as
     * contiguous and in slot order, so one field's end is the next field's start.
     */
    private int getVarLenFieldEndPos(int fieldIndex) {
        // Points at the slot following this field's slot.
        int pos = startPos + fieldMap[fieldIndex] + 4;
        
        // With slots at 13 and 17 and varLenFieldDataStartPos 21, field at 13 gives 17 < 21 and
        // reads the next slot; field at 17 gives 21, not less, so it is the last one. The next
        // slot is read whether or not that field is null, so a writer must still fill it.
        if (pos - startPos < varLenFieldDataStartPos) { // Not last variable length field
            return startPos + buffer.getInt(pos);
        } else {
            // The last variable-length field runs to the end of the record, so its length comes
            // from the view range, not from a stored value.
            return endPos;
        }
    }
    
    @Override
    public Object get(int fieldIndex) {
        // Dispatches on the declared type and returns a boxed value, an array or null; null fields
        // come back as null through the OrNull and array getters rather than as an exception.
        DataType fieldType = schema.getField(fieldIndex).dataType;
        switch (fieldType) {
            // A NULL-typed field has no storage, so its bitmap bit is not consulted.
            case NULL:              return null;
            case BOOLEAN:           return getBooleanOrNull(fieldIndex);
            case BYTE:              return getByteOrNull(fieldIndex);
            case SHORT:             return getShortOrNull(fieldIndex);
            case INT:               return getIntOrNull(fieldIndex);
            case LONG:              return getLongOrNull(fieldIndex);
            case TIMESTAMP:         return getTimestampOrNull(fieldIndex);
            // DATE is returned as a java.util.Date, while TIMESTAMP is returned as a raw Long.
            case DATE:              return getDate(fieldIndex);

            case FLOAT:             return getFloatOrNull(fieldIndex);
            case DOUBLE:            return getDoubleOrNull(fieldIndex);
            case DECIMAL:           return getDecimal(fieldIndex);

            case STRING:            return getString(fieldIndex);
                
            case BOOLEAN_ARRAY:     return getBooleanArray(fieldIndex);
            case BYTE_ARRAY:        return getByteArray(fieldIndex);
            case SHORT_ARRAY:       return getShortArray(fieldIndex);
            case INT_ARRAY:         return getIntArray(fieldIndex);
            case LONG_ARRAY:        return getLongArray(fieldIndex);
            case FLOAT_ARRAY:       return getFloatArray(fieldIndex);
            case DOUBLE_ARRAY:      return getDoubleArray(fieldIndex);
            case DATE_ARRAY:        return getDateArray(fieldIndex);
            case TIMESTAMP_ARRAY:   return getTimestampArray(fieldIndex);

            case STRUCTURED_BUFFER:         return getStructuredBuffer(fieldIndex);
            case STRUCTURED_BUFFER_ARRAY:   return getStructuredBufferArray(fieldIndex);

            // Reached for any enum constant not listed above, for example one added to DataType
            // without a branch here.
            default:                throw new UnknownDataTypeException("Unknown data type " + fieldType.name());
        }
    }

    /**
     * Returns defaultValue for a null field; BOOLEAN, BYTE and SHORT are widened with sign
     * extension, so a stored byte 0xFF gives -1, and every other type, including LONG and
     * variable-length ones, throws IllegalArgumentException.
     */
    @Override
    public int getInt(int fieldIndex, int defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        // A variable-length field never reaches the switch, so its slot is not misread as a
        // number.
        if (fieldType.variableLength == false) {
            // Fixed-size values are read directly at their offset; no slot indirection is
            // involved.
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case INT:       return buffer.getInt(pos);
            }
        }
        
        // All other types can't be converted into int
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Integer.");
    }
    
    /**
     * Same conversions as the defaulting variant, but a null field raises FieldHasNoValueException
     * carrying the schema field's name.
     */
    @Override
    public int getInt(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case INT:       return buffer.getInt(pos);
            }
        }
        
        // All other types can't be converted into int
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Integer.");
    }

    /**
     * Returns null for a null field; the casts box the widened value as Integer instead of letting
     * the byte or short result box to Byte or Short.
     */
    @Override
    public Integer getIntOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return (int) buffer.get(pos);
                case BYTE:      return (int) buffer.get(pos);
                case SHORT:     return (int) buffer.getShort(pos);
                case INT:       return buffer.getInt(pos);
            }
        }
        
        // All other types can't be converted into int
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Integer.");
    }

    /**
     * Accepts only types no wider than short, so INT is refused even when the stored value would
     * fit; a null field yields defaultValue.
     */
    @Override
    public short getShort(int fieldIndex, short defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
            }
        }
        
        // All other types can't be converted into short
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Short.");
    }
    
    /**
     * Null raises FieldHasNoValueException; BOOLEAN and BYTE are sign-extended into the short
     * result.
     */
    @Override
    public short getShort(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
            }
        }
        
        // All other types can't be converted into short
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Short.");
    }

    /**
     * The explicit casts make the byte reads box as Short; without them the ternary-free return
     * would still need a Short, not a Byte.
     */
    @Override
    public Short getShortOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return (short) buffer.get(pos);
                case BYTE:      return (short) buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
            }
        }
        
        // All other types can't be converted into short
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Short.");
    }

    /**
     * Only BOOLEAN and BYTE are accepted, both read as the single stored byte; a null field yields
     * defaultValue.
     */
    @Override
    public byte getByte(int fieldIndex, byte defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
            }
        }
        
        // All other types can't be converted into byte
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Byte.");
    }
    
    /**
     * Null raises FieldHasNoValueException naming the field; the byte is returned as stored.
     */
    @Override
    public byte getByte(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];
            
            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
            }
        }

        // All other types can't be converted into byte
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Byte.");
    }

    /**
     * Returns null for a null field, otherwise the stored byte boxed as Byte.
     */
    @Override
    public Byte getByteOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
            }
        }
        
        // All other types can't be converted into byte
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Byte.");
    }

    /**
     * Any nonzero stored value is true, so a BYTE of 2 or an INT of -1 both give true; LONG and
     * floating types are refused.
     */
    @Override
    public boolean getBoolean(int fieldIndex, boolean defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos) != 0;
                case BYTE:      return buffer.get(pos) != 0;
                case SHORT:     return buffer.getShort(pos) != 0;
                case INT:       return buffer.getInt(pos) != 0;
            }
        }
        
        // All other types can't be converted into boolean
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Boolean.");
    }
    
    /**
     * Same nonzero rule; a null field raises FieldHasNoValueException.
     */
    @Override
    public boolean getBoolean(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos) != 0;
                case BYTE:      return buffer.get(pos) != 0;
                case SHORT:     return buffer.getShort(pos) != 0;
                case INT:       return buffer.getInt(pos) != 0;
            }
        }
        
        // All other types can't be converted into boolean
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Boolean.");
    }

    /**
     * Returns null for a null field, otherwise the nonzero test boxed as Boolean.
     */
    @Override
    public Boolean getBooleanOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos) != 0;
                case BYTE:      return buffer.get(pos) != 0;
                case SHORT:     return buffer.getShort(pos) != 0;
                case INT:       return buffer.getInt(pos) != 0;
            }
        }
        
        // All other types can't be converted into boolean
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Boolean.");
    }
    
    /**
     * Widens BOOLEAN, BYTE, SHORT and INT with sign extension; TIMESTAMP is returned as its raw
     * stored long, while DATE is not accepted here and throws.
     */
    @Override
    public long getLong(int fieldIndex, long defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case INT:       return buffer.getInt(pos);
                // LONG and TIMESTAMP share the same 8-byte read.
                case LONG: case TIMESTAMP: return buffer.getLong(pos);
            }
        }
        
        // All other types can't be converted into long
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Long.");
    }
    
    /**
     * Null raises FieldHasNoValueException; conversions match the defaulting variant.
     */
    @Override
    public long getLong(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case INT:       return buffer.getInt(pos);
                case LONG: case TIMESTAMP: return buffer.getLong(pos);
            }
        }
        
        // All other types can't be converted into long
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Long.");
    }

    /**
     * The casts to long box each narrower read as Long; null yields null.
     */
    @Override
    public Long getLongOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return (long) buffer.get(pos);
                case BYTE:      return (long) buffer.get(pos);
                case SHORT:     return (long) buffer.getShort(pos);
                case INT:       return (long) buffer.getInt(pos);
                case LONG: case TIMESTAMP: return buffer.getLong(pos);
            }
        }
        
        // All other types can't be converted into long
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Long.");
    }
    
    /**
     * Accepts TIMESTAMP and DATE, which share one 8-byte encoding, and returns the stored long
     * unchanged; other types throw before any read.
     */
    @Override
    public long getTimestamp(int fieldIndex, long defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (fieldType != DataType.TIMESTAMP && fieldType != DataType.DATE)
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Timestamp.");
        
        // No variableLength test is needed because only the two accepted types get this far.
        int pos = startPos + fieldMap[fieldIndex];
        return buffer.getLong(pos);
    }
    
    /**
     * Null raises FieldHasNoValueException; otherwise the stored long of a TIMESTAMP or DATE
     * field.
     */
    @Override
    public long getTimestamp(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (fieldType != DataType.TIMESTAMP && fieldType != DataType.DATE)
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Timestamp.");
        
        int pos = startPos + fieldMap[fieldIndex];
        return buffer.getLong(pos);
    }

    /**
     * Null yields null; otherwise the stored long boxed as Long.
     */
    @Override
    public Long getTimestampOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (fieldType != DataType.TIMESTAMP && fieldType != DataType.DATE)
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Timestamp.");
        
        int pos = startPos + fieldMap[fieldIndex];
        return buffer.getLong(pos);
    }

    /**
     * There is no throwing or defaulting variant: a null field returns null.
     */
    @Override
    public Date getDate(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType != DataType.DATE && fieldType != DataType.TIMESTAMP)
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Date.");
        
        int pos = startPos + fieldMap[fieldIndex];
        // The stored long goes to Date(long), which reads it as milliseconds since the epoch, so
        // TIMESTAMP and DATE fields give the same kind of Date.
        return new Date(buffer.getLong(pos));
    }

    /**
     * Widens BOOLEAN, BYTE, SHORT, INT and FLOAT exactly; LONG is not in the accepted set and
     * throws.
     */
    @Override
    public double getDouble(int fieldIndex, double defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case INT:       return buffer.getInt(pos);
                // A float widens to double without loss, so 0.1f comes back as
                // 0.10000000149011612.
                case FLOAT:     return buffer.getFloat(pos);
                case DOUBLE:    return buffer.getDouble(pos);
            }
        }
        
        // All other types can't be converted into double
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Double.");
    }
    
    /**
     * Null raises FieldHasNoValueException; conversions match the defaulting variant.
     */
    @Override
    public double getDouble(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case INT:       return buffer.getInt(pos);
                case FLOAT:     return buffer.getFloat(pos);
                case DOUBLE:    return buffer.getDouble(pos);
            }
        }
        
        // All other types can't be converted into double
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Double.");
    }

    /**
     * The casts box each read as Double instead of Byte, Short, Integer or Float.
     */
    @Override
    public Double getDoubleOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return (double) buffer.get(pos);
                case BYTE:      return (double) buffer.get(pos);
                case SHORT:     return (double) buffer.getShort(pos);
                case INT:       return (double) buffer.getInt(pos);
                case FLOAT:     return (double) buffer.getFloat(pos);
                case DOUBLE:    return buffer.getDouble(pos);
            }
        }
        
        // All other types can't be converted into double
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Double.");
    }

    /**
     * Accepts only types that fit a float exactly, so INT is refused; a null field yields
     * defaultValue.
     */
    @Override
    public float getFloat(int fieldIndex, float defaultValue) {
        if (isNull(fieldIndex)) {
            return defaultValue;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case FLOAT:     return buffer.getFloat(pos);
            }
        }
        
        // All other types can't be converted into float
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Float.");
    }
    
    /**
     * Null raises FieldHasNoValueException; BOOLEAN, BYTE and SHORT convert exactly.
     */
    @Override
    public float getFloat(int fieldIndex) throws FieldHasNoValueException {
        if (isNull(fieldIndex)) {
            throw new FieldHasNoValueException(schema.getField(fieldIndex).name);
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return buffer.get(pos);
                case BYTE:      return buffer.get(pos);
                case SHORT:     return buffer.getShort(pos);
                case FLOAT:     return buffer.getFloat(pos);
            }
        }
        
        // All other types can't be converted into float
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Float.");
    }

    /**
     * The casts box each read as Float; null yields null.
     */
    @Override
    public Float getFloatOrNull(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType.variableLength == false) {
            int pos = startPos + fieldMap[fieldIndex];

            switch (fieldType) {
                case BOOLEAN:   return (float) buffer.get(pos);
                case BYTE:      return (float) buffer.get(pos);
                case SHORT:     return (float) buffer.getShort(pos);
                case FLOAT:     return buffer.getFloat(pos);
            }
        }
        
        // All other types can't be converted into float
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Float.");
    }

    /**
     * Returns null for a null field and refuses any type other than DECIMAL.
     */
    @Override
    public BigDecimal getDecimal(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType!= DataType.DECIMAL) {
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into Float.");
        }
        
        int pos = startPos + fieldMap[fieldIndex];
        
        // One byte scale followed by the unscaled long value
        byte scale = buffer.get(pos);
        // The unscaled value follows the one-byte scale, so a decimal field takes 9 bytes from its
        // offset.
        long unscaled = buffer.getLong(pos + 1);
        // Scale shifts the decimal point left: unscaled 12345 with scale 2 gives 123.45, and a
        // negative scale moves the point right, so scale -2 gives 1234500.
        return new BigDecimal(unscaled).movePointLeft(scale);
    }
    
    @Override
    public AbstractStructuredBuffer getStructuredBuffer(int fieldIndex) {
        return getStructuredBuffer(fieldIndex, null);
    }

    @Override
    public AbstractStructuredBuffer getStructuredBuffer(int fieldIndex, Schema schema) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public AbstractStructuredBuffer[] getStructuredBufferArray(int fieldIndex) {
        return getStructuredBufferArray(fieldIndex, null);
    }
    
    @Override
    public StructuredByteBuffer[] getStructuredBufferArray(int fieldIndex, Schema schema) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Null yields null; only STRING is accepted, and its bytes run from the slot's start offset to
     * the next slot's start or the record end.
     */
    @Override
    public String getString(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        if (fieldType != DataType.STRING) {
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into String.");
        }
        
        int pos = getVarLenFieldStartPos(fieldIndex);
        // This local endPos is the field's own end and hides the view's endPos field inside this
        // method.
        int endPos = getVarLenFieldEndPos(fieldIndex);
        
        // Both positions are absolute in the underlying buffer, with the end exclusive as produced
        // by getVarLenFieldEndPos.
        return buffer.getString(pos, endPos);
        
    }
    
    /**
     * Widens every integral array type into long[]; the element count is the data length divided
     * by the stored element size.
     */
    @Override
    public long[] getLongArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (   fieldType == DataType.LONG_ARRAY 
            || fieldType == DataType.INT_ARRAY
            || fieldType == DataType.BYTE_ARRAY
            || fieldType == DataType.SHORT_ARRAY) {

            int pos = getVarLenFieldStartPos(fieldIndex);
            // The data length is derived from offsets, not stored, so an empty array arises when
            // start equals end.
            int numBytes = getVarLenFieldEndPos(fieldIndex) - pos;
            
            switch (fieldType) {
                case LONG_ARRAY: {
                    // numBytes >> 3 divides by 8; 24 bytes give 3 longs, and 20 bytes give 2,
                    // leaving the trailing 4 bytes unread.
                    long[] array = new long[numBytes >> 3];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getLong(pos);
                        // The read position advances by the element size because getLong takes an
                        // absolute index.
                        pos += Long.BYTES;
                    }
                    return array;
                }
                
                case INT_ARRAY: {
                    // 12 bytes of INT_ARRAY data give 3 elements, each sign-extended to long.
                    long[] array = new long[numBytes >> 2];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getInt(pos);
                        pos += Integer.BYTES;
                    }
                    return array;
                }
                
                case SHORT_ARRAY: {
                    // numBytes >> 1 gives one element per 2 bytes; a 7-byte range yields 3.
                    long[] array = new long[numBytes >> 1];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getShort(pos);
                        pos += Short.BYTES;
                    }
                    return array;
                }
                
                case BYTE_ARRAY: {
                    // One byte per element, so the element count equals the data length.
                    long[] array = new long[numBytes];
                    for (int i = 0; i < numBytes; i++) {
                        array[i] = buffer.get(pos++);
                    }
                    return array;
                }
            }
        }
        
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into LongArray.");
    }
                
    /**
     * Widens INT_ARRAY, SHORT_ARRAY and BYTE_ARRAY into int[]; LONG_ARRAY is refused.
     */
    @Override
    public int[] getIntArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (   fieldType == DataType.INT_ARRAY
            || fieldType == DataType.BYTE_ARRAY
            || fieldType == DataType.SHORT_ARRAY) {

            int pos = getVarLenFieldStartPos(fieldIndex);
            int numBytes = getVarLenFieldEndPos(fieldIndex) - pos;
            
            switch (fieldType) {
                case INT_ARRAY: {
                    // 16 bytes give 4 ints; any remainder below 4 bytes is not read.
                    int[] array = new int[numBytes >> 2];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getInt(pos);
                        pos += Integer.BYTES;
                    }
                    return array;
                }
                
                case SHORT_ARRAY: {
                    // Each short is sign-extended into the int array.
                    int[] array = new int[numBytes >> 1];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getShort(pos);
                        pos += Short.BYTES;
                    }
                    return array;
                }
                
                case BYTE_ARRAY: {
                    int[] array = new int[numBytes];
                    for (int i = 0; i < numBytes; i++) {
                        array[i] = buffer.get(pos++);
                    }
                    return array;
                }
            }
        }
        
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into IntegerArray.");
    }
                
    /**
     * Accepts only SHORT_ARRAY and BYTE_ARRAY, the types whose elements fit a short.
     */
    @Override
    public short[] getShortArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if ( fieldType == DataType.SHORT_ARRAY || fieldType == DataType.BYTE_ARRAY) {

            int pos = getVarLenFieldStartPos(fieldIndex);
            int numBytes = getVarLenFieldEndPos(fieldIndex) - pos;
            
            switch (fieldType) {
                case SHORT_ARRAY: {
                    short[] array = new short[numBytes >> 1];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getShort(pos);
                        pos += Short.BYTES;
                    }
                    return array;
                }
                
                case BYTE_ARRAY: {
                    // Each stored byte is sign-extended into a short element.
                    short[] array = new short[numBytes];
                    for (int i = 0; i < numBytes; i++) {
                        array[i] = buffer.get(pos++);
                    }
                    return array;
                }
            }
        }
        
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into ShortArray.");
    }
                
    /**
     * Returns a fresh byte[] copied out of the buffer, so changing it does not touch the record.
     */
    @Override
    public byte[] getByteArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if ( fieldType == DataType.BYTE_ARRAY) {

            int pos = getVarLenFieldStartPos(fieldIndex);
            int numBytes = getVarLenFieldEndPos(fieldIndex) - pos;
            
            switch (fieldType) {
                case BYTE_ARRAY: {
                    byte[] array = new byte[numBytes];
                    for (int i = 0; i < numBytes; i++) {
                        array[i] = buffer.get(pos++);
                    }
                    return array;
                }
            }
        }
        
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into ByteArray.");
    }

    /**
     * One stored byte per element, decoded through the buffer's getBoolean.
     */
    @Override
    public boolean[] getBooleanArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if ( fieldType == DataType.BOOLEAN_ARRAY) {

            int pos = getVarLenFieldStartPos(fieldIndex);
            int numBytes = getVarLenFieldEndPos(fieldIndex) - pos;
            
            switch (fieldType) {
                case BOOLEAN_ARRAY: {
                    boolean[] array = new boolean[numBytes];
                    for (int i = 0; i < numBytes; i++) {
                        array[i] = buffer.getBoolean(pos++);
                    }
                    return array;
                }
            }
        }
        
        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into ByteArray.");
    }
    
    
    /**
     * Widens every numeric array type except LONG_ARRAY into double[]; FLOAT_ARRAY and integral
     * elements convert exactly.
     */
    @Override
    public double[] getDoubleArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (   fieldType == DataType.DOUBLE_ARRAY 
            || fieldType == DataType.FLOAT_ARRAY 
            || fieldType == DataType.INT_ARRAY
            || fieldType == DataType.BYTE_ARRAY
            || fieldType == DataType.SHORT_ARRAY) {

            int pos = getVarLenFieldStartPos(fieldIndex);
            int numBytes = getVarLenFieldEndPos(fieldIndex) - pos;

            switch (fieldType) {
                case DOUBLE_ARRAY: {
                    // numBytes >> 3 gives one double per 8 bytes; 32 bytes give 4.
                    double[] array = new double[numBytes >> 3];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getDouble(pos);
                        pos += Double.BYTES;
                    }
                    return array;
                }
                
                case FLOAT_ARRAY: {
                    // FLOAT_ARRAY and INT_ARRAY both use 4-byte elements, so both divide by 4.
                    double[] array = new double[numBytes >> 2];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getFloat(pos);
                        pos += Float.BYTES;
                    }
                    return array;
                }
                
                case INT_ARRAY: {
                    double[] array = new double[numBytes >> 2];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getInt(pos);
                        pos += Integer.BYTES;
                    }
                    return array;
                }
                
                case SHORT_ARRAY: {
                    // Short elements are 2 bytes each; a 10-byte range holds 5.
                    double[] array = new double[numBytes >> 1];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getShort(pos);
                        pos += Short.BYTES;
                    }
                    return array;
                }
                
                case BYTE_ARRAY: {
                    // Byte elements convert one-to-one, so the array length equals the data
                    // length.
                    double[] array = new double[numBytes];
                    for (int i = 0; i < numBytes; i++) {
                        array[i] = buffer.get(pos++);
                    }
                    return array;
                }
                

            }
        }

        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into DoubleArray.");
    }

    /**
     * Accepts the same types as getDoubleArray, including DOUBLE_ARRAY and INT_ARRAY, which a
     * float cannot always hold exactly.
     */
    @Override
    public float[] getFloatArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (   fieldType == DataType.DOUBLE_ARRAY 
            || fieldType == DataType.FLOAT_ARRAY 
            || fieldType == DataType.INT_ARRAY
            || fieldType == DataType.BYTE_ARRAY
            || fieldType == DataType.SHORT_ARRAY) {

            int pos = getVarLenFieldStartPos(fieldIndex);
            int numBytes = getVarLenFieldEndPos(fieldIndex) - pos;

            switch (fieldType) {
                case FLOAT_ARRAY: {
                    // Float elements are read directly, 4 bytes each, without passing through
                    // double.
                    float[] array = new float[numBytes >> 2];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getFloat(pos);
                        pos += Float.BYTES;
                    }
                    return array;
                }

                case INT_ARRAY:
                case DOUBLE_ARRAY: {
                    // These two types are read through getDoubleArray, which repeats the null
                    // check and the offset lookup, and then each value is narrowed to float,
                    // rounding large ints such as 16777217 to 16777216.
                    double[] values = getDoubleArray(fieldIndex);
                    float[] array = new float[values.length];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = (float) values[i];
                    }
                    return array;
                }
                
                case SHORT_ARRAY: {
                    // Each short converts to float exactly.
                    float[] array = new float[numBytes >> 1];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = buffer.getShort(pos);
                        pos += Short.BYTES;
                    }
                    return array;
                }
                
                case BYTE_ARRAY: {
                    // Each byte converts to float exactly, one element per stored byte.
                    float[] array = new float[numBytes];
                    for (int i = 0; i < numBytes; i++) {
                        array[i] = buffer.get(pos++);
                    }
                    return array;
                }
                

            }
        }

        throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into FloatArray.");
    }

    /**
     * TIMESTAMP_ARRAY and DATE_ARRAY share the 8-byte element encoding, so either is returned as
     * raw longs.
     */
    @Override
    public long[] getTimestampArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (fieldType != DataType.TIMESTAMP_ARRAY && fieldType != DataType.DATE_ARRAY)
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into TimestampArray.");
        
        int pos = getVarLenFieldStartPos(fieldIndex);
        // The item count is the data length shifted right by 3; 24 bytes give 3 timestamps.
        int numOfItems = (getVarLenFieldEndPos(fieldIndex) - pos) >> 3;
        
        long[] array = new long[numOfItems];
        for (int i = 0; i < numOfItems; i++) {
            array[i] = buffer.getLong(pos);
            pos += Long.BYTES;
        }
        
        return array;
    }

    /**
     * Same 8-byte elements as getTimestampArray, each wrapped in a Date that reads it as
     * milliseconds since the epoch.
     */
    @Override
    public Date[] getDateArray(int fieldIndex) {
        if (isNull(fieldIndex)) {
            return null;
        }
        
        DataType fieldType = schema.getField(fieldIndex).dataType;
        
        if (fieldType != DataType.DATE_ARRAY && fieldType != DataType.TIMESTAMP_ARRAY)
            throw new IllegalArgumentException("Data type " + fieldType.name() + " cannot be converted into DateArray.");
        
        int pos = getVarLenFieldStartPos(fieldIndex);
        // The count is computed once before allocation, so the array length matches the number of
        // 8-byte values read.
        int numOfItems = (getVarLenFieldEndPos(fieldIndex) - pos) >> 3;
        
        Date[] array = new Date[numOfItems];
        for (int i = 0; i < numOfItems; i++) {
            array[i] = new Date(buffer.getLong(pos));
            pos += Long.BYTES;
        }
        
        return array;
    }
    
    @Override
    public StructuredBuffer toMutableBuffer() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    void copyTo(ByteBuffer buffer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ByteBuffer toByteBuffer() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public ByteBuffer toPacketByteBuffer(int opCode) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
