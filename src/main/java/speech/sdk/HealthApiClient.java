/*
 * Lazily created singleton that exposes the two OAuth endpoints of OauthApi as Rx observables,
 * using the retrofit instance inherited from BaseApiClient and the base URL below. Every argument
 * goes through Strings.checkNotEmpty before the call is made.
 */
package speech.sdk;

import rx.Observable;

public class HealthApiClient extends  BaseApiClient {
    protected OauthApi oauthApi;
    private static HealthApiClient instance;
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized HealthApiClient getInstance() {
        if (instance == null) {
            instance = new HealthApiClient();
        }
        return instance;
    }

    private HealthApiClient() {
        oauthApi = retrofit.create(OauthApi.class);
    }

    public Observable<ThirdPartyOauthState> checkOauth(String accountId) {

        Strings.checkNotEmpty(accountId);
        return oauthApi.checkOauth(accountId);
    }

    public Observable<BaseResponse> undoOauth(String sourceName, String accountId, String token) {
        Strings.checkNotEmpty(sourceName);
        Strings.checkNotEmpty(accountId);
        Strings.checkNotEmpty(token);
        return oauthApi.undoOauth(sourceName, accountId, token);
    }

    @Override
    protected String getBaseUrl() {
        return "https://health.api.example/";
    }
}
