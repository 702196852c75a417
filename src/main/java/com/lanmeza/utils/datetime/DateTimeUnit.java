/*
 * Units for DateTime; truncating to MILLISECOND leaves times unchanged.
 */
package com.lanmeza.utils.datetime;

public enum DateTimeUnit {
    YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, MILLISECOND
}
