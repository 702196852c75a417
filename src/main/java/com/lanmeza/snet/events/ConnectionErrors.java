/*
 * Enumerates kinds of connection failure, each with a fixed numeric code from 1 to 7 that getCode
 * returns, in declaration order.
 */
package com.lanmeza.snet.events;

public enum ConnectionErrors {

    PORT_BUSY               (1),
    CLIENT_ACCEPT_ERR       (2),
    SERVER_CLOSE_ERR        (3),
    CLIENT_CLOSE_ERR        (4),
    READING_ERR             (5),
    WRITING_ERR             (6),
    SERVER_UNREACHABLE      (7);
    ;

    private final int code;
    
    private ConnectionErrors(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
    
}
