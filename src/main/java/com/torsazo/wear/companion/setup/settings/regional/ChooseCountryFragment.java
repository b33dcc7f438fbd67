/*
 * Shows a searchable list of country names read from a bundled asset, lets the user tick one,
 * saves it to shared preferences under "settings"/"country", and moves the parent settings pager
 * forward or back. The names load on a background thread and are added to the master list on the
 * UI thread. The adapter first shows that master list and is then pointed at filtered lists as the
 * search text changes. A match is either a name prefix or a prefix of the name's word initials.
 * Save will not advance until a row has been tapped in this fragment instance.
 */
package com.torsazo.wear.companion.setup.settings.regional;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import speech.sdk.SharedPrefs;

/**
 * Page for select country.
 */

public class ChooseCountryFragment extends Fragment implements TextWatcher {
    private static final String TW_REGION = "Taiwan";
    /**
     * Master list. The adapter starts out holding this same instance, and filtered lists reuse its
     * bean objects, so a check flag set through a filtered view also shows in the full list.
     */
    private final List<CountryBean> mCountryList = new ArrayList<>();
    private RecyclerView mCountryListV;
    private EditText mCountrySearchEdit;
    private CountryAdapter mAdapter;
    /**
     * Empty until the user taps a row. It is not restored from preferences, so next() blocks until
     * a tap happens.
     */
    private String country = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_country, container, false);
        // initView runs first so that mAdapter exists before the load task posts
        // notifyDataSetChanged.
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        mCountryListV = (RecyclerView) view.findViewById(R.id.country_list_v);
        mCountrySearchEdit = (EditText) view.findViewById(R.id.country_search_edit);
        mAdapter = new CountryAdapter(mCountryList);
        mCountryListV.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCountryListV.setAdapter(mAdapter);
        // Touching the list hides the keyboard. Returning false leaves scrolling and row clicks to
        // the RecyclerView.
        mCountryListV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod();
                return false;
            }
        });
        mCountrySearchEdit.addTextChangedListener(this);

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    private void initData() {
        startLoadListTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the watcher stops text events from filtering into an adapter whose view is
        // gone.
        mCountrySearchEdit.removeTextChangedListener(this);
        if (mCountryListV != null) {
            mCountryListV.clearOnScrollListeners();
        }
    }

    private void startLoadListTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadListFromAsset();
            }
        }).start();
    }

    private void loadListFromAsset() {
        // The list is a fragment field that outlives the view, so a recreated view reuses names
        // that are already loaded.
        if (mCountryList.size() > 0) {
            return;
        }
        try {
            // The file is read one name per line, and each line, blank ones included, becomes a
            // bean.
            InputStream inputStream = getActivity().getAssets().open("country_list.txt");
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader bufferReader = new BufferedReader(inputReader);
            String line;
            final List<CountryBean> loadedList = new ArrayList<>();
            while ((line = bufferReader.readLine()) != null) {
                CountryBean countryBean = new CountryBean();
                countryBean.setName(line);
                loadedList.add(countryBean);
            }
            bufferReader.close();
            // If the fragment lost its activity while reading, the result is dropped, because
            // there is no UI thread handle to post to.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The second emptiness check runs on the UI thread. If two loads both passed
                    // the first check, only the first result is added and no names are duplicated.
                    if (mCountryList.isEmpty()) {
                        mCountryList.addAll(loadedList);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty query points the adapter back at the master list.
        if (TextUtils.isEmpty(s)) {
            mAdapter.updateData(mCountryList);
            return;
        }
        List<CountryBean> tempList = new ArrayList<>();
        synchronized (mCountryList) {
            for (CountryBean countryBean : mCountryList) {
                // Example: for the query "uk", "United Kingdom" fails the prefix test ("united
                // kingdom") but passes the initials test, because "UK" lowercased is "uk".
                if (countryBean.getName().toLowerCase().startsWith(s.toString().toLowerCase()) || isCountryNameValid(countryBean, s.toString().toLowerCase())) {
                    tempList.add(countryBean);
                }
            }
        }
        mAdapter.updateData(tempList);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Builds the initials of each word in the name and checks whether they start with str. The
     * caller passes str already lowercased. Returns false for a null bean, an empty query or an
     * empty name.
     */
    private boolean isCountryNameValid(CountryBean countryBean, String str) {
        if (countryBean == null || TextUtils.isEmpty(str)) {
            return false;
        }
        String countryName = countryBean.getName();
        if (TextUtils.isEmpty(countryName)) {
            return false;
        }

        // "&" and "." count as word breaks, so "Bosnia & Herzegovina" gives initials "BH" and "St.
        // Lucia" gives "SL".
        countryName = countryName.replace("&", " ");
        countryName = countryName.replace(".", " ");
        char[] tempAssic = countryName.toCharArray();
        StringBuilder sb = new StringBuilder();
        // Starts as true so that the first non-space character of the name is taken.
        boolean isLastWhitespace = true;
        // Collect the first letter of every word in the name.
        for (int i = 0; i < tempAssic.length; i++) {
            if (isLastWhitespace && !Character.isWhitespace(tempAssic[i])) {
                sb.append(tempAssic[i]);
                isLastWhitespace = false;
            } else if (Character.isWhitespace(tempAssic[i])) {
                isLastWhitespace = true;
            }
        }
        String tempCountryName = sb.toString();
        if (!TextUtils.isEmpty(tempCountryName) && tempCountryName.toLowerCase().startsWith(str)) {
            return true;
        }
        return false;
    }

    /**
     * Hides the soft keyboard for the search field's window. It is called on list touches and
     * after a selection.
     */
    public void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) mCountrySearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCountrySearchEdit.getWindowToken(), 0);
    }

    /**
     * Holds a country name and whether it is the selected row. The private constructor limits
     * creation to this fragment's code.
     */
    static class CountryBean {
        private String name;
        private boolean isCheck;

        private CountryBean() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isCheck() {
            return isCheck;
        }

        public void setCheck(boolean check) {
            isCheck = check;
        }
    }

    class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {
        private List<CountryBean> currentCountryList = new ArrayList<>();

        public CountryAdapter(List<CountryBean> countryList) {
            this.currentCountryList = countryList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * A null list is ignored and the current one kept. The adapter stores the given reference
         * rather than a copy.
         */
        public void updateData(List<CountryBean> list) {
            if (list != null) {
                currentCountryList = list;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CountryBean countryBean = currentCountryList.get(position);
            holder.mCountryName.setText(countryBean.getName());

            if (countryBean.isCheck) {
                holder.mCountryCheck.setVisibility(View.VISIBLE);
            } else {
                holder.mCountryCheck.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return currentCountryList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mCountryName;
            private ImageView mCountryCheck;

            public ViewHolder(View v) {
                super(v);
                mCountryName = (TextView) v.findViewById(R.id.country_name);
                mCountryCheck = (ImageView) v.findViewById(R.id.country_check);
                v.findViewById(R.id.country_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // Clears the flag on every bean in the master list, not only the visible
                        // ones, so exactly one country stays ticked even while a filter is active.
                        for (int i = 0; i < mCountryList.size(); i++) {
                            CountryBean bean = mCountryList.get(i);
                            bean.setCheck(false);
                        }
                        // getAdapterPosition can be -1 during layout changes, and the bounds check
                        // skips such clicks.
                        if (position >= 0 && position < currentCountryList.size()) {
                            CountryBean bean = currentCountryList.get(position);
                            bean.setCheck(true);
                            //记录选中的国家
                            country = currentCountryList.get(getAdapterPosition()).getName();
                            // The language page later reads this preference key to fill in the
                            // country.
                            SharedPrefs.putStringPreference(getActivity(), "settings", "country", country);
                            notifyDataSetChanged();
                            hideInputMethod();
                        }
                    }
                });
            }
        }
    }

    private void next() {
        if (TextUtils.isEmpty(country)) {
            Toast.makeText(getActivity(), R.string.select_country, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The parent must be a SettingsFragment. The pager moves one page forward with
            // animation.
            CustomViewPager viewPager = ((SettingsFragment) getParentFragment()).getViewPager();
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }

    }

    private void back() {
        CustomViewPager viewPager = ((SettingsFragment) getParentFragment()).getViewPager();
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }
}
