package com.torsazo.sleep.data.pojo;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.SleepSample;

/**
 * One night: the time in bed, its score and average heart rate, the stages (segments) it went
 * through, the heart rates measured, and the two morning-pulse readings. Times in epoch
 * milliseconds. Kept as JSON by SleepDataManager's store.
 */
public class SleepRecord {
    /** InBed, InSleep and FallAsleep are spans of the night; the others are its stages. */
    public enum TimeType { InBed, InSleep, FallAsleep, Awake, Rem, LightSleep, DeepSleep }

    public static class Segment {
        public TimeType type;
        public long startTime;
        public long endTime;

        public Segment() {
        }

        public Segment(TimeType type, long startTime, long endTime) {
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    public String sleepId;
    public long startTime;
    public long endTime;
    public int score;
    public float heartRate;
    public List<Segment> segments = new ArrayList<>();
    public List<SleepSample> samples = new ArrayList<>();
    public List<SleepSample> morningPulses = new ArrayList<>();

    public List<SleepSample> getSamples() {
        return samples;
    }

    public SleepSample getFirstSample() {
        return morningPulses.size() > 0 ? morningPulses.get(0) : null;
    }

    public SleepSample getSecondSample() {
        return morningPulses.size() > 1 ? morningPulses.get(1) : null;
    }

    /** The first segment of a stage, or null when the night has none. */
    public Segment getSegment(TimeType type) {
        for (Segment segment : segments) {
            if (segment.type == type) {
                return segment;
            }
        }
        return null;
    }

    /** Milliseconds spent in a stage, asleep (all but awake), in bed, or before falling asleep. */
    public long getDuration(TimeType type) {
        long total = 0;
        switch (type) {
            case InBed:
                return endTime - startTime;
            case FallAsleep:
                for (Segment segment : segments) {
                    if (segment.type != TimeType.Awake) {
                        return segment.startTime - startTime;
                    }
                }
                return 0;
            case InSleep:
                for (Segment segment : segments) {
                    total += segment.type != TimeType.Awake ? segment.endTime - segment.startTime : 0;
                }
                return total;
            default:
                for (Segment segment : segments) {
                    total += segment.type == type ? segment.endTime - segment.startTime : 0;
                }
                return total;
        }
    }
}
