package com.torsazo.health.core.data.pojo;

/**
 * The kinds of daily activity data.
 */
public enum DataType {
    Step, Exercise, Distance, Calorie, Active
}
