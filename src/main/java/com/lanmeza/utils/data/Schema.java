/*
 * Ordered field list with a name-to-position lookup; the positions are the field indexes that
 * setters elsewhere pass to getField, and joinWith builds a new schema from two.
 */
package com.lanmeza.utils.data;

import java.util.Arrays;
import java.util.HashMap;

public class Schema {

	private final Field[] fields;
	private final HashMap<String, Integer> fieldIndex;

	public Schema(Field... fields) {
		this.fields = fields;
		int N = fields.length;

		this.fieldIndex = new HashMap<String, Integer>(N);
		for (int i = 0; i < N; i++) {
			// A repeated name maps to its last position.
			fieldIndex.put(fields[i].name, i);
		}
	}

	public Field getField(int i) {
		return fields[i];
	}
	
	public int getNumOfFields() {
		return fields.length;
	}
	
	public int getFieldIndex(String fieldName) {
		Integer index = fieldIndex.get(fieldName);
		// Unknown names give -1 instead of throwing.
		return (index == null) ? -1 : index;
	}
	
	public Field[] getFields() {
		return Arrays.copyOf(fields, fields.length);
	}

	public Field[] getFields(int minCount) {
		// Any slots past the field count are null.
		return Arrays.copyOf(fields, Math.max(fields.length, minCount));
	}

	public Schema joinWith(Schema schema) {
		Field[] rightfields = schema.fields;

		int NumOfFields = this.fields.length;
		int n = rightfields.length;
		Field[] newFields = Arrays.copyOf(this.fields, NumOfFields + n);
		// Right-hand fields follow the left ones, so their indexes shift up by this schema's field
		// count.
		System.arraycopy(rightfields, 0, newFields, NumOfFields, n);

		return new Schema(newFields);
	}
}
