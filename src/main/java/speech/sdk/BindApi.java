/*
 * Declares the Retrofit endpoints for binding and unbinding a watch. Both send a protobuf
 * TicAssistantRequest body and expect a TicAssistantResponse: bind by POST and unbind by PUT, each
 * as an Observable that performs the call only when subscribed.
 */
package speech.sdk;

import com.torsazo.companion.ConstantsProto;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;

import rx.Observable;

public interface BindApi {
    @Headers({"Content-Type: application/x-protobuf",
              "Accept: application/x-protobuf"})
    @POST("bind")
    Observable<ConstantsProto.TicAssistantResponse> bind(
            @Body ConstantsProto.TicAssistantRequest request);

    @Headers({"Content-Type: application/x-protobuf",
              "Accept: application/x-protobuf"})
    @PUT("unbind")
    Observable<ConstantsProto.TicAssistantResponse> unbind(
            @Body ConstantsProto.TicAssistantRequest request);
}
