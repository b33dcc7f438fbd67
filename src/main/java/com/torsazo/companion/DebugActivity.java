/*
 * Debug screen listing sixteen toggles whose on/off state lives outside the activity. Most are
 * static DebugFlags fields; the rest are region, system switch or shared-preference values. The
 * adapter maps each list position to a flag by index, reading it with getFlagByPosition and
 * writing it with setFlagByPosition. The labels and the case numbers in both methods must
 * therefore stay in the same order. A log level picker and a button that opens JupiterEsimActivity
 * complete the screen.
 */
package com.torsazo.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torsazo.companion.lpa.JupiterEsimActivity;

import java.util.ArrayList;

import speech.sdk.BaseActivity;
import speech.sdk.DebugFlags;
import speech.sdk.DebugLogger;
import speech.sdk.DeviceConfig;
import speech.sdk.Logger2;
import speech.sdk.RegionUtils;
import speech.sdk.SharedPrefs;
import speech.sdk.SpeechClient;
import speech.sdk.SystemSwitchManager;

public class DebugActivity extends BaseActivity {

    private ArrayList<String> mListItems;
    private LvAdapter mLvAdapter;
    private TextView mLevel;
    private Button mDialerTestBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initView();
    }

    private void initView() {
        setTitle("测试模式");
        mLevel = (TextView) findViewById(R.id.level);
        mLevel.setText("等级:" + DebugFlags.logLevel);
        String[] items = new String[] {"调试模式", "热词调试", "离线识别调试", "在线语音调试", "静音调试", "开启测试", "使用TTS",
                "保存离线数据", "保存在线数据", "使用对话框", "备用服务器", "开发服务器", "海外版本", "测试模式", "交通卡测试模式", "使用支付宝支付交通卡"};
        // Copies the labels into the list the adapter reads, so label i here corresponds to case i
        // in both flag methods.
        mListItems = new ArrayList<String>();
        for (int i = 0; i < items.length; i++) {
            mListItems.add(items[i]);
        }
        mLvAdapter = new LvAdapter(this);
        ListView lv = (ListView) findViewById(R.id.debug_lv);
        lv.setAdapter(mLvAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Switch debugSwitch = (Switch) view.findViewById(R.id.debug_switch);
                // Tapping anywhere on a row flips its switch, which fires the switch's listener
                // and so reaches setFlagByPosition by the same path as touching the switch itself.
                debugSwitch.setChecked(!debugSwitch.isChecked());
            }

        });
        LinearLayout logLevel = (LinearLayout) findViewById(R.id.log_level);
        logLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(DebugActivity.this);
                b.setIcon(R.drawable.ic_launcher);
                b.setTitle("选择等级");
                final String[] items = new String[] {"1", "2", "3", "4", "5"};
                b.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label is parsed back into its number, so which 0 gives level
                        // 1 and which 4 gives level 5.
                        int level = Integer.parseInt(items[which]);
                        DebugFlags.logLevel = level;
                        mLevel.setText("等级:" + DebugFlags.logLevel);
                    }
                });
                b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                b.show();
            }
        });

        // 拨号测试的入口
        mDialerTestBtn = (Button) findViewById(R.id.dialer_test_btn);
        mDialerTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DebugActivity.this, JupiterEsimActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns false for any position outside 0 to 15. Cases 12 to 15 read live state from other
     * components instead of DebugFlags.
     */
    private boolean getFlagByPosition(int position) {
        boolean flag = false;
        switch (position) {
            case 0:
                flag = DebugFlags.debugMode;
                break;
            case 1:
                flag = DebugFlags.hotWordDebug;
                break;
            case 2:
                flag = DebugFlags.offlineDebug;
                break;
            case 3:
                flag = DebugFlags.onlineDebug;
                break;
            case 4:
                flag = DebugFlags.silenceDebug;
                break;
            case 5:
                flag = DebugFlags.testEnabled;
                break;
            case 6:
                flag = DebugFlags.useTts;
                break;
            case 7:
                flag = DebugFlags.saveOffline;
                break;
            case 8:
                flag = DebugFlags.saveOnline;
                break;
            case 9:
                flag = DebugFlags.useDialog;
                break;
            case 10:
                flag = DebugFlags.backupServer;
                break;
            case 11:
                flag = DebugFlags.devServer;
                break;
            case 12:
                // Reads DeviceConfig.isGlobalRom, whereas case 12 in setFlagByPosition writes
                // through RegionUtils.setOversea.
                flag = DeviceConfig.isGlobalRom();
                break;
            case 13:
                flag = RegionUtils.isTestMode(DebugActivity.this);
                break;
            case 14:
                flag = SharedPrefs.getBooleanPreference(DebugActivity.this, "ticpay",
                        "bus_card_test_mode", false);
                break;
            case 15:
                flag = SharedPrefs.getBooleanPreference(DebugActivity.this, "ticpay",
                        "bus_card_alipay_mode", false);
                break;
            default:
                break;
        }

        return flag;
    }

    /**
     * Writes the flag for a position, then refreshes the list so every switch is read again
     * through getFlagByPosition.
     */
    private void setFlagByPosition(int position, boolean flag) {
        switch (position) {
            case 0:
                DebugFlags.debugMode = flag;
                // Logger2 follows the new debug mode value, while the DebugLogger call runs
                // whichever way the flag was set.
                Logger2.setEnabled(DebugFlags.debugMode);
                DebugLogger.enableDebugLevel(); // NOPMD
                break;
            case 1:
                DebugFlags.hotWordDebug = flag;
                break;
            case 2:
                DebugFlags.offlineDebug = flag;
                break;
            case 3:
                DebugFlags.onlineDebug = flag;
                break;
            case 4:
                DebugFlags.silenceDebug = flag;
                break;
            case 5:
                DebugFlags.testEnabled = flag;
                break;
            case 6:
                DebugFlags.useTts = flag;
                break;
            case 7:
                DebugFlags.saveOffline = flag;
                break;
            case 8:
                DebugFlags.saveOnline = flag;
                break;
            case 9:
                DebugFlags.useDialog = flag;
                break;
            case 10:
                DebugFlags.backupServer = flag;
                break;
            case 11:
                DebugFlags.devServer = flag;
                break;
            case 12:
                RegionUtils.setOversea(flag);
                // After the region changes, the speech client's app key is reset to whatever the
                // initializer now reports.
                SpeechClient.getInstance().setAppKey(CompanionApplication.getAppkey());
                break;
            case 13:
                SystemSwitchManager.getInstance().setSwitch(DebugActivity.this, flag);
                break;
            case 14:
                // Cases 14 and 15 ignore flag and invert the stored preference instead. This
                // agrees with the switch as long as the switch showed the stored value, which
                // getView ensures by binding it from getFlagByPosition.
                boolean isTestMode = SharedPrefs.getBooleanPreference(DebugActivity.this,
                        "ticpay", "bus_card_test_mode", false);
                SharedPrefs.putBooleanPreference(DebugActivity.this, "ticpay",
                        "bus_card_test_mode", !isTestMode);
                break;
            case 15:
                boolean isAlipayMode = SharedPrefs.getBooleanPreference(DebugActivity.this,
                        "ticpay", "bus_card_alipay_mode", false);
                SharedPrefs.putBooleanPreference(DebugActivity.this, "ticpay",
                        "bus_card_alipay_mode", !isAlipayMode);
                break;
            default:
                break;
        }

        // Rebinding the rows shows each switch as getFlagByPosition now reads it, which for cases
        // 12 to 15 comes from outside DebugFlags.
        mLvAdapter.notifyDataSetChanged();
    }

    /**
     * Holds a row's views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private Switch mSwitch;
        private TextView mTitleTv;

        private ViewHolder() {}
    }

    class LvAdapter extends BaseAdapter {

        Context mContext;
        public LvAdapter(Context context) {
            super();
            mContext = context;
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the list does not change after initView fills it.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder h = null;
            View view = null;
            if (convertView == null) {
                h = new ViewHolder();
                view = LayoutInflater.from(mContext)
                        .inflate(R.layout.debug_list_item, parent, false);
                h.mTitleTv = (TextView) view.findViewById(R.id.debug_name);
                h.mSwitch = (Switch) view.findViewById(R.id.debug_switch);
                view.setTag(h);

            } else {
                h = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            h.mTitleTv.setText(mListItems.get(position));
            // Clearing the listener before setChecked keeps a recycled row's old listener, bound
            // to a different position, from writing that position while the switch is reset to
            // this row's value.
            h.mSwitch.setOnCheckedChangeListener(null);
            h.mSwitch.setChecked(getFlagByPosition(position));
            // A fresh listener captures this row's position, so a recycled view writes the flag it
            // currently shows.
            h.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setFlagByPosition(position, isChecked);

                }
            });
            return view;
        }
    }

}
