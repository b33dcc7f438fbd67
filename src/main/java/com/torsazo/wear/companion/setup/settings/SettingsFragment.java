/*
 * Hosts the watch setup flow as a pager whose first page is the pair-success page. Child pages
 * reach the pager and its adapter through the public getters, edit the shared page list in place
 * and push it back with setData. Selecting a page changes the title and dims every other page.
 * From onCreate to onDestroy this fragment listens for peers, and a disconnect before setSyncDone
 * shows a retry dialog. Both that dialog and a confirmed exitSettings send the activity to its
 * view-finder screen; exitSettings first tells the watch to reset.
 */
package com.torsazo.wear.companion.setup.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.ConfirmDialog;
import speech.sdk.Logger2;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.WearableApi;

public class SettingsFragment extends Fragment implements NodeApi.PeerListener {

    private final static String TAG = "SettingsFragment";

    private CustomViewPager mViewPager;
    private FragmentAdapter mPagerAdapter;
    /**
     * The adapter is given this same list object, so pages added through getData land here too.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    private TextView mTitleTv;
    private ConfirmDialog mDisConnectDialog;
    private boolean mSyncDone = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view){
        mTitleTv = (TextView) view.findViewById(R.id.title);
        // Cleared so that a recreated view does not keep earlier pages ahead of the new
        // pair-success page.
        mFragmentList.clear();
        mFragmentList.add(new PairSuccessFragment());
        mViewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
        // The pages are child fragments, which is what lets them cast getParentFragment back to
        // this class.
        mPagerAdapter = new FragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new MyPagerChangeListener());
        // Keeps up to seven pages on each side alive, more than the six pages of the longest
        // rebuild, so their views stay available to setItemAlpha.
        mViewPager.setOffscreenPageLimit(7);
        mViewPager.setScanScroll(false);
        mPagerAdapter.setData(mFragmentList);

        startAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WearableApi.CHANNEL_API.addPeerListener(TorsazoClient.getInstance(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WearableApi.CHANNEL_API.removePeerListener(TorsazoClient.getInstance(),this);
    }

    private void startAnimation(){
        // The title fades in from fully transparent over 600 ms while the pager slides in with its
        // own animation.
        mTitleTv.setAlpha(0f);
        mTitleTv.animate().alpha(1f).setDuration(600).start();
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_bottom_in2);
        mViewPager.startAnimation(animation);
    }

    class MyPagerChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            setItemAlpha(position);
        }
    }

    /**
     * Position 0 is the pair-success page and gets its own title. Pages whose fragment has no view
     * yet are skipped; the selected page is shown at full opacity and every other page at 0.3.
     */
    private void setItemAlpha(int position){

        if(position == 0){
            mTitleTv.setText(R.string.pair_success_title);
        } else {
            mTitleTv.setText(R.string.set_up_watch_title);
        }

        int count = mPagerAdapter.getCount();

        for(int i = 0; i < count; i++){
            Fragment item = mPagerAdapter.getItem(i);
            View view = item.getView();
            if(view != null){
                if(i == position){
                    view.setAlpha(1f);
                }else{
                    view.setAlpha(0.3f);
                }
            }
        }
    }

    //程序退出的时候设置手表到默认状态
    public void exitSettings(){
        // Cancel only dismisses the dialog. Submit dismisses it, sends "/setup/msg_reset" with
        // payload "default", and only after that switches the activity to the view-finder screen.
        final ConfirmDialog dialog = new ConfirmDialog(getActivity(),true);
        dialog.setTitleAndContent(getResources().getString(R.string.reset_watch_title),getResources().getString(R.string.reset_watch_content));
        dialog.setButtonTexts(getResources().getString(R.string.reset_watch_cancel),getResources().getString(R.string.reset_watch_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                TransmitionClient.getInstance().sendMessage("/setup/msg_reset", "default");
                ((ScanQrActivity)getActivity()).switchFragmentByKey("key_view_finder");
            }
        });
        dialog.show();
    }

    /**
     * Pages come straight from the held list and are not built by position, so getItem returns the
     * same fragment instances that callers added.
     */
    public static class FragmentAdapter extends FragmentStatePagerAdapter{

        List<Fragment> mList = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(List<Fragment> list){
            // Keeps the caller's reference, not a copy, so later edits to that list change the
            // adapter's data even before the next notify.
            mList = list;
            notifyDataSetChanged();
        }

        public List<Fragment> getData(){
            return mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager discard and recreate all pages on each
            // data change, since a rebuild can put different fragments at old positions.
            return POSITION_NONE;
        }
    }

    public FragmentAdapter getFragmentAdapter(){
        return mPagerAdapter;
    }

    public CustomViewPager getViewPager(){
        return mViewPager;
    }

    /**
     * Once set, this stays set for the instance, and later disconnects no longer raise the retry
     * dialog.
     */
    public void setSyncDone(){
        mSyncDone = true;
    }

    @Override
    public void onPeerConnected(Node2 node2) {

    }

    @Override
    public void onPeerDisconnected(Node2 node2) {
        Logger2.debug(TAG, "onPeerDisconnected(), syncDone = " + mSyncDone);
        if(!mSyncDone && isVisible()){
            WearableApi.CHANNEL_API.getConnectedNodes(TorsazoClient.getInstance());
            // A second disconnect while the dialog is still showing returns early instead of
            // stacking another dialog.
            if(mDisConnectDialog != null && mDisConnectDialog.isShowing()){
                return;
            }
            mDisConnectDialog = new ConfirmDialog(getActivity());
            mDisConnectDialog.setTitleAndContent(R.string.bluetooth_disconnect_title,R.string.bluetooth_disconnect_content);
            mDisConnectDialog.setSubmitText(getString(R.string.pair_retry));
            mDisConnectDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {

                @Override
                public void onCancel() {
                }

                @Override
                public void onSubmit() {
                    // Retry dismisses the dialog and sends the activity back to the view-finder
                    // screen.
                    mDisConnectDialog.dismiss();
                    ((ScanQrActivity)getActivity()).switchFragmentByKey("key_view_finder");
                }
            });
            mDisConnectDialog.show();

        }
    }
}
