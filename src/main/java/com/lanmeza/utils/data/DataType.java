/*
 * Lists each value type a field can have, with a flag for variable length and a byte size.
 */
package com.lanmeza.utils.data;

public enum DataType {

    //Non-variable length
    NULL                    (false,0),
    BYTE                    (false,1),
    SHORT                   (false,2),
    INT                     (false,4),
    LONG                    (false,8),
    FLOAT                   (false,4),
    DOUBLE                  (false,8),
    DECIMAL                 (false,9),//1 byte for scale, 8 bytes for the long value, then shift the decimal point
    BOOLEAN                 (false,1),
    TIMESTAMP               (false,8),
    DATE                    (false,8),

    //Variable length
    STRING                  (true,2),
    BYTE_ARRAY              (true,1),
    SHORT_ARRAY             (true,2),
    INT_ARRAY               (true,4),
    LONG_ARRAY              (true,8),
    FLOAT_ARRAY             (true,4),
    DOUBLE_ARRAY            (true,8),
    BOOLEAN_ARRAY           (true,1),
    TIMESTAMP_ARRAY         (true,8),
    DATE_ARRAY              (true,8),
    STRUCTURED_BUFFER       (true,0),
    STRUCTURED_BUFFER_ARRAY (true,0),
    CURSOR                  (true, 4)
    ;

    /**
     * When true, the value's length varies per record rather than being fixed by the type.
     */
    public final boolean variableLength;
    /**
     * For fixed-length types this is the width in bytes of one value. For variable-length types it
     * is the width of one element; STRING uses 2, matching the two bytes per char that
     * ByteBufferView.getString reads. Both structured-buffer types use 0.
     */
    public final int size;

    private DataType(boolean variableLength, int size){
        this.variableLength = variableLength;
        this.size = size;
    }
}
