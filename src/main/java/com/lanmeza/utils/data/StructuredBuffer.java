/*
 * Holds one value per schema field in an Object array and serializes the values into a byte
 * layout. The layout is a 4-byte total size, then a 1-byte offset width, then a table with one
 * offset per field, then the non-null values in schema order. computeBufferInfo sizes this layout
 * and picks 1-, 2- or 4-byte offsets. size, toByteBuffer and toPacketByteBuffer leave its result
 * in bufferInfo; copyTo reads it and then clears it. set casts each value to the type the schema
 * gives that field. The getters handle an empty field by returning a default, returning null, or
 * throwing FieldHasNoValueException.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A mutable structured data buffer which provides methods to perform read and write operations on the data.
 * The fields values are stored in an array, instead of being in an array of byte/ByteBuffer.
 * So you can choose either this {@code StructuredBuffer} or {@code StructuredByteBuffer}.
 *
 */
@SuppressWarnings("WeakerAccess,unused")
public class StructuredBuffer extends AbstractStructuredBuffer {
        /**
         * Layout computed by computeBufferInfo and read by copyTo. Null means copyTo must compute
         * it first, and copyTo sets it back to null when it is done.
         */
        BufferInfo bufferInfo;
        /**
         * One slot per schema field, indexed like the schema. Null marks a field with no value:
         * serialization skips it, so it takes no data bytes.
         */
        protected final Object[] data;

        public StructuredBuffer(Schema schema) {
                super(schema);
                // Checks the field stored by the super constructor, so a null schema fails here
                // with UnknownSchema before data is sized from it.
                if(this.schema==null) throw new UnknownSchema("Cannot create a structured byffer with null schema.");
                // Sized once from the schema; set and every getter index straight into it.
                data = new Object[schema.getNumOfFields()];
        }

        /**
         * Tells whether the specified field has no value.
         *
         * @param index the index/position of the specified field.
         * @return true if the field has no value.
         */
        @Override
        public boolean isNull(int index) {
                // An index outside the schema's field count throws ArrayIndexOutOfBoundsException,
                // as it does for the other index-taking methods here.
                return data[index] == null;
        }

        /**
         * Calculates and returns the size of this buffer in bytes.
         *
         * @return the size of this buffer in bytes.
         */
        @Override
        public int size() {
                // Recomputes on every call rather than reusing the cached value. It leaves the
                // result in bufferInfo so that a following copyTo uses the same layout.
                bufferInfo = computeBufferInfo();
                return bufferInfo.buffSize;
        }

