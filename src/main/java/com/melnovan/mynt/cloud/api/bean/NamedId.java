/*
 * Mutable pair of an int id and a name, both public fields.
 */
package com.melnovan.mynt.cloud.api.bean;

public class NamedId {

    public int id;
    public String name;

    public NamedId() {
    }
}
