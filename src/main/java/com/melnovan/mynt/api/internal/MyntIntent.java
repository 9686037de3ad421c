package com.melnovan.mynt.api.internal;

/**
 * Marker for the classes that carry SDK events (the notifiers and the callback registry).
 */
public interface MyntIntent {
}
