package speech.sdk;

public class ProxyListener {
}
