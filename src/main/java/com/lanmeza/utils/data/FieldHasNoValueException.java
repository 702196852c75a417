/*
 * Unchecked exception whose message wraps the field name, as in Field age has no value.
 */
package com.lanmeza.utils.data;

public class FieldHasNoValueException extends RuntimeException {
    public FieldHasNoValueException(String fieldName) {
        super("Field " + fieldName + " has no value.");
    }
}
