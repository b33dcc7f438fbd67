package speech.sdk;

public class CoWatchChecker {
}
