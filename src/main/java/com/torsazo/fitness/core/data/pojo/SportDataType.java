package com.torsazo.fitness.core.data.pojo;

/**
 * The values a sport record shows, and the kinds of target a sport can be given.
 */
public enum SportDataType {
    Duration,
    Distance,
    Calorie,
    HeartRate,
    Pace,
    Speed,
    SwimDistance,
    SwimPace,
    SwimPoolLength,
    SwimTrips
}
