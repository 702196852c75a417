/*
 * Reads typed fields straight out of a serialized record held in a ByteBuffer, without first
 * turning the record into objects. Each typed getter starts with getFieldPosition, which reads the
 * field's offset from the record header. The getter then decodes the bytes according to the
 * schema's declared type, widening smaller stored types where the target type allows it.
 * Variable-length fields (strings, arrays, nested records) begin with a 4-byte count, which
 * readLength checks against the buffer limit before anything is allocated. Nested records are new
 * views over the same backing buffer at another start position. A schema must be present, from the
 * constructor or setSchema, before fields are read; toMutableBuffer, toByteBuffer and
 * toPacketByteBuffer then turn the record into a mutable copy, a shared slice or a framed packet.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * View of one record that starts at startPos inside a possibly larger shared buffer; several
 * instances can point into the same ByteBuffer, which is why reads use absolute indexes and leave
 * that buffer's position where it is.
 */
public class StructuredByteBuffer extends AbstractStructuredBuffer{

  /**
   *  This byteBuffer is composed of:
   *    4 bytes code saying how many bytes this structured byte buffer occupies (header size + data size)
   *    1 byte code saying how many bytes are used for field data offset
   *    x bytes in the header - one for each field, saying where the data of each field is present
   *      the size of each field is defined by the byte that comes before in the header
   *      a position 0 defines a "null" field
   *    Data
   */

  protected final ByteBuffer buffer;
  /**
   * Absolute index of the record's first byte, its size int, within buffer; every header offset is
   * added to this, so offsets stay valid wherever the record sits.
   */
  protected final int startPos;
  /**
   * Total record length in bytes, header included, read once at construction; size(), copyTo,
   * toByteBuffer and the record-array walk all use it to find where this record ends.
   */
  private final int size;
  /**
   * Width in bytes of each header offset; only 1, 2 or 4 are decoded, but other values are not
   * rejected at construction, and getFieldPosition throws on them at each field lookup.
   */
  private final byte offsetSize;

  /**
   * Starts the record at the buffer's current position without moving that position, so a caller
   * reading consecutive records must advance by size() itself.
   */
  public StructuredByteBuffer(Schema schema, ByteBuffer buffer){
    this(schema, buffer, buffer.position());
  }

  /**
   * Shared by the public constructor and the nested-record readers, which pass an absolute start
   * inside the parent's buffer. Both header values are read with absolute gets, so a start with
   * fewer than 5 bytes before the limit fails here with IndexOutOfBoundsException.
   */
  private StructuredByteBuffer(Schema schema, ByteBuffer buffer, int startPos){
    super(schema);
    this.buffer = buffer;
    this.startPos = startPos;
    this.size = buffer.getInt(this.startPos);
    this.offsetSize = buffer.get(this.startPos + 4);
  }

  /**
   * Turns a field index into an absolute byte index, or 0 when the field holds no value. The
   * offset slot for field i sits at startPos + HEADER_SIZE + i * offsetSize, so with offsetSize 2
   * the offset of field 3 is a short read 6 bytes past the start of the offset slots. A stored 0
   * would point at the size int itself, which is why it can serve as the null marker.
   */
  private int getFieldPosition(int index, boolean exceptionIfHasNoValue){
    if(schema == null)
      throw new UnknownSchema("This structured byte buffer has no schema.");
    int headerPos = startPos + HEADER_SIZE + (index * offsetSize);
    int offset;
    switch (offsetSize){
      case 1:
        offset = this.buffer.get(headerPos);
        break;
      case 2:
        offset = this.buffer.getShort(headerPos);
        break;
      case 4:
        offset = this.buffer.getInt(headerPos);
        break;
      default:
        throw new IllegalArgumentException("Illegal field offset size " + offsetSize);
    }
    // Only the throwing getters ask for the exception; the other getters take the 0 result as null
    // and apply their own default or return null.
    if(exceptionIfHasNoValue && offset == 0)
      throw new FieldHasNoValueException(this.schema.getField(index).name);
    // The relative offset becomes absolute here; for example, startPos 100 and stored offset 12
    // give 112. A 0 is passed through unchanged so that it still signals null to the caller.
    return offset == 0 ? 0 : this.startPos + offset;
  }

