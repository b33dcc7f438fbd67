/*
 * Shows a prompt whose content depends on the integer "type" extra of the launching intent: 3
 * shows a parsed ad with up to two buttons, 2 shows an app-update notice, and 1 shows a preset
 * image whose button opens BrowserActivity with a URL. onCreate inflates the layout and caches the
 * button and divider views in initView. handleIntent then runs on every resume, makes the matching
 * views visible and binds their click listeners. The button helpers share those cached views and
 * switch the bottom row between single-button, two-button and hidden states. Most click handlers
 * perform their action, record a tracking event and then finish the activity.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.base.ui.view.RatioImageView;
import com.torsazo.companion.ota.UpdateResponse;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.log.Properties;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import speech.sdk.AccountPrefs;
import speech.sdk.CompanionTracker;
import speech.sdk.OldTracker;
import speech.sdk.AdButton;
import speech.sdk.AdImageLoader;
import speech.sdk.AdActionRouter;
import speech.sdk.AdResponse;
import speech.sdk.BaseActivity;
import speech.sdk.JsonParser;
import speech.sdk.UpdateChecker;

/**
 * The five view fields are set once in initView and read by the button helpers and by the listener
 * setup in handleIntent, so they stay null until onCreate has run.
 */
public class PushAdActivity extends BaseActivity {
    private static final String TAG = "PushAdActivity";

