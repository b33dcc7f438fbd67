/*
 * Handles the /sports/profile response. A non-200 status is passed on with no data; otherwise the
 * local profile is updated from the response and the outcome is delivered as 200 or 621.
 */
package speech.sdk;

import android.content.Context;

public abstract class SportProfileRequest extends BaseRequest {
    private final Context context;

    public SportProfileRequest(Context context) {
        super("/sports/profile");
        this.context = context;
    }

    @Override
    protected void onResponse(String body) {
        ProfileResponse response = ProfileResponse.parse(body);
        final int statusCode = getStatusCode(response);
        if (statusCode != 200) {
            deliverResult(statusCode, null);
            return;
        }

        handleProfile(response);
    }

    private boolean handleProfile(ProfileResponse response) {
        ProfileSnapshot profile = SportDataManager.getProvider().loadProfile(context);
        // When updateFrom reports no change, nothing is saved and success is reported at once;
        // otherwise the save callback decides the result.
        if (profile.updateFrom(response)) {
            SportDataManager.getProvider().saveProfile(context, profile, new SportDataProvider.ResultCallback2<Boolean>() {
                @Override
                public void onResult(Boolean isSuccess) {
                    notifyResult(isSuccess);
                }
            });
        } else {
            notifyResult(true);
        }

        return true;
    }

    private void notifyResult(boolean isSuccess) {
        // Example: a failed save delivers 621 and a successful one delivers 200.
        final int error = isSuccess ? 200 : 621;
        deliverResult(error, null);
    }
}