  /**
   * Reads the 4-byte count that precedes a variable-length field and checks that count elements of
   * elementSize bytes fit between the data start (pos + 4) and the buffer limit. Example: limit
   * 100, pos 50 and element size 8 give (100 - 50 - 4) / 8 = 5, so a count of 6, or any negative
   * count, throws IndexOutOfBoundsException. Dividing the free space, rather than multiplying len
   * by elementSize, keeps huge counts from overflowing int.
   */
  private int readLength(int pos, int elementSize){
    int len = this.buffer.getInt(pos);
    if(len < 0 || len > (this.buffer.limit() - pos - 4) / elementSize)
      throw new IndexOutOfBoundsException("Invalid length " + len + " at position " + pos);
    return len;
  }

  /**
   * Byte width of one element of an array type, used only for readLength's bound check; BYTE_ARRAY
   * and BOOLEAN_ARRAY take the default of 1 byte per element.
   */
  private static int elementSize(DataType type){
    switch (type){
      case SHORT_ARRAY:
        return 2;
      case INT_ARRAY: case FLOAT_ARRAY:
        return 4;
      case LONG_ARRAY: case DOUBLE_ARRAY: case TIMESTAMP_ARRAY: case DATE_ARRAY:
        return 8;
      default:
        return 1;
    }
  }

  /**
   * Replaces the schema used to decode fields and returns this for chaining; nested records
   * obtained without a schema need this before any field can be read. The record's bytes are not
   * checked against the new schema.
   */
  public StructuredByteBuffer setSchema(Schema schema){
    this.schema = schema;
    return this;
  }

  /**
   * A field counts as null when its header offset is 0; because the lookup goes through
   * getFieldPosition, this throws UnknownSchema when no schema is set.
   */
  @Override
  public boolean isNull(int index){
    return getFieldPosition(index, false) == 0;
  }

  /**
   * Returns the byte size read from the record's first int at construction, header included, not
   * the number of fields.
   */
  @Override
  public int size(){
    return size;
  }

  /**
   * Boxes the field according to its declared type. Fixed-width types go through the OrNull
   * getters, so an absent value comes back as null rather than a default. DATE, DECIMAL and the
   * variable-length getters already return null when the field is absent, and NULL-typed fields
   * return null without reading the buffer. Nested records come back without a schema.
   */
  @Override
  public Object get(int index){
    DataType type = schema.getField(index).dataType;
    switch (type){
      case NULL:
        return null;
      case BOOLEAN:
        return this.getBooleanOrNull(index);
      case BYTE:
        return this.getByteOrNull(index);
      case SHORT:
        return this.getShortOrNull(index);
      case INT:
        return this.getIntOrNull(index);
      case LONG:
        return this.getLongOrNull(index);
      case TIMESTAMP:
        return this.getTimestampOrNull(index);
      case DATE:
        return this.getDate(index);
      case FLOAT:
        return this.getFloatOrNull(index);
      case DOUBLE:
        return this.getDoubleOrNull(index);
      case DECIMAL:
        return this.getDecimal(index);
      case STRING:
        return this.getString(index);
      case BOOLEAN_ARRAY:
        return this.getBooleanArray(index);
      case BYTE_ARRAY:
        return this.getByteArray(index);
      case DOUBLE_ARRAY:
        return this.getDoubleArray(index);
      case FLOAT_ARRAY:
        return this.getFloatArray(index);
      case INT_ARRAY:
        return this.getIntArray(index);
      case LONG_ARRAY:
        return this.getLongArray(index);
      case TIMESTAMP_ARRAY:
        return this.getTimestampArray(index);
      case DATE_ARRAY:
        return this.getDateArray(index);
      case SHORT_ARRAY:
        return this.getShortArray(index);
      case STRUCTURED_BUFFER:
        return this.getStructuredBuffer(index);
      case STRUCTURED_BUFFER_ARRAY:
        return this.getStructuredBufferArray(index);
      default:
        throw new UnknownDataTypeException("Unknown data type " + type.name());
    }
  }

