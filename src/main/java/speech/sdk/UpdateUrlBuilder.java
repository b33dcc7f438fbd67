/*
 * Builds the update-check URL by appending the app, channel, current version, model and user id as
 * query parameters to a fixed endpoint.
 */
package speech.sdk;

import android.content.Context;

import com.squareup.okhttp.HttpUrl;

public class UpdateUrlBuilder {

    public static HttpUrl buildLatestUrl(Context context, String app, String channel, long curVersion,
                                         String model, String uid) {
        // HttpUrl's builder percent-encodes each value; curVersion is written in decimal, e.g. 42
        // becomes "42".
        return HttpUrl.parse("https://updates.example/api/latest.json")
                .newBuilder()
                .addQueryParameter("app", app)
                .addQueryParameter("channel", channel)
                .addQueryParameter("curversion", String.valueOf(curVersion))
                .addQueryParameter("model", model)
                .addQueryParameter("uid", uid)
                .build();
    }
}
