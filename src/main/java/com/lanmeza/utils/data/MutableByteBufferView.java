/*
 * Growable byte buffer whose put methods append primitives, strings, decimals and dates at the
 * limit, and whose set methods overwrite bytes at a given position. Every put follows the same
 * order: ensureCapacity for the limit plus the value's width, then the matching set at the old
 * limit, then the limit moves forward by that width, so the limit counts the bytes written. Set
 * methods neither check capacity nor move the limit. Multi-byte values are stored big-endian, and
 * the set methods are what subclasses override to change where bytes land.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class MutableByteBufferView extends ByteBufferView {
	
	protected boolean resizable;
	/**
	 * Number of bytes in use; the array may be longer. The int constructor leaves it at 0, and the
	 * array constructor sets it to the array length.
	 */
	protected int limit;

	public MutableByteBufferView(byte[] buffer) {
		super(buffer);
		
		if (buffer != null) {
			limit = buffer.length;
		}
		resizable = true;
	}
	
	public MutableByteBufferView(int size) {
		super(new byte[size]);
		
		resizable = true;
	}

	public int getLimit() {
		return this.limit;
	}
	
	public void setLimit(int limit) {
		// Growing first means that a limit past the array length either reallocates or throws,
		// rather than leaving the limit beyond the array.
		ensureCapacity(limit);
		this.limit = limit;
	}
	
	@Override
	public void setBuffer(byte[] buffer) {
		super.setBuffer(buffer);
		if (buffer != null) {
			this.limit = buffer.length;
		}
	}
	
	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public byte[] copyBuffer(int startPos) {
		byte[] newBuffer;

		if (startPos < 0) {
			startPos = 0;
		}

		// If startPos equals the limit, the result is an empty array; if startPos is past the
		// limit, the length is negative and the allocation throws NegativeArraySizeException.
		int length = limit - startPos;
		newBuffer = new byte[length];
		if (length > 0) {
			System.arraycopy(buffer, startPos, newBuffer, 0, length);
		}

		return newBuffer;
	}

	public void copyBufferTo(MutableByteBufferView dest, int startPos) {
		if (startPos < 0) {
			startPos = 0;
		}
		
		// Copies bytes 0 up to the limit into dest at startPos, so startPos offsets only the
		// destination; dest is not grown and its limit is unchanged.
		System.arraycopy(buffer, 0, dest.buffer, startPos, this.limit);
	}

	public byte[] copyBuffer() {
		return copyBuffer(0);
	}

	// the following methods write a sequence of entries to the buffer

	public void ensureCapacity(int requiredSize) {
		// Growth at least doubles: capacity 10 needing 11 becomes 20, and needing 30 becomes 30.
		// When the buffer is not resizable, any shortfall throws DataSizeTooLargeException and the
		// array is left untouched.
		int capacity = buffer.length;
		if (capacity < requiredSize) {
			if (!resizable) {
				throw new DataSizeTooLargeException("The required buffer size is more than the buffer's capacity.");
			} else {
				buffer = Arrays.copyOf(buffer, Math.max(requiredSize, capacity * 2));
			}
		}
	}

	public void set(int startPos, byte b) {
		this.buffer[startPos] = b;
	}

	public void put(byte b) {
		int startPos = limit;
		ensureCapacity(startPos + 1);
		set(startPos, b);
		limit++;
	}

	public void set(int startPos, byte[] bytes) {
		System.arraycopy(bytes, 0, buffer, startPos, bytes.length);
	}

	public void put(byte[] bytes) {
		int startPos = limit;
		int NumOfBytes = bytes.length;
		ensureCapacity(startPos + NumOfBytes);
		set(startPos, bytes);
		limit += NumOfBytes;
	}

	public void set(int startPos, byte[] bytes, int srcStartPos) {
		System.arraycopy(bytes, srcStartPos, buffer, startPos, bytes.length - srcStartPos);
	}

	public void put(byte[] bytes, int srcStartPos) {
		int startPos = limit;
		int NumOfBytes = bytes.length - srcStartPos;
		ensureCapacity(startPos + NumOfBytes);
		set(startPos, bytes, srcStartPos);
		limit += NumOfBytes;
	}

	public void setShort(int startPos, short value) {
		// Big-endian: 0x1234 puts 0x12 at startPos and 0x34 at startPos + 1.
		buffer[startPos] = (byte) (value >>> 8);
		buffer[startPos + 1] = (byte) (value);
	}

	public void putShort(short b) {
		int startPos = limit;
		ensureCapacity(startPos + 2);
		setShort(startPos, b);
		limit += 2;
	}

	public void setChar(int startPos, char value) {
		buffer[startPos] = (byte) (value >>> 8);
		buffer[startPos + 1] = (byte) value;
	}

	public void putChar(char b) {
		int startPos = limit;
		ensureCapacity(startPos + 2);
		setChar(startPos, b);
		limit += 2;
	}

	public void setInt(int startPos, int value) {
		buffer[startPos] = (byte) (value >>> 24);
		buffer[startPos + 1] = (byte) (value >>> 16);
		buffer[startPos + 2] = (byte) (value >>> 8);
		buffer[startPos + 3] = (byte) (value);
	}

	public void putInt(int b) {
		int startPos = limit;
		ensureCapacity(startPos + 4);
		setInt(startPos, b);
		limit += 4;
	}

	public void setLong(int startPos, long value) {
		buffer[startPos] = (byte) (value >>> 56);
		buffer[startPos + 1] = (byte) (value >>> 48);
		buffer[startPos + 2] = (byte) (value >>> 40);
		buffer[startPos + 3] = (byte) (value >>> 32);
		buffer[startPos + 4] = (byte) (value >>> 24);
		buffer[startPos + 5] = (byte) (value >>> 16);
		buffer[startPos + 6] = (byte) (value >>> 8);
		buffer[startPos + 7] = (byte) (value);
	}

	public void putLong(long b) {
		int startPos = limit;
		ensureCapacity(startPos + 8);
		setLong(startPos, b);
		limit += 8;
	}

	public void setFloat(int startPos, float value) {
		// Raw bits keep the exact NaN bit pattern, which setInt then stores big-endian.
		setInt(startPos, Float.floatToRawIntBits(value));
	}

	public void putFloat(float b) {
		int startPos = this.limit;
		ensureCapacity(startPos + 4);
		setFloat(startPos, b);
		limit += 4;
	}

	public void setDouble(int startPos, double value) {
		setLong(startPos, Double.doubleToRawLongBits(value));
	}

	public void putDouble(double b) {
		int startPos = this.limit;
		ensureCapacity(startPos + 8);
		setDouble(startPos, b);
		limit += 8;
	}

	public void setBoolean(int startPos, boolean value) {
		if (value) {
			set(startPos, (byte) 1);
		} else {
			set(startPos, (byte) 0);
		}
	}

	public void putBoolean(boolean b) {
		int startPos = this.limit;
		ensureCapacity(startPos + 1);
		setBoolean(startPos, b);
		this.limit++;
	}

	public void setString(int startPos, String str) {
		if (str == null) {
			throw new IllegalArgumentException("Cannot put a null value into the byte buffer.");
		}

		// Each char takes two bytes, so "ab" fills four bytes; putString reserves the length times
		// two to match.
		final int len = str.length();
		for (int i = 0; i < len; i++) {
			setChar(startPos, str.charAt(i));
			startPos += 2;
		}
	}

	public void putString(String str) {
		int startPos = this.limit;
		int NumOfBytes = str.length()*2;
		ensureCapacity(startPos + NumOfBytes);
		setString(startPos, str);
		this.limit += NumOfBytes;
	}

	public void setDecimal(int startPos, BigDecimal b) {
		set(startPos, (byte) b.scale());				// 1 byte for scale
		setLong(startPos + 1, b.unscaledValue().longValue());		// 8 bytes for the unscaled value
	}

	public void putDecimal(BigDecimal b) {
		int startPos = limit;
		ensureCapacity(startPos + 9);
		setDecimal(startPos, b);
		limit += 9;
	}

	public void setDate(int startPos, Date value) {
		setLong(startPos, value.getTime());
	}

	public void putDate(Date b) {
		// Same 8-byte epoch-millisecond layout as setDate, appended through putLong.
		putLong(b.getTime());
	}

}
