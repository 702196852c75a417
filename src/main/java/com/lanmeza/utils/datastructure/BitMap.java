/*
 * Keeps a fixed number of bits in a long array, using only the low eight bit positions of each
 * long, so bit n lives at element n/8, position n%8. setBit and getBit check the index against the
 * capacity. forEach visits every bit in order, while forEachZero and forEachOne report only clear
 * or set bits and skip a whole element when it equals -1 or 0 respectively.
 */
package com.lanmeza.utils.datastructure;

public class BitMap {

    @FunctionalInterface
    public interface BitConsumer {
        /**
         * @param index position of the bit
         * @param bit boolean value of the bit
         */
        void consume (int index, boolean bit);
    }

    private int size;
    private long[] bitmap;

    public BitMap(int bitCapacity) {
        this.size = bitCapacity;
        // Eight bits per element: a capacity of 10 needs ceil(10/8.0) = 2 longs, and index 9 maps
        // to element 1, position 1.
        bitmap = new long[(int) Math.ceil(bitCapacity/8.0)];
    }

    public void setBit(int index, boolean bit) {
        if (index >= size) throw new IndexOutOfBoundsException();
        int i = index / 8;
        int j = index % 8;
        if (bit) bitmap[i] |= 1L << j;
        else bitmap[i] &= ~(1L << j);
    }

    /**
     * @return false if index is the range of the bitmap but the bit is have no data otherwise
     * the value of the bit
     */
    public boolean getBit(int index) {
        if (index >= size) throw new IndexOutOfBoundsException();
        int i = index / 8;
        int j = index % 8;
        // Shift binds tighter than &, so this masks the single bit at position j.
        long value = bitmap[i] & 1L << j;
        return value != 0;
    }

    public int size() {
        return size;
    }

    public void reset () {
        for (int i = 0, l = bitmap.length; i < l; i++) bitmap[i] = 0;
    }

    public void forEach(BitMap.BitConsumer consumer) {
        int length = size;
        int i = 0;
        consume: for (long byt : bitmap) {
            for (int j = 0; (i < length) && (j < 8); ++j, ++i) {
                consumer.consume(i, (1L << j & byt) != 0);
                // Stops the outer loop once the last index is reported, so padding positions in
                // the final element are never visited.
                if (i + 1 >= length) break consume;
            }
        }
    }

    public void forEachZero(BitMap.BitConsumer consumer) {
        int length = size;
        int i = 0;
        loopBits : for (long byt : bitmap) {
            if (byt != -1) {
                for (int j = 0; (i < length) && (j < 8); ++j, ++i) {
                    if ((1L << j & byt) == 0) consumer.consume(i, false);
                }
            }
            else {
                i += 8;
                if (i >= length) break loopBits;
            }
        }
    }

    public void forEachOne(BitMap.BitConsumer consumer) {
        int length = size;
        int i = 0;
        loopBits : for (long byt : bitmap) {
            if (byt != 0) {
                for (int j = 0; (i < length) && (j < 8); ++j, ++i) {
                    if ((1L << j & byt) != 0) consumer.consume(i, true);
                }
            }
            else {
                i += 8;
                if (i >= length) break loopBits;
            }
        }
    }
}
