package com.torsazo.log;

/**
 * A map of event values, Segment's ValueMap under this package's name.
 */
public class ValueMap extends com.segment.analytics.ValueMap {
}
