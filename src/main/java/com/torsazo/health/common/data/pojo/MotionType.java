package com.torsazo.health.common.data.pojo;

/**
 * The sleep states of a sleep motion sample.
 */
public enum MotionType {
    Unknown, Awake, Rem, LightSleep, DeepSleep, InBed, InSleep, FallAsleep
}
