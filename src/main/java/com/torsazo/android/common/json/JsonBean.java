package com.torsazo.android.common.json;

/**
 * Marks a plain bean that is read from and written to JSON by field name.
 */
public interface JsonBean {
}
