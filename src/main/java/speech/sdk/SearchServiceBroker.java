/*
 * Answers search-service bind requests: a null or empty package name gets status 8 and no binder,
 * and any other name gets status 0 with a new OneboxSearchStub sharing this broker's
 * SearchService.
 */
package speech.sdk;

import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.search.SearchService;

public class SearchServiceBroker extends MmsServiceBroker {
    private SearchService searchService;

    public SearchServiceBroker(SearchService searchService) {
        this.searchService = searchService;
    }

    @Override
    public void brokerSearchService(BrokerCallback callback, int serviceId, String packageName) throws RemoteException {
        if (TextUtils.isEmpty(packageName)) {
            callback.onPostInit(8, null, null);
        } else {
            callback.onPostInit(0,
                    new OneboxSearchStub(searchService, packageName), null);

        }
    }
}
