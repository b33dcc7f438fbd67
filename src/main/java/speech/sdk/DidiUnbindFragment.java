/*
 * Shows the phone currently linked for the taxi source and lets the user remove the link. A tap
 * disables the button and sends an unbind request. Success clears the stored phone and closes the
 * activity. Any failure re-enables the button and shows a toast, using the server's message when
 * it sends one.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.TaxiResponseBean;
import com.torsazo.companion.setting.CompanionSetting;

public class DidiUnbindFragment extends Fragment {
    private static final String TAG = "DidiUnBindFragment";

    private Button unbindButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_didi_unbind, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The phone comes from the value saved by the bind flow and refreshed by TaxiFragment's
        // status check.
        final String bindedPhone = CompanionSetting.getDidiPhone();
        final TextView phoneText = (TextView) view.findViewById(R.id.didi_phone);
        phoneText.setText(bindedPhone);
        unbindButton = (Button) view.findViewById(R.id.unbind_btn);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindDidi();
                // Disabled right after sending so that repeated taps cannot queue more requests;
                // every failure path turns it back on.
                unbindButton.setEnabled(false);
            }
        });
    }

    /**
     * Builds the unbind URL with the session token and adds the request to the app's shared queue.
     */
    private void unbindDidi() {
        final String session =
                        AccountPrefs.getInstance(getActivity()).getSessionId();
        final String url = "https://api.example/taxi/unbind?source=didi" +
                "&token=" + session;
        // the session token is kept out of the log
        Logger2.log(TAG, "unbindDidi url = " + url.substring(0, url.lastIndexOf("&token=")));
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger2.log(TAG, "response = " + response);
                        // A reply that comes after the user left the screen is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // Starts with the generic failure text and replaces it only with a
                        // non-empty server message.
                        String tip = getString(R.string.magic_taxi_unbind_fail);
                        if (response != null) {
                            final TaxiResponseBean responese = JsonParser.fromJson(
                                    response, TaxiResponseBean.class);
                            if (responese != null) {
                                if (responese.isSuccess()) {
                                    // TaxiFragment treats an empty stored phone as not linked.
                                    CompanionSetting.setDidiPhone("");
                                    tip = getString(R.string.magic_taxi_unbind_success);
                                    Toast.makeText(getActivity(),
                                            tip, Toast.LENGTH_SHORT).show();
                                    // Success leaves through finish, so the button is not
                                    // re-enabled.
                                    getActivity().finish();
                                    return;
                                }
                                tip = TextUtils.isEmpty(responese.getErrorMsg()) ?
                                        tip : responese.getErrorMsg();
                            }
                        }
                        // Reached for a null body, an unparsable body and an unsuccessful reply.
                        unbindButton.setEnabled(true);
                        Toast.makeText(getActivity(),
                                tip, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.log(TAG, "onErrorResponse = " + error.getMessage());
                        // As in the success listener, a reply that arrives after the fragment has
                        // left its activity is ignored.
                        if (!isAdded()) {
                            return;
                        }
                        unbindButton.setEnabled(true);
                        Toast.makeText(getActivity(),
                                getString(R.string.magic_taxi_unbind_fail), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }
}
