/*
 * Holds three layout values for one buffer: its size, the width of a field offset, and the
 * position where data begins.
 */
package com.lanmeza.utils.data;

class BufferInfo {
    int buffSize;
    byte fieldOffsetSize;
    int dataStartPosition;

    public BufferInfo(int buffSize, byte fieldOffsetSize, int dataStartPosition) {
        this.buffSize = buffSize;
        this.fieldOffsetSize = fieldOffsetSize;
        this.dataStartPosition = dataStartPosition;
    }
}
