/*
 * Fixed set of storage action values, with Unknown kept separate from None.
 */
package com.torsazo.companion.music.pojo;

public enum StorageAction {
    Unknown,
    None,
    Transfer,
    Stop
}
