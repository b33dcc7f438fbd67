package com.torsazo.log;

/**
 * Properties of a tracked event.
 */
public class Properties extends ValueMap {
}
