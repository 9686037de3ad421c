/*
 * Plain mutable holder for an integer status and a text message, with a getter and setter for
 * each.
 */
package com.melnovan.common.cloud.model;

public class CloudResult {
    private int status;
    private String message;
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
