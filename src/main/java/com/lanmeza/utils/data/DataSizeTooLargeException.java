/*
 * Unchecked exception that carries only the message the caller passes in.
 */
package com.lanmeza.utils.data;

public class DataSizeTooLargeException extends RuntimeException {
    public DataSizeTooLargeException(String message) {
        super(message);
    }
}
