package speech.sdk;

/**
 * The pop-up ads not shown yet, as the ad request saved them (JSON list of PopAd).
 */
public class PopAdStore {
    private static final PopAdStore INSTANCE = new PopAdStore();

    public static PopAdStore getInstance() {
        return INSTANCE;
    }

    public String getPopList() {
        return OperationBannerPrefs.getPopList();
    }

    public void savePopList(String json) {
        OperationBannerPrefs.setPopList(json);
    }
}