        /**
         * Places the content of this buffer into the specified
         * ByteBuffer.
         * The position of the given ByteBuffer is moved in process.
         *
         * @param buffer the buffer where to copy the bytes
         *               content to or to write to.
         */
        @Override
        void copyTo(ByteBuffer buffer) {
                // copyTo relies on bufferInfo for the offset width and the data start, so it
                // computes the layout here if no earlier call left one.
                if(bufferInfo == null) size();
                // Every offset written below is relative to this start. A nested buffer written in
                // the middle of a parent therefore records offsets from its own first byte.
                final int initialPosition = buffer.position();
                final byte offsetSize = bufferInfo.fieldOffsetSize;
                //first account for the int that stores size
                buffer.putInt(bufferInfo.buffSize);
                buffer.put(offsetSize);//then account for the field offset size
                // Jumps past the offset table; the table slots are filled by absolute puts as each
                // field is written. Slots of null fields are never written, so they keep whatever
                // the target held, which is zero in a freshly allocated ByteBuffer.
                final int dataAbsoluteStartPos = initialPosition + bufferInfo.dataStartPosition;
                ((Buffer) buffer).position(dataAbsoluteStartPos);//move to the actual data start
                final int numbOfFields = schema.getNumOfFields();
                for (int i = 0; i < numbOfFields; i++) {
                        Field field = schema.getField(i);
                        Object value = data[i];
                        if (value == null) continue;//none value
                        //add this field offset
                        int offSetPosition = initialPosition + (HEADER_SIZE + (i * offsetSize));//HEADER_SIZE = 4+1(buffSize+fieldOffsetSize)
                        // Offset of the value about to be written, counted from the start of this
                        // buffer. computeBufferInfo picks 1-byte offsets only when the whole
                        // buffer is under 127 bytes, and 2-byte offsets only under 32768, so the
                        // narrowing casts below stay non-negative.
                        int offset = buffer.position()-initialPosition;
                        // Absolute puts leave the position unchanged, so the value written next
                        // still starts at the offset just recorded.
                        switch (offsetSize) {
                                case 1:
                                        buffer.put(offSetPosition, (byte) offset);
                                        break;
                                case 2:
                                        buffer.putShort(offSetPosition, (short) offset);
                                        break;
                                case 4:
                                        buffer.putInt(offSetPosition, offset);
                                        break;
                        }
                        // Values are written back to back in the target buffer's byte order. The
                        // bytes each case writes are what a reader must decode at the recorded
                        // offset.
                        switch (field.dataType) {
                                case BYTE:
                                        buffer.put((Byte) value);
                                        break;
                                case BOOLEAN:// boolean type
                                        // A boolean takes one byte: 1 for true, 0 for false.
                                        buffer.put((byte) (((boolean) value) ? 1 : 0));
                                        break;
                                case SHORT:
                                        buffer.putShort((Short) value);
                                        break;
                                case INT:
                                        buffer.putInt((Integer) value);
                                        break;
                                case LONG:
                                case TIMESTAMP:// also a long in this case
                                        buffer.putLong((Long) value);
                                        break;
                                case DOUBLE://double type
                                        buffer.putDouble((Double) value);
                                        break;
                                case DECIMAL:
                                        BigDecimal dec = (BigDecimal) value;
                                        // The scale is narrowed to one byte and the unscaled value
                                        // to a long, so a decimal takes 9 bytes. For example,
                                        // 12.34 is written as scale 2, then 1234.
                                        buffer.put((byte) dec.scale());//first byte is the scale
                                        buffer.putLong(dec.unscaledValue().longValue());//then the unscaled value of the BigDecimal
                                        break;
                                case FLOAT:
                                        buffer.putFloat((Float) value);
                                        break;
                                case DATE://date stored as POSIX time
                                        // Stored as milliseconds since the epoch, the value
                                        // Date.getTime returns.
                                        buffer.putLong(((java.util.Date) value).getTime());
                                        break;
                                case STRING:
                                        //length first, then each UTF-16 char
                                        String stringVal = (String) value;
                                        // Counts UTF-16 chars, not code points, so a character
                                        // outside the Basic Multilingual Plane takes two chars and
                                        // four bytes. For example, "abc" writes length 3, then 6
                                        // bytes.
                                        int length = stringVal.length();
                                        buffer.putInt(length);
                                        for (int j = 0; j < length; j++)
                                                buffer.putChar(stringVal.charAt(j));
                                        break;
                                case BYTE_ARRAY:

                                        byte[] byteArray = (byte[]) value;
                                        // Every array type uses this layout: an int element count,
                                        // then each element in order. An empty array writes only
                                        // the 4-byte count.
                                        buffer.putInt(byteArray.length);
                                        buffer.put(byteArray);

                                        break;
                                case SHORT_ARRAY:
                                        short[] shortArray = (short[]) value;
                                        int shortArrLength = shortArray.length;
                                        buffer.putInt(shortArrLength);
                                        for (int j= 0; j<shortArrLength; j++) {
                                                buffer.putShort(shortArray[j]);
                                        }
                                        break;
                                case INT_ARRAY:
                                        int[] intArray = (int[]) value;
                                        int intArrLength = intArray.length;
                                        buffer.putInt(intArrLength);
                                        for (int j = 0; j<intArrLength; j++) {
                                                buffer.putInt(intArray[j]);
                                        }
                                        break;
                                case LONG_ARRAY:
                                case TIMESTAMP_ARRAY: //yeah - treating as a long array
                                        long[] longArray = (long[]) value;
                                        final int longArrayLength = longArray.length;
                                        buffer.putInt(longArrayLength);
                                        for (int j = 0; j<longArrayLength; j++) {
                                                buffer.putLong(longArray[j]);
                                        }
                                        break;
                                case BOOLEAN_ARRAY:
                                        boolean[] boolArray = (boolean[]) value;
                                        int boolArrLength = boolArray.length;
                                        buffer.putInt(boolArrLength);
                                        for (int j = 0; j<boolArrLength; j++) {
                                                // Each boolean element takes a full byte, the same
                                                // as the BOOLEAN scalar.
                                                buffer.put((byte) (boolArray[j] ? 1 : 0));
                                        }
                                        break;
                                case FLOAT_ARRAY:
                                        float[] floatArray = (float[]) value;
                                        int floatArrLength = floatArray.length;
                                        buffer.putInt(floatArrLength);
                                        for (int j = 0; j<floatArrLength; j++) {
                                                buffer.putFloat(floatArray[j]);
                                        }
                                        break;
                                case DOUBLE_ARRAY:
                                        double[] doubleArray = (double[]) value;
                                        int doubleArrLength = doubleArray.length;
                                        buffer.putInt(doubleArrLength);
                                        for (int j = 0; j<doubleArrLength; j++) {
                                                buffer.putDouble(doubleArray[j]);
                                        }
                                        break;
                                case DATE_ARRAY:
                                        //storing dates as POSIX time, also treat as long array
                                        java.util.Date[] dateArray = (java.util.Date[]) value;
                                        int dateArrLength = dateArray.length;
                                        buffer.putInt(dateArrLength);
                                        for (int j = 0; j<dateArrLength; j++) {
                                                // A null element in the date array throws
                                                // NullPointerException here.
                                                buffer.putLong(dateArray[j].getTime());
                                        }
                                        break;
                                case STRUCTURED_BUFFER:
                                        AbstractStructuredBuffer buf = (AbstractStructuredBuffer) value;
                                        // The nested buffer writes its own header, offset table
                                        // and data at the current position. Its header already
                                        // carries its size, so no length prefix is added.
                                        buf.copyTo(buffer);
                                        break;
                                case STRUCTURED_BUFFER_ARRAY:
                                        AbstractStructuredBuffer[] bufArray = (AbstractStructuredBuffer[]) value;
                                        // Only the element count is prefixed; each element follows
                                        // with its own size header.
                                        buffer.putInt(bufArray.length);//put array size first
                                        for (AbstractStructuredBuffer b : bufArray) {
                                                b.copyTo(buffer);
                                        }
                                        break;

                        }//done with adding this field
                }
                // Clearing the cached layout means a later direct copyTo recomputes it from the
                // data as it stands at that time.
                bufferInfo = null;//forces recomputation on the next copy
        }

