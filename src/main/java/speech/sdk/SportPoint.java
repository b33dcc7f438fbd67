package speech.sdk;

/**
 * One sample of a sport session. -1 marks a value the sample does not have.
 */
public class SportPoint {
    public long time = -1;
    public int distance = -1;
    public int heart = -1;
    public int step = -1;
    public float speed = -1f;
    public float calorie = -1f;
    public boolean resume;
    public float swimTrips = -1f;
    public int swimStroke = -1;
    public int swimType = -1;
    public PointExtras location;
}
