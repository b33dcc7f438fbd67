/*
 * Lets the user pick a watch language. On Save it advances the settings pager and assembles the
 * regional settings. It fetches any backed-up settings for the account, then overlays the chosen
 * language, the country saved by the country page, units, temperature and date format. It stores
 * these in shared preferences, sends each one to the watch as a separate message, and uploads the
 * merged settings. Regional defaults come from a per-country JSON table that is first read from a
 * bundled asset and replaced by a downloaded copy on a background thread if that copy parses.
 */
package com.torsazo.wear.companion.setup.settings.regional;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.companion.setup.settings.backup.BackupRequestBean;
import com.torsazo.wear.companion.setup.settings.backup.BackupResponseBean;
import com.torsazo.wear.companion.setup.settings.backup.UpLoadSettingsBean;
import com.torsazo.wear.settings.SettingsInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.JsonParser;
import speech.sdk.Logger2;
import speech.sdk.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * Page for select language.
 */

public class ChooseLanguageFragment extends Fragment implements View.OnClickListener {
    /**
     * Serves a per-country defaults table in the same shape as the bundled asset.
     */
    private static final String REGION_DEFAULT_UNIT_URL = "http://config.example/api/config/mobile/extra/region_default_unit";
    private final String TAG = "ChooseLanguageFragment";
    private final String DATE_FORMAT = "dateformat";
    private final String UNITS = "units";
    private final String TEMPERATURE = "temperature";
    /**
     * Key of the selected language. The adapter constructor sets it to the first entry, and row
     * taps update it.
     */
    private String mCurrentLan;
    /**
     * Maps a country name to an object with optional "units", "temperature" and "dateformat"
     * strings. The download thread writes it and upload callbacks read it.
     */
    private JSONObject mDefaultData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_language, container, false);
        initView(view);
        getDefault();
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);
        // This listener replaces the one set on the line above, so Save reaches next() through
        // this anonymous listener.
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        RecyclerView languageList = (RecyclerView) view.findViewById(R.id.language_list_v);
        languageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        languageList.setAdapter(new LanguageAdapter());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            back();
        } else if (id == R.id.save) {
            next();
        }
    }

    /**
     * The page changes at once; the backup request and upload finish later in callbacks.
     */
    private void next() {
        CustomViewPager viewPager = ((SettingsFragment) getParentFragment()).getViewPager();
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        loadBackup();
    }

    private void back() {
        CustomViewPager viewPager = ((SettingsFragment) getParentFragment()).getViewPager();
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    private void loadBackup() {
        // When the host is a ScanQrActivity that already holds settings info, both the backup
        // fetch and the upload are skipped.
        if (getActivity() instanceof ScanQrActivity) {
            if (((ScanQrActivity) getActivity()).getSettingsInfo() != null) {
                return;
            }
        }
        BackupRequestBean backupRequest = new BackupRequestBean();
        AccountPrefs accountPrefs = AccountPrefs.getInstance(getActivity());
        backupRequest.setSessionId(accountPrefs.getSessionId());
        // Every outcome ends in upLoadSetting: a parsed backup when one exists, otherwise a fresh
        // SettingsInfo, including on failure or network error.
        AccountRequests.requestBackup(
                getActivity(), backupRequest, new ApiCallbacks.Callback2<BackupResponseBean>() {
                    @Override
                    public void onResponse(BackupResponseBean response, boolean success) {
                        if (success) {
                            if (response.result != null && response.result.setting != null) {
                                SettingsInfo settingsInfo = new SettingsInfo();
                                // An empty backup string keeps the blank SettingsInfo.
                                if (!TextUtils.isEmpty(response.result.setting.setting)) {
                                    Logger2.debug(TAG, response.result.setting.setting);
                                    settingsInfo =
                                            JsonParser
                                                    .fromJson(response.result.setting.setting, SettingsInfo.class);
                                }
                                // If parsing yields null, upLoadSetting returns without doing
                                // anything.
                                upLoadSetting(settingsInfo);
                            } else {
                                upLoadSetting(new SettingsInfo());
                            }
                        } else {
                            upLoadSetting(new SettingsInfo());
                        }
                    }

                    @Override
                    public void onError(VolleyError error, boolean success) {
                        upLoadSetting(new SettingsInfo());
                    }
                });

    }

    private void upLoadSetting(final SettingsInfo settingsInfo) {
        if (settingsInfo == null) {
            return;
        }
        // The current on-screen choice always overrides the backed-up language.
        settingsInfo.language = mCurrentLan;
        Logger2.debug(TAG, "selected language is: " + settingsInfo.language);

        // Uses the country saved by the country page, or "American" when none is stored.
        settingsInfo.country = SharedPrefs.getStringPreference(getActivity(), "settings", "country", "American");
        String tempUnit = SharedPrefs.getStringPreference(getActivity(), "settings", UNITS, "");
        Logger2.debug(TAG, "(Before)setting unit is: " + tempUnit);
        // A stored unit counts only if it is exactly "metric" or "imperial"; otherwise the
        // backup's value is used. Example: stored "" and backup "imperial" give "imperial". If the
        // backup value is also unusable, getUnit falls back to the country table.
        if (TextUtils.isEmpty(tempUnit) || (!"metric".equals(tempUnit) && !"imperial".equals(tempUnit))) {
            tempUnit = settingsInfo.units;
        }
        Logger2.debug(TAG, "(After)setting unit is: " + tempUnit);
        settingsInfo.units = getUnit(settingsInfo.country, tempUnit);
        Logger2.debug(TAG, "unit is: " + settingsInfo.units);
        SharedPrefs.putStringPreference(getActivity(), "settings", UNITS, settingsInfo.units);
        // Temperature and date format come only from the country table or the hard-coded defaults.
        // Backed-up values for them are overwritten.
        settingsInfo.temperature = getTemperature(settingsInfo.country);
        settingsInfo.dateFormat = getDateFormat(settingsInfo.country);

        Logger2.log("单位:"+settingsInfo.units);
        Logger2.log("单位:"+settingsInfo.temperature);
        Logger2.log("单位:"+settingsInfo.dateFormat);
        SharedPrefs.putStringPreference(getActivity(), "settings", UNITS, settingsInfo.units);
        SharedPrefs.putStringPreference(getActivity(), "settings", TEMPERATURE, settingsInfo.temperature);
        SharedPrefs.putStringPreference(getActivity(), "settings", "date_format", settingsInfo.dateFormat);

        // Each value goes to the watch on its own path.
        TransmitionClient.getInstance().sendMessage("/setup/msg_language", settingsInfo.language);
        TransmitionClient.getInstance().sendMessage("/setup/msg_country", settingsInfo.country);
        TransmitionClient.getInstance().sendMessage("/setup/msg_temperature", settingsInfo.temperature);
        TransmitionClient.getInstance().sendMessage("/setup/msg_units", settingsInfo.units);
        TransmitionClient.getInstance().sendMessage("/setup/msg_date_format", settingsInfo.dateFormat);

        UpLoadSettingsBean upload = new UpLoadSettingsBean();
        AccountPrefs accountPrefs = AccountPrefs.getInstance(getActivity());
        upload.setSession_id(accountPrefs.getSessionId());
        // The whole merged object is serialised with fastjson and uploaded. The result is only
        // logged.
        upload.setSetting(JSON.toJSONString(settingsInfo));
        AccountRequests.uploadSettings(
                getActivity(), upload, new ApiCallbacks.Callback2() {
                    @Override
                    public void onResponse(Object response, boolean success) {
                        Logger2.log("upload success:" + response);
                    }

                    @Override
                    public void onError(VolleyError error, boolean success) {
                        Logger2.log("upload failure:" + error);
                    }
                });
    }

    /**
     * A valid type wins. Otherwise the country's "units" entry is used, then "metric". Example:
     * type null and a country absent from the table give "metric".
     */
    private String getUnit(String country, String type) {
        if ("metric".equals(type) || "imperial".equals(type)) {
            return type;
        }
        if (mDefaultData != null && mDefaultData.has(country)) {
            try {
                //如果有该国家条目，判断有没有对应的小条目
                if (mDefaultData.getJSONObject(country).has(UNITS)) {
                    return mDefaultData.getJSONObject(country).getString(UNITS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "metric";
    }

    /**
     * Same lookup as getUnit, with "celsius" as the fallback.
     */
    private String getTemperature(String country) {
        if (mDefaultData != null && mDefaultData.has(country)) {
            try {
                //如果有该国家条目，判断有没有对应的小条目
                if (mDefaultData.getJSONObject(country).has(TEMPERATURE)) {
                    return mDefaultData.getJSONObject(country).getString(TEMPERATURE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "celsius";
    }

    /**
     * Same lookup again, with "yyyy-MM-dd" as the fallback.
     */
    private String getDateFormat(String country) {
        if (mDefaultData != null && mDefaultData.has(country)) {
            try {
                //如果有该国家条目，判断有没有对应的小条目
                if (mDefaultData.getJSONObject(country).has(DATE_FORMAT)) {
                    return mDefaultData.getJSONObject(country).getString(DATE_FORMAT);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "yyyy-MM-dd";
    }

    /**
     * Reads the asset table synchronously on the calling thread, then starts the download. The
     * downloaded table replaces the asset one only if it parses. On any IO or parse failure the
     * asset table stays in use.
     */
    private void getDefault() {
        initDefaultSetting();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request httpRequest = new Request.Builder().url(REGION_DEFAULT_UNIT_URL).build();
                    OkHttpClient httpClient = new OkHttpClient();
                    // execute() blocks, which is why it runs on this worker thread.
                    String regionUnit = httpClient.newCall(httpRequest).execute().body().string();
                    try {
                        mDefaultData = new JSONObject(regionUnit);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initDefaultSetting() {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager assets = getActivity().getAssets();
            reader = new BufferedReader(new InputStreamReader(assets.open("default_country_setting.json")));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, which JSON parsing tolerates.
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // An unreadable or malformed asset fails to parse here. The exception is swallowed and
            // mDefaultData keeps its previous value, possibly null, so the getters use their
            // hard-coded defaults.
            mDefaultData = new JSONObject(builder.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Pairs a display name with the key sent to the watch, plus a selection flag.
     */
    static class LanguageBean {
        private final String name;
        private final String key;
        private boolean isCheck;

        private LanguageBean(String name, String key) {
            this.name = name;
            this.key = key;
        }
    }

    class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {
        private final List<LanguageBean> list;

        /**
         * Pairs resource names with the fixed keys by index. The languages array needs at least
         * one entry, for the default selection below, and no more entries than there are keys.
         */
        LanguageAdapter() {
            list = new ArrayList<>();
            String[] languages = getResources().getStringArray(R.array.languages);
            String[] languageKeys = { "english", "chinese", "chinese.tw" };
            for (int i = 0; i < languages.length; i++) {
                list.add(new LanguageBean(languages[i], languageKeys[i]));
            }
            // select en by default.
            list.get(0).isCheck = true;
            // Ensures upLoadSetting has a language even if the user never taps a row.
            mCurrentLan = list.get(0).key;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            LanguageBean bean = list.get(position);
            holder.mName.setText(bean.name);
            holder.mCheck.setVisibility(bean.isCheck ? View.VISIBLE : View.GONE);
            // The divider is hidden under the last row only.
            holder.mLine.setVisibility((position == list.size() - 1 ? View.GONE : View.VISIBLE));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mName;
            private ImageView mCheck;
            private View mLine;

            public ViewHolder(View v) {
                super(v);
                mName = (TextView) v.findViewById(R.id.name);
                mCheck = (ImageView) v.findViewById(R.id.check);
                mLine = v.findViewById(R.id.line);
                v.findViewById(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // Clears every flag and then sets the tapped one, keeping a single
                        // selection.
                        for (int i = 0; i < list.size(); i++) {
                            LanguageBean bean = list.get(i);
                            bean.isCheck = false;
                        }
                        if (position >= 0 && position < list.size()) {
                            LanguageBean bean = list.get(position);
                            bean.isCheck = true;
                            mCurrentLan = list.get(getAdapterPosition()).key;
                            // Persists the choice. upLoadSetting reads mCurrentLan, not this
                            // preference.
                            SharedPrefs.putStringPreference(getActivity(), "settings", "language", mCurrentLan);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