  /**
   * Widens BOOLEAN, BYTE and SHORT by sign extension, so a stored byte 0xFF reads as -1, not 255.
   * Variable-length types skip the switch and fail, as do fixed types the switch does not list,
   * such as LONG or FLOAT. ifNull is returned only when the header offset is 0.
   */
  @Override
  public int getInt(int index, int ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case INT:
          return this.buffer.getInt(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Integer.");
  }

  /**
   * Same conversions as getInt(int, int), but a field whose offset is 0 throws
   * FieldHasNoValueException naming the schema field, before its type is even looked at.
   */
  @Override
  public int getInt(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case INT:
          return this.buffer.getInt(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Integer.");
  }

  /**
   * The explicit (int) casts make the byte and short branches yield an int that autoboxes to
   * Integer; a byte or short cannot box to Integer directly.
   */
  @Override
  public Integer getIntOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return (int)this.buffer.get(pos);
        case SHORT:
          return (int)this.buffer.getShort(pos);
        case INT:
          return this.buffer.getInt(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Integer.");
  }

  /**
   * Accepts only BOOLEAN, BYTE and SHORT; an INT field throws rather than being narrowed, so no
   * stored value is truncated.
   */
  @Override
  public short getShort(int index, short ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
        return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Short.");
  }

  /**
   * Throws FieldHasNoValueException for an absent field instead of returning a default; otherwise
   * it converts like getShort(int, short).
   */
  @Override
  public short getShort(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Short.");
  }

  /**
   * The (short) cast on the byte read is needed for that branch to box to Short; an absent field
   * returns null.
   */
  @Override
  public Short getShortOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
        return (short)this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Short.");
  }

  /**
   * Accepts only the two one-byte types, BOOLEAN and BYTE, and returns the raw stored byte.
   */
  @Override
  public byte getByte(int index, byte ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Byte.");
  }

  /**
   * Variant of getByte(int, byte) that throws FieldHasNoValueException for an absent field.
   */
  @Override
  public byte getByte(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Byte.");
  }

  /**
   * No cast is needed here because buffer.get already yields a byte, which boxes to Byte.
   */
  @Override
  public Byte getByteOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Byte.");
  }

