package speech.sdk;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The health cloud's data sets: the points of a source in a time range, one data type at a time,
 * and the push of new points.
 */
public interface CloudApi {
    @GET("data/{source}/dataset")
    Call<PullResponse> pullData(@Path("source") String source, @Query("start") long start,
                                @Query("end") long end, @Query("data_type") String dataType);

    @POST("data/{source}/dataset")
    Call<PushResponse> pushData(@Path("source") String source, @Body PushRequest request);
}
