/*
 * A screen with one button that asks the taxi backend to unbind the account from the signed-in
 * session. A tap disables the button and sends a GET through the shared Volley queue. On a success
 * reply the local bind flag is cleared, a toast confirms it and the host activity finishes. Any
 * failure enables the button again and shows the server's message or a generic failure text.
 * Replies after the fragment is detached are dropped.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.TaxiResponseBean;
import com.torsazo.companion.setting.CompanionSetting;

public class UberUnbindFragment extends Fragment {
    private Button unbindButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uber_unbind, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbindButton = (Button) view.findViewById(R.id.unbind_btn);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUnbind();
                // The request is only queued at this point, and its reply arrives on a later
                // main-thread turn, so disabling here still blocks a second tap before the reply.
                unbindButton.setEnabled(false);
            }
        });
    }

    private void requestUnbind() {
        String baseUrl = "https://api.example/taxi/unbind?source=uber";
        String url = baseUrl + "&token=" + AccountPrefs.getInstance(getActivity()).getSessionId();
        // The session token is kept out of the log.
        Logger2.debug("UberUnbindFragment", "url = " + baseUrl);
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(Request.Method.GET, url, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that comes after the user left the screen is dropped.
                if (!isAdded()) {
                    return;
                }
                handleResponse(response);
            }

            public void handleResponse(String response) {
                // The full response body is written to the debug log.
                Logger2.debug("UberUnbindFragment", "response = " + response);
                boolean success = false;
                TaxiResponseBean taxiResponseBean = null;
                if (response != null) {
                    taxiResponseBean = JsonParser.parse(response, TaxiResponseBean.class);
                    // The stored bind flag is cleared before the activity finishes, so other
                    // screens see the account as unbound.
                    if (taxiResponseBean != null && taxiResponseBean.isSuccess()) {
                        success = true;
                        CompanionSetting.setUberBind(false);
                        Toast.makeText(getActivity(), getString(R.string.magic_taxi_unbind_success), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
                // This covers a null body, an unparseable body and a reply that does not report
                // success. Each one enables the button again.
                if (!success) {
                    unbindButton.setEnabled(true);
                    // Shows the server's errorMsg if it is present, and otherwise the generic
                    // unbind failure text.
                    String errorMessage = taxiResponseBean != null && !TextUtils.isEmpty(taxiResponseBean.getErrorMsg()) ? taxiResponseBean.getErrorMsg() : getString(R.string.magic_taxi_unbind_fail);
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logged before the isAdded check, so failures are recorded even after the screen
                // has gone.
                Logger2.debug("UberUnbindFragment", "onErrorResponse = " + error.getMessage());
                if (!isAdded()) {
                    return;
                }
                // On a transport failure the button is usable again, and a generic failure text is
                // shown.
                unbindButton.setEnabled(true);
                Toast.makeText(getActivity(), getString(R.string.magic_taxi_unbind_fail), Toast.LENGTH_SHORT).show();
            }
        });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }
}
