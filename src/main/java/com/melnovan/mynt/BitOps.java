/*
 * Static helpers that set, clear or test the bits picked by both a mask and a value.
 */
package com.melnovan.mynt;

public class BitOps {

    public static int selectBits(int bits, int mask, int value, boolean on) {
        return on ? setBits(bits, mask, value) : clearBits(bits, mask, value);
    }

    public static int setBits(int bits, int mask, int value) {
        return bits | (mask & value);
    }

    public static int clearBits(int bits, int mask, int value) {
        return bits & ~(mask & value);
    }

    public static boolean testBits(int bits, int mask, int value) {
        // Example: 0b0110 & 0b0011 & 0b0111 gives 0b0010, which is above zero, so true.
        return (bits & mask & value) > 0;
    }

    public static String toBinary(int value) {
        return Integer.toBinaryString(value);
    }

}
