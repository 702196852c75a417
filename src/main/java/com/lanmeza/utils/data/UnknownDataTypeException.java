/*
 * Unchecked exception for a data type the serializer cannot size.
 */
package com.lanmeza.utils.data;

public class UnknownDataTypeException extends RuntimeException{
    public UnknownDataTypeException(String message) {
        super(message);
    }
}
