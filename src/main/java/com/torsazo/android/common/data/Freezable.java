package com.torsazo.android.common.data;

/**
 * An object backed by a buffer that is released later; freeze returns a copy that stays valid.
 */
public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}