  /**
   * Any non-zero BOOLEAN, BYTE, SHORT or INT value is true, so a stored 2 or -1 also reads as
   * true; only zero reads as false.
   */
  @Override
  public boolean getBoolean(int index, boolean ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos) != 0;
        case SHORT:
          return this.buffer.getShort(pos) != 0;
        case INT:
          return this.buffer.getInt(pos) != 0 ;
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Boolean.");
  }

  /**
   * Throws FieldHasNoValueException for an absent field, and otherwise uses the same non-zero rule
   * as getBoolean(int, boolean).
   */
  @Override
  public boolean getBoolean(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos) != 0;
        case SHORT:
          return this.buffer.getShort(pos) != 0;
        case INT:
          return this.buffer.getInt(pos) != 0 ;
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Boolean.");
  }

  /**
   * Returns null for an absent field, and otherwise the boxed result of the non-zero rule.
   */
  @Override
  public Boolean getBooleanOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos) != 0;
        case SHORT:
          return this.buffer.getShort(pos) != 0;
        case INT:
          return this.buffer.getInt(pos) != 0 ;
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Boolean.");
  }

  /**
   * Widens every fixed integer type and returns a TIMESTAMP's stored long unchanged; DATE fields
   * are rejected here even though they are also stored as a long, as are FLOAT and DOUBLE.
   */
  @Override
  public long getLong(int index, long ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case INT:
          return this.buffer.getInt(pos);
        case LONG: case TIMESTAMP:
          return this.buffer.getLong(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Long.");
  }

  /**
   * Variant of getLong(int, long) that throws FieldHasNoValueException for an absent field.
   */
  @Override
  public long getLong(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case INT:
          return this.buffer.getInt(pos);
        case LONG: case TIMESTAMP:
          return this.buffer.getLong(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Long.");
  }

  /**
   * The narrower branches cast to long so that each result boxes to Long.
   */
  @Override
  public Long getLongOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return (long)this.buffer.get(pos);
        case SHORT:
          return (long)this.buffer.getShort(pos);
        case INT:
          return (long)this.buffer.getInt(pos);
        case LONG: case TIMESTAMP:
          return this.buffer.getLong(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Long.");
  }

  /**
   * TIMESTAMP and DATE share the same 8-byte long encoding, so either is returned as the raw long;
   * plain LONG fields are rejected here even though getLong reads them.
   */
  @Override
  public long getTimestamp(int index, long ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.TIMESTAMP || type == DataType.DATE)
      return this.buffer.getLong(pos);
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Timestamp.");
  }

  /**
   * Variant of getTimestamp(int, long) that throws FieldHasNoValueException for an absent field.
   */
  @Override
  public long getTimestamp(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(type == DataType.TIMESTAMP || type == DataType.DATE)
      return this.buffer.getLong(pos);
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Timestamp.");
  }

  /**
   * Variant of getTimestamp that returns null for an absent field instead of a default.
   */
  @Override
  public Long getTimestampOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.TIMESTAMP || type == DataType.DATE)
      return this.buffer.getLong(pos);
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Timestamp.");
  }

  /**
   * Wraps the stored long in a java.util.Date, which takes it as milliseconds since the epoch, and
   * also accepts TIMESTAMP fields; an absent field gives null, not an exception.
   */
  @Override
  public Date getDate(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.DATE || type == DataType.TIMESTAMP)
      return new Date(this.buffer.getLong(pos));
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Date.");
  }

  /**
   * Widens BOOLEAN, BYTE, SHORT, INT and FLOAT into double, all without rounding; LONG and
   * TIMESTAMP fields are not accepted.
   */
  @Override
  public double getDouble(int index, double ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case INT:
          return this.buffer.getInt(pos);
        case FLOAT:
          return this.buffer.getFloat(pos);
        case DOUBLE:
          return this.buffer.getDouble(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Double.");
  }

  /**
   * Variant of getDouble(int, double) that throws FieldHasNoValueException for an absent field.
   */
  @Override
  public double getDouble(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case INT:
          return this.buffer.getInt(pos);
        case FLOAT:
          return this.buffer.getFloat(pos);
        case DOUBLE:
          return this.buffer.getDouble(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Double.");
  }

  /**
   * The casts make every narrower branch produce a double, so each one boxes to Double.
   */
  @Override
  public Double getDoubleOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return (double)this.buffer.get(pos);
        case SHORT:
          return (double)this.buffer.getShort(pos);
        case INT:
          return (double)this.buffer.getInt(pos);
        case FLOAT:
          return (double)this.buffer.getFloat(pos);
        case DOUBLE:
          return this.buffer.getDouble(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Double.");
  }

  /**
   * Accepts only BOOLEAN, BYTE, SHORT and FLOAT; unlike getDouble, INT and DOUBLE fields throw, so
   * every accepted value converts to float exactly.
   */
  @Override
  public float getFloat(int index, float ifNull){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return ifNull;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case FLOAT:
          return this.buffer.getFloat(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Float.");
  }

  /**
   * Variant of getFloat(int, float) that throws FieldHasNoValueException for an absent field.
   */
  @Override
  public float getFloat(int index) throws FieldHasNoValueException{
    int pos = getFieldPosition(index, true);
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return this.buffer.get(pos);
        case SHORT:
          return this.buffer.getShort(pos);
        case FLOAT:
          return this.buffer.getFloat(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Float.");
  }

  /**
   * The casts make the byte and short branches produce a float, so each one boxes to Float; an
   * absent field gives null.
   */
  @Override
  public Float getFloatOrNull(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(!type.variableLength)
      switch (type){
        case BOOLEAN: case BYTE:
          return (float)this.buffer.get(pos);
        case SHORT:
          return (float)this.buffer.getShort(pos);
        case FLOAT:
          return this.buffer.getFloat(pos);
      }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Float.");
  }

  /**
   * A DECIMAL is stored as one signed scale byte followed by an 8-byte unscaled long, and its
   * value is unscaled times 10 to the power of minus scale. Example: scale 2 and unscaled 12345
   * give 123.45; scale -1 and unscaled 5 give a value of 50, because movePointLeft with a negative
   * count moves the point right.
   */
  @Override
  public BigDecimal getDecimal(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.DECIMAL){
      byte scale = this.buffer.get(pos);
      long unscaled = this.buffer.getLong(pos + 1);
      return new BigDecimal(unscaled).movePointLeft(scale);
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into Float.");
  }

  /**
   * Returns the nested record with no schema, so the caller must call setSchema on it before
   * reading any of its fields.
   */
  @Override
  public AbstractStructuredBuffer getStructuredBuffer(int index){
    return getStructuredBuffer(index, null);
  }

  /**
   * Builds a view over the same backing buffer, starting at the field's position. No bytes are
   * copied, so the nested record reads whatever the parent buffer holds there, and its size comes
   * from the nested record's own first int.
   */
  @Override
  public StructuredByteBuffer getStructuredBuffer(int index, Schema structuredBufferSchema){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.STRUCTURED_BUFFER)
      return new StructuredByteBuffer(structuredBufferSchema, this.buffer, pos);
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into StructuredBuffer.");
  }

  /**
   * Elements come back without a schema, as getStructuredBuffer(int) does for a single nested
   * record.
   */
  @Override
  public AbstractStructuredBuffer[] getStructuredBufferArray(int index){
    return getStructuredBufferArray(index, null);
  }

  /**
   * Records in an array field are stored back to back after a 4-byte count, and each element's own
   * size int gives the distance to the next. Example: count 2 at position 100 puts the first
   * record at 104; if that record's size is 30, the second starts at 134.
   */
  @Override
  public StructuredByteBuffer[] getStructuredBufferArray(int index, Schema arraySchema){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.STRUCTURED_BUFFER_ARRAY){
      // A nested record has no fixed width, so the count is checked assuming only one byte per
      // element.
      int arrayLength = readLength(pos, 1);
      pos += 4;
      StructuredByteBuffer[] array = new StructuredByteBuffer[arrayLength];
      for(int i = 0; i < arrayLength; i++){
        array[i] = new StructuredByteBuffer(arraySchema, this.buffer, pos);
        // The next start depends on this element's size header, so the elements can only be built
        // in order.
        pos += array[i].size();
      }
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into StructuredBufferArray.");
  }

  /**
   * A string field holds a 4-byte count of UTF-16 chars, 2 bytes each, decoded in the buffer's
   * byte order. Example: a count of 3 at position 200 decodes the six bytes from 204 up to 210.
   */
  @Override
  public String getString(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.STRING){
      // The bound check uses 2 bytes per element, because the count is in chars, not bytes.
      int strLen = readLength(pos, 2);
      // Working on a duplicate leaves this.buffer's position and limit untouched for the other
      // views that share it. The casts to Buffer bind position and limit to Buffer's own
      // methods rather than ByteBuffer's covariant overrides, so the code also runs where those
      // overrides are absent.
      pos = pos + 4;
      //a duplicate keeps the absolute positions of the backing buffer, but not its byte order
      ByteBuffer view = this.buffer.duplicate().order(this.buffer.order());
      ((Buffer) view).position(pos);
      ((Buffer) view).limit(pos + strLen * 2);
      // toString copies the chars between the view's position and limit into a new String, so the
      // result does not keep the backing buffer alive or share its content.
      return view.asCharBuffer().toString();
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into String.");
  }

  /**
   * Widens any stored integer array to long, sign-extending each element. Each loop steps by the
   * stored width (1, 2, 4 or 8 bytes), and readLength gets that same width, so the bound check
   * fits the stored type.
   */
  @Override
  public long[] getLongArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.LONG_ARRAY || type == DataType.INT_ARRAY || type == DataType.BYTE_ARRAY || type == DataType.SHORT_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      long[] array = new long[len];
      switch (type){
        case BYTE_ARRAY:
          for(int i = 0; i < len; i++)
            array[i] = this.buffer.get(pos++);
          break;

        case INT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 4)
            array[i] = this.buffer.getInt(pos + bytePos);
          break;

        case LONG_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 8)
            array[i] = this.buffer.getLong(pos + bytePos);
          break;

        case SHORT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 2)
            array[i] = this.buffer.getShort(pos + bytePos);
          break;
      }
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into LongArray.");
  }

  /**
   * Like getLongArray but without LONG_ARRAY, so no element is narrowed. The byte loop advances
   * pos itself, while the other loops add bytePos to the fixed data start.
   */
  @Override
  public int[] getIntArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.INT_ARRAY || type == DataType.BYTE_ARRAY || type == DataType.SHORT_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      int[] array = new int[len];
      switch (type){
        case BYTE_ARRAY:
          for(int i = 0; i < len; i++)
            array[i] = this.buffer.get(pos++);
          break;

        case INT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 4)
            array[i] = this.buffer.getInt(pos + bytePos);
          break;

        case SHORT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 2)
            array[i] = this.buffer.getShort(pos + bytePos);
          break;
      }
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into IntegerArray.");
  }

  /**
   * Accepts SHORT_ARRAY and BYTE_ARRAY only; byte elements are sign-extended into shorts.
   */
  @Override
  public short[] getShortArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.SHORT_ARRAY || type == DataType.BYTE_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      short[] array = new short[len];
      switch (type){
        case BYTE_ARRAY:
          for(int i = 0; i < len; i++)
            array[i] = this.buffer.get(pos++);
          break;

        case SHORT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 2)
            array[i] = this.buffer.getShort(pos + bytePos);
          break;
      }
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into ShortArray.");
  }

  /**
   * Copies the bytes one at a time into a new array, so later changes to the backing buffer do not
   * reach the result.
   */
  @Override
  public byte[] getByteArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.BYTE_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      byte[] array = new byte[len];
      switch (type){
        case BYTE_ARRAY:
          for(int i = 0; i < len; i++)
            array[i] = this.buffer.get(pos++);
          break;
      }
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into ByteArray.");
  }

  /**
   * Each element is one byte, and any non-zero byte is true, matching the scalar getBoolean rule.
   */
  @Override
  public boolean[] getBooleanArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.BOOLEAN_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      boolean[] array = new boolean[len];
      switch (type){
        case BOOLEAN_ARRAY:
          for(int i = 0; i < len; i++)
            array[i] = this.buffer.get(pos++) != 0;
          break;
      }
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into ByteArray.");
  }

  /**
   * Widens BYTE_ARRAY, SHORT_ARRAY, INT_ARRAY and FLOAT_ARRAY into double without rounding and
   * returns DOUBLE_ARRAY as stored; LONG_ARRAY is not accepted.
   */
  @Override
  public double[] getDoubleArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.DOUBLE_ARRAY || type == DataType.FLOAT_ARRAY || type == DataType.INT_ARRAY ||
      type == DataType.BYTE_ARRAY || type == DataType.SHORT_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      double[] array = new double[len];
      switch (type){
        case BYTE_ARRAY:
          for(int i = 0; i < len; i++)
            array[i] = this.buffer.get(pos++);
          break;

        case INT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 4)
            array[i] = this.buffer.getInt(pos + bytePos);
          break;

        case FLOAT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 4)
            array[i] = this.buffer.getFloat(pos + bytePos);
          break;

        case DOUBLE_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 8)
            array[i] = this.buffer.getDouble(pos + bytePos);
          break;

        case SHORT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 2)
            array[i] = this.buffer.getShort(pos + bytePos);
          break;
      }
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into DoubleArray.");
  }

  /**
   * Accepts the same five array types as getDoubleArray. Byte, short and float elements convert
   * exactly, while INT_ARRAY and DOUBLE_ARRAY elements are narrowed and can lose precision; for
   * example, the int 16777217 becomes 16777216.0f.
   */
  @Override
  public float[] getFloatArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.DOUBLE_ARRAY || type == DataType.FLOAT_ARRAY || type == DataType.INT_ARRAY ||
      type == DataType.BYTE_ARRAY || type == DataType.SHORT_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      float[] array = new float[len];
      switch (type){
        case BYTE_ARRAY:
          for(int i = 0; i < len; i++)
            array[i] = this.buffer.get(pos++);
          return array;

        case FLOAT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 4)
            array[i] = this.buffer.getFloat(pos + bytePos);
          return array;

        case INT_ARRAY: case DOUBLE_ARRAY:
          // Reuses getDoubleArray, which reads the header and count again and returns len doubles,
          // and then narrows each one with a cast.
          double[] values = getDoubleArray(index);
          for(int i = 0; i < len; i++)
            array[i] = (float) values[i];
          return array;

        case SHORT_ARRAY:
          for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 2)
            array[i] = this.buffer.getShort(pos + bytePos);
          return array;
      }
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into FloatArray.");
  }

  /**
   * TIMESTAMP_ARRAY and DATE_ARRAY both store 8-byte longs, so either is returned as raw values.
   */
  @Override
  public long[] getTimestampArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.TIMESTAMP_ARRAY || type == DataType.DATE_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      long[] array = new long[len];
      for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 8)
        array[i] = this.buffer.getLong(pos + bytePos);
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into TimestampArray.");
  }

  /**
   * Wraps each 8-byte element in its own Date object, treating it as milliseconds since the epoch.
   */
  @Override
  public Date[] getDateArray(int index){
    int pos = getFieldPosition(index, false);
    if(pos == 0)
      return null;
    DataType type = schema.getField(index).dataType;
    if(type == DataType.DATE_ARRAY || type == DataType.TIMESTAMP_ARRAY){
      int len = readLength(pos, elementSize(type));
      pos = pos + 4;
      Date[] array = new Date[len];
      for(int i = 0, bytePos = 0; i < len; i++, bytePos = bytePos + 8)
        array[i] = new Date(this.buffer.getLong(pos + bytePos));
      return array;
    }
    throw new IllegalArgumentException("Data type " + type.name() + " cannot be converted into DateArray.");
  }

  /**
   * Copies every non-null field into a new StructuredBuffer with the same schema, passing each one
   * to strBuffer.set at the same index; null fields are skipped and so are never passed to set.
   */
  @Override
  public StructuredBuffer toMutableBuffer(){
    if(schema == null)
      throw new UnknownSchema("This structured byte buffer has no schema.");
    StructuredBuffer strBuffer = new StructuredBuffer(schema);

    for(int index = 0, len = schema.getNumOfFields(); index < len; index++){
      Field field = schema.getField(index);
      // Nulls are skipped first, so the default arguments below are never returned, since each of
      // those getters falls back to its default only for a null field.
      if(isNull(index))
        continue;

      Object data;
      switch (field.dataType){
        case BOOLEAN:
          data = getBoolean(index, false); break;
        case BYTE:
          data = getByte(index, (byte)0); break;
        case SHORT:
          data = getShort(index, (short)0); break;
        case INT:
          data = getInt(index, 0); break;
        case LONG: case TIMESTAMP:
          // TIMESTAMP fields are copied as a Long, not as a Date.
          data = getLong(index, 0L); break;
        case DATE:
          data = getDate(index); break;
        case FLOAT:
          data = getFloat(index, 0f); break;
        case DOUBLE:
          data = getDouble(index, 0d); break;
        case DECIMAL:
          data = getDecimal(index); break;
        case STRING:
          data = getString(index); break;
        case BOOLEAN_ARRAY:
          data = getBooleanArray(index); break;
        case BYTE_ARRAY:
          data = getByteArray(index); break;
        case DOUBLE_ARRAY:
          data = getDoubleArray(index); break;
        case FLOAT_ARRAY:
          data = getFloatArray(index); break;
        case INT_ARRAY:
          data = getIntArray(index); break;
        case LONG_ARRAY:
          data = getLongArray(index); break;
        case TIMESTAMP_ARRAY:
          data = getTimestampArray(index); break;
        case DATE_ARRAY:
          data = getDateArray(index); break;
        case SHORT_ARRAY:
          data = getShortArray(index); break;
        case STRUCTURED_BUFFER:
          // Nested records are handed to set as schema-less views over this record's backing
          // buffer, not as decoded copies.
          data = getStructuredBuffer(index); break;
        case STRUCTURED_BUFFER_ARRAY:
          data = getStructuredBufferArray(index); break;
        default:
          throw new UnknownDataTypeException("Unknown data type " + field.dataType.name());
      }
      // The index in the copy matches the index in the schema, so field positions line up between
      // the two buffers.
      strBuffer.set(index, data);
    }
    return strBuffer;
  }

  /**
   * Appends this record's size() bytes at the destination's position and advances that position by
   * the same amount. It works on the backing arrays directly, so this record's buffer and the
   * destination must both be array-backed and writable, or array() throws. If fewer than size()
   * bytes remain, nothing is copied, the position stays put and no error is raised.
   */
  @Override
  void copyTo(ByteBuffer buffer){
    //we rely on the buffer being wrapped by the array
    //and we use System.arrayCopy for a faster copy
    int length = size();
    if(buffer.remaining() < length) //cannot copy
      return;

    int initialPosition = buffer.position();
    // arrayOffset is added on both sides so that buffer positions map to the right array index
    // even when a buffer is a slice of a larger array.
    System.arraycopy(this.buffer.array(), this.buffer.arrayOffset() + startPos,
      buffer.array(), buffer.arrayOffset() + initialPosition, length);
    ((Buffer) buffer).position(initialPosition + length);
  }

  /**
   * Passing the result to the public constructor gives an equivalent record view, because the
   * slice starts at position 0 and the header offsets are relative to the record's start.
   */
  @Override
  public ByteBuffer toByteBuffer(){
    // The slice holds this record's size() bytes from startPos and shares the backing buffer's
    // content and byte order, wherever its position has moved and for nested records too.
    ByteBuffer view = this.buffer.duplicate();
    ((Buffer) view).position(startPos);
    ((Buffer) view).limit(startPos + size);
    // order has to be set on the slice because slice() returns a big-endian buffer whatever the
    // source's order.
    return view.slice().order(this.buffer.order());
  }

  /**
   * Frames the record as a packet: a short marker, an int data size, the int packet code, then the
   * record bytes. Example: a 40-byte record gives a dataSize of 44, counting the packet code and
   * the record, and a buffer of 44 plus DataPacketStatics.HEADER_SIZE bytes.
   */
  @Override
  public ByteBuffer toPacketByteBuffer(int packetCode){
    int dataSize = size() + 4;
    if(dataSize > DataPacketStatics.ALLOWED_DATA_SIZE) //size occupied by one integer (4 bytes) and one short (2 bytes)
      throw new DataSizeTooLargeException("Data in this structured buffer is too large to fit in a ByteBuffer.");

    // copyTo writes the record only if size() bytes remain after the 10 bytes put before it, which
    // holds exactly when DataPacketStatics.HEADER_SIZE is at least 6; otherwise the packet leaves
    // the record out without any error.
    int totalSize = dataSize + DataPacketStatics.HEADER_SIZE;
    // allocate returns a heap buffer with a backing array, which copyTo needs, and its byte order
    // is big-endian.
    ByteBuffer buffer = ByteBuffer.allocate(totalSize);
    // The framing values are written big-endian, while the record bytes that follow are copied raw
    // in whatever order they were originally written.
    buffer.putShort(DataPacketStatics.HEADER);
    buffer.putInt(dataSize);
    buffer.putInt(packetCode);

    copyTo(buffer);

    ((Buffer) buffer).flip(); //prepare buffer for retrieval
    return buffer;
  }
}
