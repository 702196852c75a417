/*
 * Pairs a name with a DataType as one read-only schema slot, printed as name:type.
 */
package com.lanmeza.utils.data;

/**
 * A named, typed slot of a Schema. Immutable.
 */
public class Field {

	public final String name;
	public final DataType dataType;

	public Field(String name, DataType type) {
		this.name = name;
		this.dataType = type;
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
