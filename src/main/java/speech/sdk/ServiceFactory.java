/*
 * Holds one AccountService that Retrofit builds on first use, with fastjson for bodies and RxJava
 * for calls, and a shared SchedulerProvider for running and observing those calls.
 */
package speech.sdk;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.torsazo.companion.account.network.api.RequestBean;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/** The account service, as Retrofit makes it on the account server, and its schedulers. */
public class ServiceFactory {
    private static AccountService accountService;
    private static final SchedulerProvider schedulerProvider = new SchedulerProvider();

    /**
     * synchronized so that concurrent first callers build only one instance; later calls return
     * the cached one.
     */
    public static synchronized AccountService getAccountService() {
        if (accountService == null) {
            accountService = new Retrofit.Builder()
                    .baseUrl(RequestBean.BASE_URL)
                    .addConverterFactory(new Retrofit2ConverterFactory())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(AccountService.class);
        }
        return accountService;
    }

    public static SchedulerProvider getSchedulerProvider() {
        return schedulerProvider;
    }
}