        /**
         * Stores a value for field i after casting it to the Java type the schema gives that
         * field. A mismatched type fails with ClassCastException and leaves the slot unchanged,
         * while null clears the field whatever its type. Returns this so calls can be chained.
         */
        public StructuredBuffer set(int i, Object value) {
                if (value != null) {
                        switch (schema.getField(i).dataType) {
                                case BYTE:
                                        // Casting an Object to a primitive unboxes it, so only a
                                        // Byte is accepted here. An Integer holding 5 throws
                                        // ClassCastException rather than being narrowed.
                                        data[i] = (byte) value;
                                        break;
                                case BOOLEAN:
                                        data[i] = (boolean) value;
                                        break;
                                case SHORT:
                                        data[i] = (short) value;
                                        break;
                                case INT:
                                        data[i] = (int) value;
                                        break;
                                case LONG:
                                case TIMESTAMP:
                                        data[i] = (long) value;
                                        break;
                                case DOUBLE:
                                        data[i] = (Double) value;
                                        break;
                                case DECIMAL:
                                        data[i] = (BigDecimal) value;
                                        break;
                                case FLOAT:
                                        data[i] = (float) value;
                                        break;
                                case DATE:
                                        data[i] = (Date) value;
                                        break;
                                case STRING:
                                        data[i] = (String) value;
                                        break;
                                case BYTE_ARRAY:
                                        data[i] = (byte[]) value;
                                        break;
                                case SHORT_ARRAY:
                                        data[i] = (short[]) value;
                                        break;
                                case INT_ARRAY:
                                        data[i] = (int[]) value;
                                        break;
                                case LONG_ARRAY:
                                case TIMESTAMP_ARRAY:
                                        data[i] = (long[]) value;
                                        break;
                                case BOOLEAN_ARRAY:
                                        data[i] = (boolean[]) value;
                                        break;
                                case FLOAT_ARRAY:
                                        data[i] = (float[]) value;
                                        break;
                                case DOUBLE_ARRAY:
                                        data[i] = (double[]) value;
                                        break;
                                case DATE_ARRAY:
                                        data[i] = (Date[]) value;
                                        break;
                                case STRUCTURED_BUFFER:
                                        data[i] = (AbstractStructuredBuffer) value;
                                        break;
                                case STRUCTURED_BUFFER_ARRAY:
                                        data[i] = (AbstractStructuredBuffer[]) value;
                                        break;
                                // A NULL-typed field can only ever be empty, so any non-null value
                                // is refused. Setting null still goes through the else branch.
                                case NULL:
                                        throw new IllegalArgumentException("Field accepts only null values.");
                                default:
                                        throw new IllegalArgumentException("Unknown field data type.");
                        }
                } else {
                        data[i] = null;
                }
                return this;
        }

