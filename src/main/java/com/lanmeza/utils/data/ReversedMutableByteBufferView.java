/*
 * Mirror-image buffer: each set override maps logical position p of width w to physical index
 * buffer.length - p - w, so appended data fills the array from its end toward its front. Inherited
 * put methods, setFloat and setDouble call these overrides, so they are mirrored too. With a
 * 16-byte array, putInt at limit 0 fills bytes 12 to 15, and a following putShort fills bytes 10
 * to 11.
 */
package com.lanmeza.utils.data;

import java.math.BigDecimal;
import java.util.Date;

public class ReversedMutableByteBufferView extends MutableByteBufferView {
	
	public ReversedMutableByteBufferView(byte[] buffer) {
		super(buffer);
	}
	
	public ReversedMutableByteBufferView(int size) {
		super(size);
	}
	
	@Override
	public byte[] copyBuffer(int startPos) {
		byte[] newBuffer;

		if (startPos < 0) {
			startPos = 0;
		}

		int length = limit - startPos;
		newBuffer = new byte[length];
		if (length > 0) {
			// Written data is the last limit bytes of the array; logical positions startPos to
			// limit - 1 sit at physical indexes buffer.length - limit through buffer.length -
			// startPos - 1, and are copied in physical order.
			System.arraycopy(buffer, buffer.length - limit, newBuffer, 0, length);
		}

		return newBuffer;
	}
	
	@Override
	public byte[] copyBuffer() {
		return copyBuffer(0);
	}

	@Override
	public void copyBufferTo(MutableByteBufferView dest, int startPos) {
		if (startPos < 0) {
			startPos = 0;
		}
		
		System.arraycopy(buffer, buffer.length - limit, dest.buffer, startPos, this.limit);
	}
	
	@Override
	public void ensureCapacity(int requiredSize) {
		int capacity = buffer.length;
		if (capacity < requiredSize) {
			if (!resizable) {
				throw new DataSizeTooLargeException("The required buffer size is more than the buffer's capacity.");
			} else {
				// grow at the front, keeping the written data at the end of the array
				int newSize = Math.max(requiredSize, capacity * 2);
				byte[] newBuffer = new byte[newSize];
				int len = buffer.length;
				// Old contents go to the end of the new array, so physical indexes computed from
				// buffer.length still match the same logical positions: 8 bytes grown to 16 land
				// at indexes 8 to 15.
				System.arraycopy(buffer, 0, newBuffer, newSize - len, len);
				buffer = newBuffer;
			}
		}
	}
	
	@Override
	public void set(int startPos, byte b) {
		super.set(buffer.length - startPos - 1, b);
	}
	
	@Override
	public void set(int startPos, byte[] bytes) {
		super.set(buffer.length - startPos - bytes.length, bytes);
	}

	@Override
	public void set(int startPos, byte[] bytes, int srcStartPos) {
		super.set(buffer.length - startPos - (bytes.length - srcStartPos), bytes, srcStartPos);
	}

	@Override
	public void setShort(int startPos, short value) {
		super.setShort(buffer.length - startPos - 2, value);
	}

	@Override
	public void setChar(int startPos, char value) {
		super.setChar(buffer.length - startPos - 2, value);
	}

	@Override
	public void setInt(int startPos, int value) {
		super.setInt(buffer.length - startPos - 4, value);
	}

	@Override
	public void setLong(int startPos, long value) {
		super.setLong(buffer.length - startPos - 8, value);
	}

	@Override
	public void setBoolean(int startPos, boolean value) {
		set(startPos, (byte) (value ? 1 : 0));
	}

	@Override
	public void setString(int startPos, String str) {
		// Char i goes to logical startPos + 2 * (n - 1 - i), so after mirroring the first char
		// sits physically first: "ab" reads a then b from front to back.
		for (int i = 0, n = str.length(); i < n; i++) setChar(startPos + 2 * (n - 1 - i), str.charAt(i));
	}

	@Override
	public void setDecimal(int startPos, BigDecimal b) {
		// The long goes at logical startPos and the scale at startPos + 8, so reading from front
		// to back the scale byte comes before the long, matching the forward layout.
		setLong(startPos, b.unscaledValue().longValue());
		set(startPos + 8, (byte) b.scale());
	}

	@Override
	public void setDate(int startPos, Date value) {
		setLong(startPos, value.getTime());
	}

}
