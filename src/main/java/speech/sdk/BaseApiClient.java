package speech.sdk;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * A health server client whose calls are Observables: JSON bodies (fastjson) and the signed-in
 * user's id and token on every request, as CloudApiClient sends them, against getBaseUrl.
 */
public abstract class BaseApiClient {
    protected final Retrofit retrofit;

    protected BaseApiClient() {
        retrofit = CloudApiClient.buildRetrofit(AppContext.get(), 30 * 1000L).newBuilder()
                .baseUrl(getBaseUrl())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    protected abstract String getBaseUrl();
}