        /**
         * Resets every field to no value and drops the cached layout; the schema and the array
         * length stay the same.
         */
        public void clear() {
                bufferInfo = null;
                for (int i = 0, l = data.length; i < l; i++) {
                        data[i] = null;
                }
        }

        public <T> T get(int i, Class<T> returnType) {
                // Class.cast returns null for an empty field and throws ClassCastException when
                // the stored value is not of returnType.
                return returnType.cast(data[i]);
        }

        @Override
        public Object get(int i) {
                return data[i];
        }

        @Override
        public int getInt(int i, int _default) {
                // Returns _default when the field is empty. A value of another type, such as a
                // Long, throws ClassCastException instead.
                Integer int_;
                return (int_ = (Integer) data[i]) != null ? int_ : _default;
        }

        /**
         * Shared by the throwing getters: an empty field raises FieldHasNoValueException carrying
         * the field's schema name.
         */
        private Object getValue(int i) {
                Object value;
                if ((value = data[i]) == null)
                        throw new FieldHasNoValueException(schema.getField(i).name);
                return value;
        }

        @Override
        public int getInt(int i) throws FieldHasNoValueException {
                // The cast unboxes the stored Integer; any other boxed type throws
                // ClassCastException.
                return (int) getValue(i);
        }

        @Override
        public Integer getIntOrNull(int i) {
                // Null here means the field has no value; unlike getInt(int), no exception is
                // thrown.
                return (Integer) data[i];
        }

        @Override
        public byte getByte(int i, byte _default) {
                Byte dataAtI;
                return (dataAtI = (Byte) data[i]) != null ? dataAtI : _default;
        }


        @Override
        public byte getByte(int i) throws FieldHasNoValueException {
                return (byte) getValue(i);
        }

        @Override
        public Byte getByteOrNull(int i) {
                return (Byte) data[i];
        }

        @Override
        public boolean getBoolean(int i, boolean _default) {
                Boolean dataAtI;
                return (dataAtI = (Boolean) data[i]) != null ? dataAtI : _default;
        }


        @Override
        public boolean getBoolean(int i) throws FieldHasNoValueException {
                return (boolean) getValue(i);
        }

        @Override
        public Boolean getBooleanOrNull(int i) {
                return (Boolean) data[i];
        }

        @Override
        public long getLong(int i, long _default) {
                Long long_;
                return (long_ = (Long) data[i]) != null ? long_ : _default;
        }

        @Override
        public long getLong(int i) throws FieldHasNoValueException {
                return (long) getValue(i);
        }

        @Override
        public Long getLongOrNull(int i) {
                return (Long) data[i];
        }

