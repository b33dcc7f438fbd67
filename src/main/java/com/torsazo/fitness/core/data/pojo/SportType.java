package com.torsazo.fitness.core.data.pojo;

/**
 * The kinds of sport a record holds. The Band and Auto kinds are recorded by the watch on its own
 * (auto-detected), not started by the user.
 */
public enum SportType {
    Unknown,
    IndoorRunning,
    OutdoorRunning,
    OutdoorWalk,
    OutdoorBike,
    Swimming,
    FreeWorkout,
    BandRunning,
    BandAutoWalking,
    AutoRunning,
    AutoWalking,
    AutoCycling;

    public boolean isAutoSport() {
        return this == BandRunning || this == BandAutoWalking || this == AutoRunning || this == AutoWalking
                || this == AutoCycling;
    }
}
