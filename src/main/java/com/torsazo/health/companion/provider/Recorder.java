package com.torsazo.health.companion.provider;

import com.torsazo.sleep.data.pojo.SleepRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The health data message between phone and watch (fastjson). Lists hold one Item per sample,
 * times in epoch seconds. A message may carry only some fields: the goal, the active-hour start,
 * or an error code.
 */
public class Recorder implements Serializable {
    public List<Item> steps;
    /** Exercise minutes. */
    public List<Item> time_list;
    public List<Item> cals;
    public List<Item> distances;
    public List<Item> heart_rates;
    public List<Item> durations;
    /** The nights the watch recorded, each as the phone's sleep store keeps it (times in ms). */
    public List<SleepRecord> sleeps;
    public int goal;
    public int health_count_start;
    public int current_step;
    public long messageId;
    public int err_code;
    public String err_msg;
    public long startTime;
    public long endTime;
    public int interval;
    public int total;

    public List<Item> obtainSteps() {
        if (steps == null) {
            steps = new ArrayList<>();
        }
        return steps;
    }

    public List<Item> obtainTimeList() {
        if (time_list == null) {
            time_list = new ArrayList<>();
        }
        return time_list;
    }

    public List<Item> obtainCals() {
        if (cals == null) {
            cals = new ArrayList<>();
        }
        return cals;
    }

    public List<Item> obtainDistances() {
        if (distances == null) {
            distances = new ArrayList<>();
        }
        return distances;
    }

    public static class Item implements Serializable {
        public int time;
        public int value;

        public Item() {
        }

        public Item(int time, int value) {
            this.time = time;
            this.value = value;
        }
    }
}
