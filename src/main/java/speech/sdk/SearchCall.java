/*
 * Base for search calls, bound to SearchApi.KEY and SearchClient connections.
 */
package speech.sdk;

import com.torsazo.android.common.api.Result;

public abstract class SearchCall<R extends Result> extends TaskLib.ApiCallBase<R, SearchClient> {
    protected SearchCall() {
        super(SearchApi.KEY);
    }
}
