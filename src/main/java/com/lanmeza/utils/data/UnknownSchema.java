/*
 * Unchecked exception thrown when a buffer is built without a schema.
 */
package com.lanmeza.utils.data;

public class UnknownSchema extends RuntimeException {
    public UnknownSchema(String message) {
        super(message);
    }
}
