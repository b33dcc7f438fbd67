package speech.sdk;

/**
 * A range of one data type that the cloud already holds.
 */
public class RepeatedData {
    public String dataType;
    public long startTimeInMs;
    public long endTimeInMs;
}