        @Override
        public short getShort(int i, short _default) {
                Short short_;
                return (short_ = (Short) data[i]) != null ? short_ : _default;
        }

        @Override
        public short getShort(int i) throws FieldHasNoValueException {
                return (short) getValue(i);
        }

        @Override
        public Short getShortOrNull(int i) {
                return (Short) data[i];
        }

        @Override
        public float getFloat(int i, float _default) {
                Float float_;
                return (float_ = (Float) data[i]) != null ? float_ : _default;
        }

        @Override
        public float getFloat(int i) throws FieldHasNoValueException {
                return (float) getValue(i);
        }

        @Override
        public Float getFloatOrNull(int i) {
                return (Float) data[i];
        }

        @Override
        public double getDouble(int i, double _default) {
                Double double_;
                return (double_ = (Double) data[i]) != null ? double_ : _default;
        }

        @Override
        public double getDouble(int i) throws FieldHasNoValueException {
                return (double) getValue(i);
        }

        @Override
        public Double getDoubleOrNull(int i) {
                return (Double) data[i];
        }

        @Override
        public BigDecimal getDecimal(int i) {
                // Returns null for an empty field rather than throwing, unlike getDate.
                return (BigDecimal) data[i];
        }

        @Override
        public long getTimestamp(int i) throws FieldHasNoValueException {
                // Timestamps are stored as Long, so this reads them like any long field and throws
                // on an empty field.
                return getLong(i);
        }

        @Override
        public long getTimestamp(int i, long _default) {
                return getLong(i, _default);
        }

        @Override
        public Long getTimestampOrNull(int i) {
                return (Long) data[i];
        }

        @Override
        public Date getDate(int i) {
                // Unlike the other reference getters here, an empty date throws
                // FieldHasNoValueException instead of returning null.
                return (Date) getValue(i);
        }

        @Override
        public AbstractStructuredBuffer getStructuredBuffer(int i) {
                // Passes no schema, so the stored buffer comes back untouched.
                return getStructuredBuffer(i, null);
        }

        @Override
        public AbstractStructuredBuffer getStructuredBuffer(int i, Schema schema) {
                // The stored instance itself is returned, so changes made to it show up in this
                // buffer.
                AbstractStructuredBuffer buf = (AbstractStructuredBuffer) data[i];
                // A given schema is applied only to StructuredByteBuffer values, and it changes
                // the stored instance for later reads too. Other buffer types and a null schema
                // leave it as it is.
                if(schema!=null && buf instanceof StructuredByteBuffer) ((StructuredByteBuffer)buf).setSchema(schema);
                return buf;
        }

        @Override
        public String getString(int i) {
                // Returns null for an empty field, as do the array getters below.
                return (String) data[i];
        }

        @Override
        public byte[] getByteArray(int i) {
                return (byte[]) data[i];
        }

        @Override
        public short[] getShortArray(int i) {
                return (short[]) data[i];
        }

        @Override
        public int[] getIntArray(int i) {
                return (int[]) data[i];
        }

        @Override
        public long[] getLongArray(int i) {
                return (long[]) data[i];
        }

        @Override
        public float[] getFloatArray(int i) {
                return (float[]) data[i];
        }

        @Override
        public double[] getDoubleArray(int i) {
                return (double[]) data[i];
        }

        @Override
        public boolean[] getBooleanArray(int i) {
                return (boolean[]) data[i];
        }

        @Override
        public long[] getTimestampArray(int i) {
                // set stores timestamp arrays as long[], so this reads them through the long array
                // getter.
                return getLongArray(i);
        }

        @Override
        public Date[] getDateArray(int i) {
                return (Date[]) data[i];
        }

        @Override
        public AbstractStructuredBuffer[] getStructuredBufferArray(int i) {
                return getStructuredBufferArray(i, null);
        }

