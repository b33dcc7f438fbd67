package com.torsazo.android.common.api;

/**
 * The outcome of an API call; every result carries a Status.
 */
public interface Result {
    Status getStatus();
}
