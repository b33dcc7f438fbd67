package speech.sdk;

/**
 * One length-group of a swim: its number, the distance swum so far (m), its pace, strokes and
 * strokes per minute.
 */
public class SwimSegment {
    public int index;
    public int distance;
    public float pace;
    public int stroke;
    public int speed;
}
