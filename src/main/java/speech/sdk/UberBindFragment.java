/*
 * A screen with one button that asks the taxi backend for an authorization link for the signed-in
 * account and opens it in the in-app browser. A tap reads the stored phone number, swaps the
 * button for a progress bar, and sends a GET through the app's shared Volley queue. A success
 * reply with a redirect URL opens BrowserActivity and finishes the host activity. A failed reply
 * restores the button and shows a toast. Replies that arrive after the fragment is detached are
 * ignored.
 */
package speech.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.TaxiResponseBean;

public class UberBindFragment extends Fragment {
    private Button bindButton;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uber_bind, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindButton = (Button) view.findViewById(R.id.bind_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing phone number becomes "", so the phone parameter is sent empty and not
                // as the text null.
                String phoneNumber = AccountPrefs.getInstance(getActivity()).getPhoneNumber();
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneNumber = "";
                }
                requestBind(phoneNumber);
            }
        });
    }

    private void requestBind(String phoneNumber) {
        // false hides the button and shows the progress bar, which blocks repeat taps while the
        // request runs.
        setLoading(false);
        // The phone number is URI-encoded. origin depends on whether the device counts as
        // overseas, and token carries the session id.
        String url = "https://api.example/taxi/authorization?phone=" +
                Uri.encode(phoneNumber) + "&source=uber&origin=" +
                (AppChecker.isOverseas(getActivity()) ? "OVERSEA_ANDROID_WATCH" : "ANDROID_WATCH") +
                "&token=" + AccountPrefs.getInstance(getActivity()).getSessionId();
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that comes after the user left the screen is dropped.
                if (!isAdded()) {
                    return;
                }
                handleResponse(response);
            }

            public void handleResponse(String response) {
                TaxiResponseBean taxiResponseBean = null;
                // Three cases all fall through to the error path below: a null body, a body that
                // JsonParser cannot turn into a bean, and a bean that does not report success.
                if (response != null) {
                    taxiResponseBean = JsonParser.parse(response, TaxiResponseBean.class);
                    if (taxiResponseBean != null && taxiResponseBean.isSuccess()) {
                        String redirectUrl = taxiResponseBean.redirectUrl;
                        if (!TextUtils.isEmpty(redirectUrl)) {
                            // multiple_windows uses the same overseas check as the request's
                            // origin value.
                            Intent intent = new Intent(getActivity(), BrowserActivity.class);
                            intent.putExtra("url", redirectUrl);
                            intent.putExtra("can_goback", true);
                            intent.putExtra("no_cookie", true);
                            intent.putExtra("multiple_windows", AppChecker.isOverseas(getActivity()));
                            getActivity().startActivity(intent);
                            // Finishing the host activity means that going back from the browser
                            // does not return to this bind screen.
                            getActivity().finish();
                        }
                        return;
                    }
                }
                // true brings back the button so the user can try again.
                setLoading(true);
                // Shows the server's errorMsg when there is one, and otherwise the generic network
                // error text.
                String errorMessage = taxiResponseBean != null && !TextUtils.isEmpty(taxiResponseBean.getErrorMsg()) ? taxiResponseBean.getErrorMsg() : getString(R.string.magic_network_error);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // On a transport failure the button comes back and the generic network error is
                // shown.
                setLoading(true);
                Toast.makeText(getActivity(), R.string.magic_network_error, Toast.LENGTH_SHORT).show();
            }
        });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }

    /**
     * true shows the button and hides the progress bar; false does the reverse.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            bindButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            bindButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
