package com.torsazo.android.common.api;

/**
 * A result holding resources (buffers, descriptors) that the caller must release after use.
 */
public interface Releasable {
    void release();
}