        @Override
        public AbstractStructuredBuffer[] getStructuredBufferArray(final int i, final Schema schema) {
                // instanceof on an array checks its runtime component type. An array created as
                // AbstractStructuredBuffer[] is skipped even if every element is a
                // StructuredByteBuffer.
                AbstractStructuredBuffer[] bufArray = (AbstractStructuredBuffer[]) data[i];
                if(schema!=null && bufArray instanceof StructuredByteBuffer[]) {
                        // The loop that follows tests only the first element's schema. If it
                        // already equals the given schema, nothing changes; otherwise every
                        // element is given the schema. An empty array is left alone.
                        final int l = bufArray.length;
                        //stops right away when the first element already uses the given schema
                        for (int j = 0; j < l && (j != 0 || !(schema.equals(bufArray[j].schema))); j++) {
                                ((StructuredByteBuffer) bufArray[j]).setSchema(schema);
                        }
                }
                return bufArray;
        }

        /**
         * Serializes this buffer's data into a new ByteBuffer.
         *
         * @return a ByteBuffer, from this buffer's data.
         */
        @Override
        public ByteBuffer toByteBuffer() {
                // The layout is computed first so the allocation is exactly buffSize bytes, and
                // copyTo, reading the same bufferInfo, fills it completely.
                bufferInfo = computeBufferInfo();
                ByteBuffer buffer = ByteBuffer.allocate(bufferInfo.buffSize);
                copyTo(buffer);
                ((Buffer) buffer).flip();//make it ready for reading
                // After the flip, position is 0 and the limit is the number of bytes copyTo wrote.
                return buffer;
        }

        /**
         * Same as {@code toByteBuffer()} but wraps the data in the ByteBuffer to be used in the Packet class.
         * Writes these values first: [2 byte|4 byte|4 byte] = [0xF4F4|PACKET_SIZE|OPTION_CODE].
         * The packet size includes four bytes for the option code: PACKET_SIZE =  DATA_SIZE (field: buffSize) + 4.
         *
         * @param optionCode the option code to be used when sending this structured buffer.
         * @return a ByteBuffer ready to be used by the Packet class.
         * @throws DataSizeTooLargeException if the packet size is larger than 2_147_483_641.
         */
        @Override
        public ByteBuffer toPacketByteBuffer(int optionCode) {
                // Packet layout: a 2-byte marker, a 4-byte packet size, a 4-byte option code, then
                // the buffer as copyTo writes it. For example, buffSize 100 gives packetSize 104
                // and, with the 6 header bytes, 110 bytes allocated.
                bufferInfo = computeBufferInfo();
                // The added 4 counts the option code. The check below compares this sum against
                // ALLOWED_DATA_SIZE, not the full allocation.
                final int packetSize = bufferInfo.buffSize+4;
                //the 2-byte marker and the 4-byte packet size are not included in the packetSize
                if(packetSize>DataPacketStatics.ALLOWED_DATA_SIZE) throw new DataSizeTooLargeException("Data in this structured buffer is too large to fit in a ByteBuffer.");
                //The packet size includes four bytes for the option code: PACKET_SIZE =  DATA_SIZE (field: buffSize) + 4.
                ByteBuffer buffer = ByteBuffer.allocate(packetSize+DataPacketStatics.HEADER_SIZE);//six more bytes for: -2828 (0xF4F4) and the packet size
                buffer.putShort(DataPacketStatics.HEADER);
                buffer.putInt(packetSize);
                buffer.putInt(optionCode);
                // copyTo takes the current position as this buffer's start, so offsets inside the
                // data stay relative to the structured buffer, not to the packet header.
                copyTo(buffer);
                ((Buffer) buffer).flip();//make it ready for reading
                return buffer;
        }

