package com.torsazo.health.common.data.pojo;

/**
 * The kinds of sport and auto-detected activity sessions; typeCode is the stored code.
 */
public enum ActivityType {
    Unknown(0),
    IndoorRunning(1),
    OutdoorWalk(2),
    OutdoorRunning(3),
    OutdoorBike(4),
    FreeWorkout(5),
    AutoCycling(6),
    AutoRunning(7),
    AutoWalking(8),
    AutoSleep(9);

    public final int typeCode;

    ActivityType(int typeCode) {
        this.typeCode = typeCode;
    }

    public static ActivityType from(int typeCode) {
        for (ActivityType type : values()) {
            if (type.typeCode == typeCode) {
                return type;
            }
        }
        return Unknown;
    }
}
