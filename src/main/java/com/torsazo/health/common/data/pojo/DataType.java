package com.torsazo.health.common.data.pojo;

/**
 * The kinds of health data points kept in the cloud; typeCode is the stored code.
 */
public enum DataType {
    Unknown(0),
    Step(1),
    HeartRate(2),
    Motion(3),
    Calorie(4),
    Distance(5),
    PeriodEvent(6),
    PeriodCycleLength(7),
    PeriodMenstruationLength(8);

    public final int typeCode;

    DataType(int typeCode) {
        this.typeCode = typeCode;
    }

    public static DataType from(int typeCode) {
        for (DataType type : values()) {
            if (type.typeCode == typeCode) {
                return type;
            }
        }
        return Unknown;
    }
}