        /**
         * Sizes the serialized form of the current data in a long, so a total beyond int range can
         * be caught. It then picks the narrowest offset width that fits: 1 byte below 127 bytes
         * total, 2 bytes below 32768, otherwise 4. Each widening adds the extra table bytes to the
         * total before the next limit is tested, so the chosen width accounts for the table it
         * needs.
         */
        private BufferInfo computeBufferInfo() {
                final int numbOfFields = schema.getNumOfFields();
                long buffSize = 0L;
                // Reassigned in the 1- and 2-byte cases; only the largest size class keeps 4.
                int fieldOffsetSize = 4;//eventually in the worst case
                for (int i = 0; i < numbOfFields; i++) {
                        Field field = schema.getField(i);
                        Object value = data[i];
                        // Empty fields add no data bytes, though they still get a slot in the
                        // offset table.
                        if (value == null) continue;//none value
                        final DataType dataType = field.dataType;
                        //the size of this field in bytes
                        final long size_on_buff;

                        //variable length strings and arrays get 4 more bytes for holding the used length
                        if (dataType.variableLength) {
                                // Variable-length types cost length times element size plus a
                                // 4-byte count. For example, "abc" at 2 bytes per char gives 3*2 +
                                // 4 = 10.
                                int length;
                                int eachSize;
                                switch (dataType) {
                                        case STRING:
                                                length = ((String) value).length();
                                                eachSize = dataType.size;//2 bytes each character
                                                break;
                                        case BYTE_ARRAY:
                                                length = ((byte[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case SHORT_ARRAY:
                                                length = ((short[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case INT_ARRAY:
                                                length = ((int[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case LONG_ARRAY:
                                                length = ((long[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case BOOLEAN_ARRAY:
                                                length = ((boolean[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case FLOAT_ARRAY:
                                                length = ((float[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case DOUBLE_ARRAY:
                                                length = ((double[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case DATE_ARRAY:
                                                length = ((Date[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case TIMESTAMP_ARRAY:
                                                length = ((long[]) value).length;
                                                eachSize = dataType.size;
                                                break;
                                        case STRUCTURED_BUFFER:
                                                //the nested buffer carries its own size
                                                buffSize += ((AbstractStructuredBuffer) value).size();
                                                continue;
                                        case STRUCTURED_BUFFER_ARRAY:
                                                AbstractStructuredBuffer[] bufArray = (AbstractStructuredBuffer[]) value;
                                                buffSize += 4;//also account for the size
                                                for (AbstractStructuredBuffer aBufArray : bufArray) {
                                                        buffSize += aBufArray.size();
                                                }
                                                continue;
                                        default:
                                                // Any variable-length type not listed above raises
                                                // UnknownDataTypeException.
                                                throw new UnknownDataTypeException("Unknown datatype " + dataType.name());
                                }
                                size_on_buff = length * eachSize + 4;
                        } else {//all others take fixed bytes as known already
                                // Fixed-size types take the size their DataType declares, with no
                                // length prefix.
                                size_on_buff = dataType.size;
                        }
                        buffSize += size_on_buff;
                }
                //determine number of bytes for holding the offset of each field
                final int numOfFields = schema.getNumOfFields();
                // Adds the header and a provisional one byte per field. For example, 3 fields with
                // 200 data bytes give 200 + 5 + 3 = 208, which is too big for 1-byte offsets.
                buffSize += HEADER_SIZE + numOfFields;//the int that stores size, the field offset size & one byte per field offset
                if (buffSize<127) {//max is 127 instead of 255 because of signed byte
                        fieldOffsetSize = 1;
                } else {
                        // Continuing the example: 208 + 3 = 211, which is under 32768, so offsets
                        // take 2 bytes and the data starts at 5 + 3*2 = 11.
                        buffSize += numOfFields;//account for offsets indexes of each field
                        if (buffSize < 32_768) {
                                fieldOffsetSize = 2;
                        }else {
                                // Two more bytes per field bring each offset slot to 4 bytes.
                                buffSize += (numOfFields * 2);//account for offsets indexes of each field when using 4 bytes
                                // A size of 2^31 or more cannot be held by the int size header, so
                                // it is rejected.
                                if (buffSize >= 2_147_483_648L) {
                                        throw new IllegalArgumentException("Data's size is larger than 2147483648 bytes, provided data size is " + buffSize);
                                }
                        }

                }
                // The third value is where field data starts, right after the header and the
                // offset table; copyTo moves there before writing any value.
                return new BufferInfo((int) buffSize, (byte) fieldOffsetSize, HEADER_SIZE + (numOfFields * fieldOffsetSize));
        }

        @Override
        public StructuredBuffer toMutableBuffer() {
                // Returns this same instance, not a copy.
                return this;
        }
}
