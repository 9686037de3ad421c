/*
 * Exception that carries an integer error code next to its message. CloudApi sets codes 1 to 3,
 * while PrefixedCloudApi may pass the server's own "ret" value as the code.
 */
package com.melnovan.common.cloud.exception;

public class CloudException extends Exception {

    public final static int ERROR_EXCEPTION = 1;
    public final static int ERROR_SERVER = 2;
    public final static int ERROR_NO_NETWORK = 3;

    private int mErrorCode;

    private String mErrorMsg;

    public CloudException(int code, String msg) {
        super(msg);
        this.mErrorCode = code;
        this.mErrorMsg = msg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
