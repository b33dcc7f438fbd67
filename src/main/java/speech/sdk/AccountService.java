/*
 * A Retrofit declaration in which each method maps to a path relative to the Retrofit base URL.
 * @Body arguments are serialized by that Retrofit's converter, and @Query arguments become URL
 * parameters. Each call returns an RxJava 1 Observable that sends the request when subscribed.
 */
package speech.sdk;

import com.torsazo.companion.account.network.api.GetAccountInfoRequestBean;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The account service (ServiceFactory.getAccountService), on the account server of RequestBean.
 */
public interface AccountService {

    @POST("user/register")
    Observable<BaseResponse> register(@Body RegisterRequest request);

    @POST("user/login")
    Observable<LoginResponse> login(@Body LoginRequest request);

    @POST("user/password/reset")
    Observable<BaseResponse> resetPassword(@Body ResetPwdRequest request);

    @POST("user/login/third")
    Observable<BaseResponse> thirdPartyLogin(@Body ThirdPartyLoginRequest request);

    @POST("user/info")
    Observable<LoginResponse> getAccountInfo(@Body GetAccountInfoRequestBean request);

    /**
     * updateUserInfo and updateAccountInfo send the same AccountInfo2 body to the same path, so
     * either name produces an identical request.
     */
    @POST("user/update")
    Observable<BaseResponse> updateUserInfo(@Body AccountInfo2 account);

    @POST("user/update")
    Observable<BaseResponse> updateAccountInfo(@Body AccountInfo2 account);

    @GET("captcha")
    Observable<CaptchaResponse> requestCaptcha(@Query("account") String account,
            @Query("type") String captchaType);

    @GET("captcha/check")
    Observable<BaseResponse> checkCaptcha(@Query("account") String account,
            @Query("type") String captchaType, @Query("captcha") String captcha);

    /**
     * The session id goes in the query string, not in the body, beside the RebindRequest.
     */
    @POST("user/rebind")
    Observable<BaseResponse> rebindAccount(@Query("sessionId") String sessionId,
            @Body RebindRequest request);
}
