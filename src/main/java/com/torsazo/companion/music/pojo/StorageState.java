/*
 * Fixed set of storage state values, with Unknown for an undetermined state.
 */
package com.torsazo.companion.music.pojo;

public enum StorageState {
    Unknown,
    Mobile,
    Waiting,
    Transfer,
    Wear
}
