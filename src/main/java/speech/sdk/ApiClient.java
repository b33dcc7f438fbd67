/*
 * Builds one Retrofit per ApiClient over the watch-service base URL and hands out BindApi proxies
 * from it. The Retrofit has a converter for protobuf nano messages and an RxJava call adapter.
 * Request bodies go out as application/x-protobuf bytes, and response bodies are turned back into
 * the declared message class through its static parseFrom.
 */
package speech.sdk;

import com.google.protobuf.nano.MessageNano;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * Client of the vendor's watch service, whose bodies are protobuf messages: getBindApi reports
 * the watches bound to and unbound from the account.
 */
public class ApiClient {
    /**
     * Retrofit requires a base URL that ends in '/', and the relative paths in BindApi are
     * resolved against this directory.
     */
    private static final String BASE_URL = "https://watch-service.vendor.example/api/device/";
    private static final MediaType PROTOBUF = MediaType.parse("application/x-protobuf");

    private final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(new ProtoConverterFactory())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build();

    public BindApi getBindApi() {
        return retrofit.create(BindApi.class);
    }

    /** Writes a message's protobuf bytes, and reads a response body into the declared message. */
    private static final class ProtoConverterFactory extends Converter.Factory {
        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type,
                Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            // Returning null tells Retrofit this factory does not handle the type, so only
            // concrete MessageNano classes use it; other types are left to Retrofit's built-in
            // converters.
            if (!(type instanceof Class) || !MessageNano.class.isAssignableFrom((Class<?>) type)) {
                return null;
            }
            return (Converter<MessageNano, RequestBody>) message ->
                    RequestBody.create(PROTOBUF, MessageNano.toByteArray(message));
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                Retrofit retrofit) {
            if (!(type instanceof Class) || !MessageNano.class.isAssignableFrom((Class<?>) type)) {
                return null;
            }
            final Class<?> messageClass = (Class<?>) type;
            return (Converter<ResponseBody, Object>) body -> {
                try {
                    Method parseFrom = messageClass.getMethod("parseFrom", byte[].class);
                    // A null receiver calls the static method, and the (Object) cast passes the
                    // array as a single argument instead of spreading it as varargs.
                    return parseFrom.invoke(null, (Object) body.bytes());
                } catch (ReflectiveOperationException e) {
                    // Parse errors thrown by parseFrom arrive wrapped in
                    // InvocationTargetException, a ReflectiveOperationException, so they too
                    // surface as an IOException on the Observable's error path.
                    throw new IOException(e);
                } finally {
                    body.close();
                }
            };
        }
    }
}
