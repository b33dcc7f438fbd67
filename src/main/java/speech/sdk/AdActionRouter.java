package speech.sdk;

public class AdActionRouter {
}
