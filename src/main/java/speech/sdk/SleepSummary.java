/*
 * Mutable holder of four public int sleep counters, with no behavior.
 */
package speech.sdk;

public class SleepSummary {
    public int awakeCount;
    public int deepSleep;
    public int lightSleep;
    public int remSleep;
}
