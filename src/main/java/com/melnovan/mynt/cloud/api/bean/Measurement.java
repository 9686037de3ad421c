/*
 * Mutable pair of an int count and a double value, both public fields.
 */
package com.melnovan.mynt.cloud.api.bean;

public class Measurement {

    public int count;
    public double value;

    public Measurement() {
    }
}
