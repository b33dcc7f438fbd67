/*
 * Shows the user's home and company addresses and the link state of two taxi sources, and routes
 * taps to the bind screens or the address picker. Each onStart first draws the locally saved
 * state, then asks the server about both sources. Each row is redrawn when its reply arrives, and
 * the result is stored through CompanionSetting. Addresses picked in PoiListActivity come back
 * through onActivityResult, which uses the request code to tell home from company. A changed
 * address updates accountInfo and is pushed to the server by syncPoi and syncLocations.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.account.PoiListActivity;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.PoiListResponseBean;
import com.torsazo.companion.account.network.api.PoiSyncRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.magic.taxi.TaxiCheckBindResponeBean;
import com.torsazo.companion.magic.taxi.didi.MagicDidiBindActivity;
import com.torsazo.companion.magic.taxi.uber.MagicUberBindActivity;
import com.torsazo.companion.setting.CompanionSetting;

import java.util.ArrayList;
import java.util.List;

public class TaxiFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "TaxiFragment";
    private static final String SOURCE_DIDI = "didi";
    private static final String SOURCE_UBER = "uber";
    // Request codes, also passed on as the POI type
    private static final int KEY_HOME = 500;
    private static final int KEY_COMPANY = 501;

    /**
     * Loaded once in onCreate and edited in place when an address changes; syncPoi sends this same
     * object.
     */
    private AccountInfo accountInfo;
    private TextView homeText;
    private TextView companyText;
    private TextView didiText;
    private TextView uberText;

    /**
     * Set when a picked address differs from the stored one; it decides whether the syncs run.
     */
    private boolean addressChanged = false;

    private int purpleColor;
    private int grayColor;

    /**
     * Arrow icons at the end of the source rows: blueArrow marks an unlinked source and listArrow
     * a linked one.
     */
    private Drawable blueArrow;
    private Drawable listArrow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountInfo = AccountPrefs.getInstance(getActivity()).getAccountInfo();
        purpleColor = getResources().getColor(R.color.magic_text_purple);
        grayColor = getResources().getColor(R.color.magic_text_gray);
        blueArrow = getResources().getDrawable(R.drawable.ic_blue_arrow);
        listArrow = getResources().getDrawable(R.drawable.ic_listarrow);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // here once, at each icon's minimum size.
        blueArrow.setBounds(0, 0, blueArrow.getMinimumWidth(), blueArrow.getMinimumHeight());
        listArrow.setBounds(0, 0, listArrow.getMinimumWidth(), listArrow.getMinimumHeight());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_taxi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View root) {
        homeText = (TextView) root.findViewById(R.id.home_tv);
        companyText = (TextView) root.findViewById(R.id.inc_tv);
        didiText = (TextView) root.findViewById(R.id.didi_tv);
        uberText = (TextView) root.findViewById(R.id.uber_tv);
        root.findViewById(R.id.didi_bond).setOnClickListener(this);
        root.findViewById(R.id.uber_bond).setOnClickListener(this);
        root.findViewById(R.id.home_set).setOnClickListener(this);
        root.findViewById(R.id.inc_set).setOnClickListener(this);
        // The row is hidden entirely when AppChecker reports that source as unsupported.
        if (AppChecker.isDidiUnsupported(AppContext.getContext())) {
            root.findViewById(R.id.didi_bond).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, including on return from a bind activity.
        // Saved state is drawn at once and then corrected by the two server checks.
        super.onStart();
        showHome(accountInfo.getHome());
        showCompany(accountInfo.getCompany());
        updateDidiStatus();
        updateUberStatus();
        checkBindStatus(SOURCE_DIDI);
        checkBindStatus(SOURCE_UBER);
    }

    @Override
    public void onActivityResult(final int request, final int result, final Intent data) {
        super.onActivityResult(request, result, data);
        // A picker closed without returning data changes nothing.
        if (data == null) {
            return;
        }
        final String key = "extra_poi_address";
        // Only the two picker request codes with RESULT_OK are handled, and an empty address is
        // ignored. For example, returning "A" for home while accountInfo holds "B" updates the
        // label and accountInfo, sets addressChanged and runs both syncs. Returning "B" again
        // changes nothing.
        if ((request == KEY_HOME || request == KEY_COMPANY)
                && result == Activity.RESULT_OK) {
            final String address = data.getStringExtra(key);
            if (TextUtils.isEmpty(address)) {
                return;
            }
            if (request == KEY_HOME) {
                if (!address.equals(accountInfo.getHome())) {
                    addressChanged = true;
                    showHome(address);
                    accountInfo.setHome(address);
                }
            } else {
                if (!address.equals(accountInfo.getCompany())) {
                    addressChanged = true;
                    showCompany(address);
                    accountInfo.setCompany(address);
                }
            }
            // Both syncs run after the change, so the server receives the new account info and the
            // stored locations.
            if (addressChanged) {
                syncPoi();
                syncLocations();
            }
        }
    }

    /**
     * An empty address leaves the label's current text, here and in showCompany, so a missing
     * address never blanks the row.
     */
    private void showHome(final String address) {
        if (!TextUtils.isEmpty(address)) {
            homeText.setText(address);
        }
    }

    private void showCompany(final String address) {
        if (!TextUtils.isEmpty(address)) {
            companyText.setText(address);
        }
    }

    /**
     * A non-empty saved phone counts as linked and is drawn with gray text, the activated label
     * and listArrow. Otherwise the row gets purple text, the inactivated label and blueArrow.
     */
    private void updateDidiStatus() {
        final String didiPhone = CompanionSetting.getDidiPhone();
        if (!TextUtils.isEmpty(didiPhone)) {
            // 滴滴快车绑定成功
            didiText.setTextColor(grayColor);
            didiText.setText(R.string.magic_taxi_bind_activated);
            didiText.setCompoundDrawables(null, null, listArrow, null);
        } else {
            didiText.setTextColor(purpleColor);
            didiText.setText(R.string.magic_taxi_bind_inactivated);
            didiText.setCompoundDrawables(null, null, blueArrow, null);
        }
    }

    /**
     * Drawn the same way as updateDidiStatus, but driven by the saved boolean instead of a phone.
     */
    private void updateUberStatus() {
        if (CompanionSetting.getUberBind()) {
            // Uber绑定成功
            uberText.setTextColor(grayColor);
            uberText.setText(R.string.magic_taxi_bind_activated);
            uberText.setCompoundDrawables(null, null, listArrow, null);
        } else {
            uberText.setTextColor(purpleColor);
            uberText.setText(R.string.magic_taxi_bind_inactivated);
            uberText.setCompoundDrawables(null, null, blueArrow, null);
        }
    }

    /**
     * The type doubles as the request code, so onActivityResult can match the returned address to
     * home or company.
     */
    private void openPoiList(final int type, final String currentAddress) {
        final Intent intent = new Intent(getActivity(), PoiListActivity.class);
        intent.putExtra("extra_poi_type", type);
        intent.putExtra("extra_poi_address", currentAddress);
        startActivityForResult(intent, type);
    }

    /**
     * Uploads the edited accountInfo and, on a response, calls AccountUtil.login with it. Errors
     * are ignored, and the local edit stays.
     */
    private void syncPoi() {
        AccountRequests.sendAccount(getActivity(), accountInfo, new ApiCallbacks.Callback2<ResponseBean>() {
            @Override
            public void onResponse(final ResponseBean resp, final boolean fromCache) {
                AccountUtil.login(getActivity(), accountInfo);
            }

            @Override
            public void onError(final VolleyError error, final boolean fromCache) {
            }
        });
    }

    /**
     * Sends the home and company locations saved in AccountPrefs, skipping any that are null, so
     * the list holds zero, one or two entries. The outcome is ignored.
     */
    private void syncLocations() {
        final AccountPrefs accountPrefs = AccountPrefs.getInstance(getActivity());
        final PoiSyncRequestBean poiSync = new PoiSyncRequestBean();
        final List<PoiListResponseBean.Location> locations = new ArrayList<PoiListResponseBean.Location>();
        final PoiListResponseBean.Location home = accountPrefs.getHomeLocation();
        if (home != null) {
            locations.add(home);
        }
        final PoiListResponseBean.Location company = accountPrefs.getCompanyLocation();
        if (company != null) {
            locations.add(company);
        }
        poiSync.setLocations(locations);

        AccountRequests.sendPoiSync(getActivity(), poiSync, new ApiCallbacks.Callback2<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean resp, final boolean fromCache) {
            }

            @Override
            public void onError(final VolleyError error, final boolean fromCache) {
            }
        });
    }

    /**
     * Asks the server whether the given source is linked. Only a parsed, successful reply changes
     * anything. For SOURCE_DIDI the answer stores the reply's phone or an empty string, for
     * SOURCE_UBER it stores the boolean, and the matching row is redrawn. Failed or unsuccessful
     * replies leave the saved state as it is.
     */
    private void checkBindStatus(final String source) {
        final String session =
            AccountPrefs.getInstance(getActivity()).getSessionId();
        final String url =
            "https://api.example/taxi/user/bind?source=" + source + "&token=" + session;
        // the session token is kept out of the log
        Logger2.log(TAG, "checkBindStatus url = " + url.substring(0, url.lastIndexOf("&token=")));
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger2.log(TAG, "checkBindStatus response = " + response);
                        final TaxiCheckBindResponeBean taxiReponseBean = JsonParser.fromJson(
                                response, TaxiCheckBindResponeBean.class);
                        final boolean processSuc = taxiReponseBean != null
                                && taxiReponseBean.isSuccess();
                        if (processSuc) {
                            // 正确的请求
                            if (SOURCE_DIDI.equals(source)) {
                                if (taxiReponseBean.isAnswer()) {
                                    CompanionSetting.setDidiPhone(taxiReponseBean.getPhone());
                                } else {
                                    //清除状态
                                    CompanionSetting.setDidiPhone("");
                                }
                                updateDidiStatus();
                            } else if (SOURCE_UBER.equals(source)) {
                                CompanionSetting.setUberBind(taxiReponseBean.isAnswer());
                                updateUberStatus();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // do nothing
                    }
                });
        CompanionApplication.getInstance().appRequestQueue.add(request);

    }

    /**
     * The bind rows open their bind activities, and the address rows open the picker with the
     * matching request code and current address.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.didi_bond) {
            final Intent intent = new Intent(getActivity(), MagicDidiBindActivity.class);
            startActivity(intent);
        } else if (id == R.id.uber_bond) {
            final Intent uberintent = new Intent(getActivity(), MagicUberBindActivity.class);
            startActivity(uberintent);
        } else if (id == R.id.home_set) {
            openPoiList(KEY_HOME, accountInfo.getHome());
        } else if (id == R.id.inc_set) {
            openPoiList(KEY_COMPANY, accountInfo.getCompany());
        }
    }
}