    private Button mSingleBtn;
    private Button mDoubleLeftBtn;
    private Button mDoubleRightBtn;
    private View mDividerView;
    private View mHorizonDivider;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_ad);
        hideToolBar();
        // initView has to run after setContentView, because it looks the views up in the inflated
        // layout. It also has to run before any handleIntent call, which uses the cached buttons.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first one, so content and listeners are rebuilt from
        // the current intent whenever the activity returns to the foreground. Listeners set
        // earlier are replaced, not stacked.
        handleIntent(getIntent());
    }

    /**
     * An unknown type leaves the layout as inflated, and a null intent finishes the activity at
     * once.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            switch (intent.getExtras().getInt("type")) {
                case 3:
                    // The "response" extra holds the ad as JSON. The parsed object supplies the
                    // image cache path, the button list, and the action, title and ids used by the
                    // image click.
                    final AdResponse adResponse = JsonParser.fromJson(intent.getExtras().getString("response"), AdResponse.class);
                    List<AdButton> adButtons = adResponse.adButtons;
                    RatioImageView adCon = (RatioImageView) findViewById(R.id.ad_dialog_ad_iv);
                    adCon.setVisibility(View.VISIBLE);
                    // decodeFile returns null when the cached file is missing or can't be decoded,
                    // which leaves the image view empty instead of failing.
                    adCon.setImageBitmap(BitmapFactory.decodeFile(AdImageLoader.getCachePath(adResponse)));
                    if (adButtons != null) {
                        if (!adButtons.isEmpty()) {
                            // Sorting by AdButton's own ordering decides placement: element 0
                            // becomes the left button and element 1 the right. Lists of three or
                            // more match neither branch and leave the row as inflated, and a null
                            // list skips all button handling.
                            Collections.sort(adButtons);
                            if (adButtons.size() == 2) {
                                final AdButton left = adButtons.get(0);
                                final AdButton right = adButtons.get(1);
                                // setLeftButton must come before setRightButton, because only
                                // setLeftButton switches the row into two-button mode.
                                // setRightButton just sets the text.
                                setLeftButton(left.name);
                                mDoubleLeftBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Ad buttons route their own action with a null title,
                                        // unlike the image click below, which passes the ad's
                                        // title.
                                        AdActionRouter.handleAction(PushAdActivity.this, null, left.action);
                                        OldTracker.getInstance().trackClick("pop_ad_left");
                                        PushAdActivity.this.finish();
                                    }
                                });
                                setRightButton(right.name);
                                mDoubleRightBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AdActionRouter.handleAction(PushAdActivity.this, null, right.action);
                                        OldTracker.getInstance().trackClick("pop_ad_right");
                                        PushAdActivity.this.finish();
                                    }
                                });
                            } else if (adButtons.size() == 1) {
                                final AdButton single = adButtons.get(0);
                                setSingleButton(single.name);
                                mSingleBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AdActionRouter.handleAction(PushAdActivity.this, null, single.action);
                                        OldTracker.getInstance().trackClick("pop_ad_single");
                                        PushAdActivity.this.finish();
                                    }
                                });
                            }
                        } else {
                            // An empty list hides the whole button row and its divider, so the
                            // image becomes the only tap target.
                            setNoButton();
                        }
                    }
                    // Tapping the image runs the ad's main action, records a "banner_pop_event"
                    // whose extras carry the ad id and image source id, and then closes the
                    // prompt.
                    adCon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdActionRouter.handleAction(PushAdActivity.this, adResponse.title, adResponse.action);
                            Properties props = new Properties();
                            props.put("pop_click_event", adResponse.id);
                            props.put("image_source_id", adResponse.imageSourceId);
                            CompanionTracker.getInstance().getBuilderFactory("companion")
                                    .simple()
                                    .key("banner_pop_event")
                                    .extras(props)
                                    .track();
                            PushAdActivity.this.finish();
                        }
                    });
                    break;
                case 2:
                    final int status = intent.getIntExtra("status", 0);
                    // The update details arrive as a Parcelable extra. status defaults to 0 when
                    // absent, which takes the download path below.
                    final UpdateResponse response = (UpdateResponse) intent.getParcelableExtra("update_info");
                    ((RatioImageView) findViewById(R.id.ad_dialog_update_iv)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.update_text_layout)).setVisibility(View.VISIBLE);
                    TextView updateContent = (TextView) findViewById(R.id.update_content);
                    String updateSizeContent;
                    // status 6: the update package is already downloaded
                    if (status == 6) {
                        updateSizeContent = getResources().getString(R.string.update_already_download);
                    } else {
                        // For any other status the size line shows the package size in megabytes;
                        // for example, 1572864 bytes becomes "1.50M".
                        updateSizeContent = getResources().getString(R.string.update_size, getReadableSize(response.size));
                    }
                    // The two leading newlines push the text down inside the view. The format
                    // resource receives the version, the size line and the change log, in that
                    // order.
                    updateContent.setText(
                            "\n\n" +
                                    getResources().getString(R.string.update_content,
                                            response.version,
                                            updateSizeContent,
                                            response.changeLog));
                    // ScrollingMovementMethod lets a long change log scroll inside the TextView.
                    updateContent.setMovementMethod(new ScrollingMovementMethod());
                    setLeftButton(getResources().getString(R.string.update_now));
                    setRightButton(getResources().getString(R.string.update_later));
                    mDoubleLeftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same status picks the action: 6 calls installApk, and any other
                            // value starts downloading this response and shows a toast.
                            if (status == 6) {
                                UpdateChecker.getInstance(PushAdActivity.this).installApk();
                            } else {
                                UpdateChecker.getInstance(PushAdActivity.this).startDownload(response);
                                Toast.makeText(PushAdActivity.this, R.string.update_downloading, Toast.LENGTH_SHORT).show();
                            }
                            OldTracker.getInstance().trackClick("update_right_now");
                            PushAdActivity.this.finish();
                        }
                    });
                    mDoubleRightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignoring passes this update's number with false to setNoticeEnabled,
                            // switching its notice off.
                            UpdateChecker.getInstance(PushAdActivity.this).setNoticeEnabled(response.number, false);
                            OldTracker.getInstance().trackClick("update_ignore_version");
                            PushAdActivity.this.finish();
                        }
                    });
                    // The accept button is tinted blue and the ignore button gray. The ad branch
                    // leaves the inflated colors unchanged.
                    mDoubleLeftBtn.setTextColor(getResources().getColor(R.color.blue_text_color));
                    mDoubleRightBtn.setTextColor(getResources().getColor(R.color.gray_text_color));
                    break;
                case 1:
                    // Reuses the ad image view, filled from a preset drawable instead of a cached
                    // file.
                    RatioImageView open3gIv = (RatioImageView) findViewById(R.id.ad_dialog_ad_iv);
                    open3gIv.setVisibility(View.VISIBLE);
                    open3gIv.setImageDrawable(getResources().getDrawable(R.drawable.alert_open_sim));

                    setSingleButton(getResources().getString(R.string.open_3g_btn_text));
                    mSingleBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PushAdActivity.this, BrowserActivity.class);
                            // The default page URL carries the session id from AccountPrefs as its
                            // token query parameter.
                            String url = "https://watch-service.example/home?token=" + AccountPrefs.getInstance(getApplicationContext()).getSessionId();
                            // For one channel value the URL is replaced by a preset partner page
                            // that carries no token.
                            if ("yuanchuan".equals(CompanionSetting.getTicwatchChannel())) {
                                url = "http://activities.example/partner/page/my-3g.html";
                            }
                            intent.putExtra("url", url);
                            PushAdActivity.this.startActivity(intent);
                            PushAdActivity.this.finish();
                        }
                    });
                    break;
                // Other types bind nothing, so the activity stays open with only the views visible
                // by default, plus the quit button wired in initView.
                default:
            }
        } else {
            finish();
        }
    }

    /**
     * Caches the button row views for the helpers below and wires the quit icon, which closes
     * without running any action or tracking.
     */
    private void initView() {
        mSingleBtn = (Button) findViewById(R.id.ad_single_btn);
        mDoubleLeftBtn = (Button) findViewById(R.id.ad_double_btn_left);
        mDoubleRightBtn = (Button) findViewById(R.id.ad_double_btn_right);
        mDividerView = findViewById(R.id.ad_button_divider);
        mHorizonDivider = findViewById(R.id.horizon_divider);
        ImageView quitIv = (ImageView) findViewById(R.id.ad_dialog_quit_btn);
        quitIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushAdActivity.this.finish();
                // Called right after finish so the close uses a fade instead of the default
                // transition.
                PushAdActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }


    /**
     * Single-button mode: hides both double buttons and the divider between them.
     */
    private void setSingleButton(String text) {
        mDividerView.setVisibility(View.GONE);
        mDoubleLeftBtn.setVisibility(View.GONE);
        mDoubleRightBtn.setVisibility(View.GONE);
        mSingleBtn.setVisibility(View.VISIBLE);
        mSingleBtn.setText(text);
    }

    /**
     * Two-button mode: hides the single button and shows both double buttons with their divider,
     * but sets only the left label. Callers pair it with setRightButton.
     */
    private void setLeftButton(String text) {
        mSingleBtn.setVisibility(View.GONE);
        mDividerView.setVisibility(View.VISIBLE);
        mDoubleLeftBtn.setVisibility(View.VISIBLE);
        mDoubleRightBtn.setVisibility(View.VISIBLE);
        mDoubleLeftBtn.setText(text);
    }

    private void setRightButton(String text) {
        mDoubleRightBtn.setText(text);
    }

    /**
     * Looks the row container up on each call, since initView doesn't cache it, and also hides the
     * separate horizontal divider.
     */
    private void setNoButton() {
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
        buttonLayout.setVisibility(View.GONE);
        mHorizonDivider.setVisibility(View.GONE);
    }

    /**
     * Converts bytes to megabytes by dividing by 1024 * 1024 and keeps two decimals. Locale.US
     * keeps a dot as the decimal separator; for example, 524288 gives "0.50M".
     */
    private String getReadableSize(long size) {
        float readableSize = size / (1024f * 1024f);
        String sizeText = String.format(Locale.US, "%.2fM", readableSize);
        return sizeText;
    }
}
