/*
 * Retrofit description of two GET calls: a check across all sources for one account, and an undo
 * call for one source and account that sends the token as a query parameter.
 */
package speech.sdk;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface OauthApi {

    @GET("data/all/oauth/check/{accountId}")
    Observable<ThirdPartyOauthState> checkOauth(@Path("accountId") String accountId);

    @GET("data/{source}/oauth/undo/{accountId}")
    Observable<BaseResponse> undoOauth(@Path("source") String source, @Path("accountId") String accountId,
                               @Query("token") String token);
}
