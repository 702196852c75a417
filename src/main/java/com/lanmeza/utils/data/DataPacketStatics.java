/*
 * Constants for a packet header and the largest data size allowed after it.
 */
package com.lanmeza.utils.data;

public final class DataPacketStatics {

    /**
     * Equals Integer.MAX_VALUE minus HEADER_SIZE, so the header plus the data still fits in an
     * int.
     */
    public static final int ALLOWED_DATA_SIZE = Integer.MAX_VALUE - 6;
    public static final short HEADER = (short)0xF4F4;
    public static final int HEADER_SIZE = 6;
}
