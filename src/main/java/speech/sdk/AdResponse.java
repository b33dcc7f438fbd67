package speech.sdk;

/**
 * A pop-up ad as the pop-up screen reads it back from the JSON of the PopAd it was given.
 */
public class AdResponse extends PopAd {
}
