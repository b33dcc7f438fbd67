package speech.sdk;

public class BondUtils {
}
