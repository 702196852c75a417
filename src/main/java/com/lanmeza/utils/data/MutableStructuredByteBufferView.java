/*
 * Writes a typed record, laid out by a Schema, into a MutableByteBufferView starting at startPos.
 * The record opens with a null bitmap of fieldBitMapSize bytes, then fixed slots whose offsets
 * from startPos come from fieldMap; strings are appended after the fixed area, from
 * varLenFieldDataStartPos on. The schema-only constructor calls reset, which sizes the buffer to
 * the fixed area and marks every field null. Each typed setter then checks the field's DataType,
 * clears its null bit and writes its slot.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.util.Date;

public class MutableStructuredByteBufferView extends StructuredByteBufferView<MutableByteBufferView> {

	public MutableStructuredByteBufferView(Schema schema, MutableByteBufferView buffer, int startPos, int endPos) {
		super(schema);
		setViewBuffer(buffer, startPos, endPos);
	}
	
	/**
	 * The int constructor leaves limit at 0, so the view begins with an end position of 0; reset
	 * then moves the limit past the fixed area and marks every field null.
	 */
	public MutableStructuredByteBufferView(Schema schema) {
		super(schema);
		// Capacity equals the fixed area, so the setLimit call in reset fits without growing the
		// array.
		MutableByteBufferView buffer = new MutableByteBufferView(varLenFieldDataStartPos);
		setViewBuffer(buffer, 0, buffer.getLimit());
		reset();
	}
	
	public void reset() {
		// Cutting the limit back to the end of the fixed area makes later string appends start
		// right after the slots. Fixed-slot writes below do not grow the buffer, so this call is
		// what ensures the fixed area lies inside the array.
		buffer.setLimit(startPos+varLenFieldDataStartPos);
		// A set bit means null, so 0xFF in every bitmap byte marks all fields null.
		for (int i  = 0; i < fieldBitMapSize; i++) {
			buffer.set(startPos+i, (byte) 0xFF);
		}
	}
	
	private void setNotNull(int fieldIndex) {
		// Field i maps to bitmap byte i / 8 and bit i % 8: field 10 is bit 2 of the second byte,
		// cleared with the mask ~0x04.
		int offset = fieldIndex / 8;
		int bitOffset = fieldIndex % 8;
		offset = startPos + offset;
		byte bitMap = buffer.get(offset);
		byte newMap = (byte) ((~(1 << bitOffset)) & bitMap);
		buffer.set(offset, newMap);
	}
	
	public void setInt(int fieldIndex, int val) {
		Field field = schema.getField(fieldIndex);
		// The type check throws IllegalArgumentException before any byte is touched, so a
		// mismatched call leaves both the null bit and the slot unchanged.
		if (field.dataType != DataType.INT) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type INTEGER.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.setInt(offset, val);
	}
	
	public void setByte(int fieldIndex, byte val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.BYTE) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type BYTE.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.set(offset, val);
	}
	
	public void setShort(int fieldIndex, short val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.SHORT) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type SHORT.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.setShort(offset, val);
	}
	
	public void setLong(int fieldIndex, long val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.LONG) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type LONG.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.setLong(offset, val);
	}
	
	public void setFloat(int fieldIndex, float val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.FLOAT) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type FLOAT.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.setFloat(offset, val);
	}
	
	public void setDouble(int fieldIndex, double val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.DOUBLE) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type DOUBLE.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.setDouble(offset, val);
	}
	
	public void setBoolean(int fieldIndex, boolean val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.BOOLEAN) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type BOOLEAN.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.setBoolean(offset, val);
	}
	
	public void setDecimal(int fieldIndex, BigDecimal val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.DECIMAL) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type DECIMAL.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		// Same nine-byte layout as MutableByteBufferView.setDecimal: the scale byte, then the
		// unscaled value as a long.
		buffer.set(offset, (byte) val.scale());				// 1 byte for scale
		buffer.setLong(offset + 1, val.unscaledValue().longValue());		// 8 bytes for the unscaled value
	}
	
	public void setTimestamp(int fieldIndex, long val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.TIMESTAMP) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type TIMESTAMP.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		// A timestamp is stored as the raw long; setDate writes Date.getTime in the same 8-byte
		// form.
		buffer.setLong(offset, val);
	}
	
	public void setDate(int fieldIndex, Date val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.DATE) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type DATE.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		buffer.setLong(offset, val.getTime());
	}
	
	public void setString(int fieldIndex, String val) {
		Field field = schema.getField(fieldIndex);
		if (field.dataType != DataType.STRING) {
			throw new IllegalArgumentException("The field "+field.name+" is not of type STRING.");
		}
		setNotNull(fieldIndex);
		int offset = startPos + fieldMap[fieldIndex];
		// The slot holds the string's start relative to startPos, not an absolute index, and the
		// characters are appended at the buffer limit. With startPos 0 and a 20-byte fixed area, a
		// first string "ab" stores 20 in its slot, fills bytes 20 to 23 and leaves endPos at 24.
		int varLenFieldOffset = buffer.getLimit();
		buffer.setInt(offset, varLenFieldOffset-startPos);
		// Setting the same field again appends a new copy and points the slot at it.
		buffer.putString(val);
		endPos = buffer.getLimit();
	}
	
}
