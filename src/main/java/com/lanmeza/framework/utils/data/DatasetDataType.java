/*
 * Names the two dataset row shapes and maps a type string, case-insensitively, to one of them,
 * otherwise returning the caller's default value.
 */
package com.lanmeza.framework.utils.data;

public enum DatasetDataType {
    TABLE,
    DOCUMENT;

    static DatasetDataType typeForValue(String typeStr, DatasetDataType defaultValue) {
        if (typeStr != null) {
            switch (typeStr.toLowerCase()) {
                case "table":
                    return TABLE;
                case "document":
                    return DOCUMENT;
            }
        }
        return defaultValue;
    }
}
