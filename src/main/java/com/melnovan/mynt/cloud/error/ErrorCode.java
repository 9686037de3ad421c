/*
 * Holds seven integer constants, each named after the number it holds, so code can compare against
 * them by name.
 */
package com.melnovan.mynt.cloud.error;

public class ErrorCode {

    public static final int CODE_999 = 999;

    public static final int CODE_1000 = 1000;

    public static final int CODE_1001 = 1001;

    public static final int CODE_1002 = 1002;

    public static final int CODE_100003 = 100003;

    public static final int CODE_100012 = 100012;

    public static final int CODE_110006 = 110006;

}
