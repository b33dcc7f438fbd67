package mms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import speech.sdk.AppContext;
import speech.sdk.GoogleFitHelper;
import speech.sdk.GoogleFitSync;
import speech.sdk.GoogleSignInConfig;
import speech.sdk.HealthDataManager;
import speech.sdk.Logger;

/**
 * Google Fit for the account screen and the health sync. Binding is a Google sign-in that grants
 * the three Fit write scopes; the bound account is the one Google sign-in keeps, and unbinding
 * signs it out.
 */
public class GoogleFitManager {
    private static final String TAG = "GoogleFitManager";
    private static final int REQUEST_SIGN_IN = 0x6f;
    private static final Scope[] FIT_SCOPES = {
            new Scope("https://www.googleapis.com/auth/fitness.activity.write"),
            new Scope("https://www.googleapis.com/auth/fitness.body.write"),
            new Scope("https://www.googleapis.com/auth/fitness.location.write")};

    private static GoogleFitManager instance;

    private final Context context;
    private final List<GoogleFitListener> listeners = new CopyOnWriteArrayList<>();

    public interface GoogleFitListener {
        void onSuccess();

        void onFailure();
    }

    private GoogleFitManager(Context context) {
        this.context = context;
    }

    public static GoogleFitManager getInstance() {
        return getInstance(AppContext.get());
    }

    public static synchronized GoogleFitManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleFitManager(context.getApplicationContext());
        }
        return instance;
    }

    public GoogleSignInAccount getSignInAccount() {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    public boolean isAuthorized() {
        return GoogleSignIn.hasPermissions(getSignInAccount(), FIT_SCOPES);
    }

    public boolean isBound() {
        return isAuthorized();
    }

    public void addListener(GoogleFitListener listener) {
        listeners.add(listener);
    }

    /**
     * Opens Google sign-in; its result reaches onSignInResult through a fragment without a view.
     */
    public void bind(FragmentActivity activity) {
        SignInFragment fragment = new SignInFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.startActivityForResult(signInClient(activity).getSignInIntent(), REQUEST_SIGN_IN);
    }

    /** The sign-in result decides: bound when it brings an account with the Fit scopes. */
    void onSignInResult(Intent data) {
        boolean bound = GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful() && isAuthorized();
        Logger.debug(TAG, "google fit bind result: " + bound);
        for (GoogleFitListener listener : listeners) {
            if (bound) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
        if (bound) {
            GoogleFitSync.uploadIfAuthorized(context);
        }
    }

    public void unbind(Activity activity) {
        signInClient(activity).signOut();
    }

    /** Uploads to Google Fit when it is bound. */
    public void connect() {
        GoogleFitSync.uploadIfAuthorized(context);
    }

    public void disconnect() {
        listeners.clear();
    }

    /**
     * "weight" in kilograms or "height" in centimetres, stored in Google Fit (when it is bound) on
     * the health worker, as Fit's calls wait for their answer off the main thread.
     */
    public void saveValue(String fitName, float value) {
        HealthDataManager.getInstance().getWorkerHandler().post(() -> {
            if ("weight".equals(fitName)) {
                GoogleFitHelper.saveWeight(value);
            } else if ("height".equals(fitName)) {
                GoogleFitHelper.saveHeight(value);
            }
        });
    }

    public void insertSession(SessionInsertRequest request) {
        Fitness.getSessionsClient(context, getSignInAccount()).insertSession(request);
    }

    private GoogleSignInClient signInClient(Context context) {
        return GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder()
                .requestEmail()
                .requestScopes(FIT_SCOPES[0], FIT_SCOPES[1], FIT_SCOPES[2])
                .setAccountName(GoogleSignInConfig.getInstance(context).getAccountName())
                .build());
    }

    public static class SignInFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (requestCode == REQUEST_SIGN_IN) {
                GoogleFitManager.getInstance(getActivity()).onSignInResult(data);
            }
        }
    }
}
