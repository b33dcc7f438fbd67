/*
 * Maps a heart rate and an age to the highest zone whose start the rate reaches.
 */
package com.torsazo.health.common.data.pojo;

/**
 * Heart-rate zones, each starting at a share of the maximum heart rate (220 - age).
 */
public enum HeartRateLevel {
    REST(0f),
    WARM_UP(0.5f),
    FAT_BURN(0.6f),
    AEROBIC(0.7f),
    ANAEROBIC(0.8f),
    DANGEROUS(0.9f);

    private final float startRatio;

    HeartRateLevel(float startRatio) {
        this.startRatio = startRatio;
    }

    public static int startHeartRateOf(HeartRateLevel level, int age) {
        // For age 30 the maximum is 190, so the zones start at 0, 95, 114, 133, 152 and 171.
        return Math.round((220 - age) * level.startRatio);
    }

    public static HeartRateLevel levelOf(int heartRate, int age) {
        HeartRateLevel result = REST;
        for (HeartRateLevel level : values()) {
            // Keeps the last level reached, which relies on the levels being declared in rising
            // order; levelOf(140, 30) ends at AEROBIC.
            if (heartRate >= startHeartRateOf(level, age)) {
                result = level;
            }
        }
        return result;
    }
}
