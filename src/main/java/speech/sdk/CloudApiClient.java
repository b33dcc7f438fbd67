/*
 * Builds the HTTP client for the health cloud and keeps this phone's data source name. Retrofit
 * services come from create and share one OkHttp client. Its interceptor adds the signed-in user's
 * id and token to each request, and its converter turns bodies to and from JSON. The user is read
 * from HealthMessenger's storage at send time, so the same client follows sign-ins and sign-outs.
 */
package speech.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Client of the health cloud. Every request carries the signed-in user's id and token; bodies
 * are JSON (fastjson).
 */
public class CloudApiClient {
    private static final String BASE_URL = "https://health.api.example/";
    private static final long DEFAULT_TIMEOUT_MS = 30 * 1000L;

    private final Context context;
    private final Retrofit retrofit;
    private String dataSourceName;

    public CloudApiClient(Context context) {
        // Only the application context is kept, so the client does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.retrofit = buildRetrofit(this.context, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Static so callers can build a client with another timeout; the same value bounds both
     * connecting and reading.
     */
    public static Retrofit buildRetrofit(Context context, long timeoutMs) {
        Context appContext = context.getApplicationContext();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(chain -> {
                    HealthDataStore storage = HealthMessenger.getStorage();
                    Request.Builder request = chain.request().newBuilder();
                    String userId = storage.getUserId(appContext);
                    String token = storage.getToken(appContext);
                    // A header is added only when its value is non-null, so a signed-out request
                    // goes out without it.
                    if (userId != null) {
                        request.header("user_id", userId);
                    }
                    if (token != null) {
                        request.header("token", token);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(new JsonConverterFactory())
                .build();
    }

    public <T> T create(Class<T> api) {
        return retrofit.create(api);
    }

    /**
     * The name of this phone's data source, once known; null before.
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * The phone's own source of the signed-in user's data; null while no one is signed in.
     */
    public String requestDataSourceName() {
        String userId = HealthMessenger.getStorage().getUserId(context);
        // A null or empty user id clears the name; for package com.example.app and user 42 the
        // name becomes raw:com.example.app:42.
        dataSourceName = TextUtils.isEmpty(userId) ? null
                : "raw:" + context.getPackageName() + ":" + userId;
        return dataSourceName;
    }

    static class JsonConverterFactory extends Converter.Factory {
        private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            // Reads the whole body as a string and parses it into the type the API method
            // declares; the body is closed even when parsing throws.
            return body -> {
                try {
                    return JSON.parseObject(body.string(), type);
                } finally {
                    body.close();
                }
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // Every request body, whatever its type, is written as JSON bytes with the UTF-8 JSON
            // media type.
            return value -> RequestBody.create(JSON_TYPE, JSON.toJSONBytes(value));
        }
    }
}
