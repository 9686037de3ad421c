/*
 * Generic base that stores a descriptor for subclasses, which must implement draw.
 */
package com.melnovan.map.model;

public abstract class Overlay<Descriptor> {

    protected Descriptor descriptor;

    public Overlay(Descriptor value) {
        descriptor = value;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public abstract void draw();
}
