/*
 * Reads big-endian primitives, UTF-16 strings, decimals and dates at absolute indexes of a wrapped
 * byte array. There are no bounds checks, so an index past the end throws
 * ArrayIndexOutOfBoundsException. The array is held by reference, so later writes to it show
 * through these reads.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.util.Date;

public class ByteBufferView {
    protected byte[] buffer;

    public ByteBufferView(byte[] buffer) {
        this.buffer = buffer;
    }
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Returns the backing array itself, so writes made through it change what this view reads.
     */
    public byte[] getByteArray() {
        return this.buffer;
    }
    public int getCapacity() {
        return this.buffer.length;
    }

    public byte get(int index) {
        return this.buffer[index];
    }
    public char getChar(int index) {
        // The first byte is the high half and the second the low half, so bytes 0x00 0x41 give
        // 'A'.
        return (char) ((this.buffer[index] << 8) | (this.buffer[index + 1] & 0xff));
    }
    public short getShort(int index) {
        return (short) ((this.buffer[index] << 8) | (this.buffer[index + 1] & 0xff));
    }
    public int getInt(int index) {
        // Only the first byte keeps its sign; the other bytes are masked to 0..255 before
        // shifting, so bytes FF FF FF FE read as -2.
        return (this.buffer[index] << 24) | ((this.buffer[index + 1] & 0xff) << 16) | ((this.buffer[index + 2] & 0xff) << 8) | (this.buffer[index + 3] & 0xff);
    }
    public long getLong(int index) {
        return ((long) this.buffer[index] << 56) | (((long) this.buffer[index + 1] & 0xff) << 48) | (((long) this.buffer[index + 2] & 0xff) << 40) | (((long) this.buffer[index + 3] & 0xff) << 32) | (((long) this.buffer[index + 4] & 0xff) << 24) | (((long) this.buffer[index + 5] & 0xff) << 16) | (((long) this.buffer[index + 6] & 0xff) << 8) | ((long) this.buffer[index + 7] & 0xff);
    }
    public float getFloat(int index) {
        return Float.intBitsToFloat(getInt(index));
    }
    public double getDouble(int index) {
        return Double.longBitsToDouble(getLong(index));
    }
    public boolean getBoolean(int index) {
        return this.get(index) != 0;
    }
    public String getString(int startIndex, int endIndex) {
        int bytesCount = endIndex - startIndex;
        // Each char takes two bytes, so the range from 10 to 16 yields three chars, while the
        // range from 10 to 15 is rejected.
        if ((bytesCount % 2) != 0) {
            throw new IllegalArgumentException("The number of bytes to be converted to a String must be an even number. The number given is " + bytesCount);
        }
        char[] chars = new char[bytesCount >> 1];
        int itemIndex = 0;
        for (int i = startIndex; i < endIndex; i += 2) {
            chars[itemIndex++] = getChar(i);
        }
        return new String(chars);
    }
    public BigDecimal getDecimal(int index) {
        // This reads nine bytes: a scale byte, then an 8-byte unscaled long. For example, scale 2
        // with 12345 gives 123.45.
        byte scale = get(index);
        long unscaledValue = getLong(index + 1);
        return new BigDecimal(unscaledValue).movePointLeft(scale);
    }
    public Date getDate(int index) {
        // The 8-byte value is taken as milliseconds since the Unix epoch.
        return new Date(getLong(index));
    }
}
