/*
 * Presents a centered, dimmed dialog whose content depends on the integer "type" argument: 3 shows
 * a parsed ad with up to two buttons, 2 shows an app-update notice, and 1 shows a preset image
 * whose button opens BrowserActivity with a URL. getLayoutView inflates the layout and caches the
 * button views through initView. handleArguments then reads the arguments on every resume, reveals
 * the matching views and binds click listeners. The button helpers share the cached views and
 * switch the bottom row between single, double and hidden states. Handlers close through
 * dismissAllowingStateLoss, so dismissing after the host's state is saved does not throw.
 */
package com.torsazo.companion;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import speech.sdk.AccountPrefsStore;
import speech.sdk.CompanionTracker;
import speech.sdk.OldTracker;
import speech.sdk.AdButton;
import speech.sdk.AdImageLoader;
import speech.sdk.AdActionRouter;
import speech.sdk.AdResponse;
import speech.sdk.BaseDialogFragment;
import speech.sdk.JsonParser;
import speech.sdk.UpdateChecker;

/**
 * getDialogSize and getLayoutView override hooks declared by BaseDialogFragment. The cached view
 * fields stay null until getLayoutView has run.
 */
public class PushAdDialogFragment extends BaseDialogFragment {
    private static final String TAG = "PushAdDialogFragment";

    private Button mSingleBtn;
    private Button mDoubleLeftBtn;
    private Button mDoubleRightBtn;
    private View mDividerView;
    private View mHorizonDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog don't close it, while setCancelable(true) below still lets
        // the back key cancel it.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // FLAG_DIM_BEHIND darkens whatever is behind the dialog window, and the gravity call
        // centers the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        setCancelable(true);
        return dialog;
    }

    @Override
    public int[] getDialogSize() {
        // The two values equal the platform's MATCH_PARENT (-1) and WRAP_CONTENT (-2) layout
        // constants.
        return new int[]{-1, -2};
    }

    @Override
    public View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true and a non-null container, inflate returns the container instead
        // of the layout root, so initView searches for the views inside that container. With a
        // null container it returns the layout root.
        View v = inflater.inflate(R.layout.activity_push_ad, container, true);
        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so content and listeners are rebuilt from the arguments each time.
        // It relies on getView(), which exists by then because the view is created before the
        // fragment resumes.
        handleArguments();
    }

    /**
     * Caches the row views used by the helpers. The quit icon dismisses without running any action
     * or tracking.
     */
    private void initView(View view) {
        mSingleBtn = (Button) view.findViewById(R.id.ad_single_btn);
        mDoubleLeftBtn = (Button) view.findViewById(R.id.ad_double_btn_left);
        mDoubleRightBtn = (Button) view.findViewById(R.id.ad_double_btn_right);
        mDividerView = view.findViewById(R.id.ad_button_divider);
        mHorizonDivider = view.findViewById(R.id.horizon_divider);
        ImageView quitIv = (ImageView) view.findViewById(R.id.ad_dialog_quit_btn);
        quitIv.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });
    }


    /**
     * Single-button mode: hides the two double buttons and the divider between them, then shows
     * and labels the single button.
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
     * but labels only the left one. Callers follow it with setRightButton.
     */
    private void setLeftButton(String text) {
        mSingleBtn.setVisibility(View.GONE);
        mDividerView.setVisibility(View.VISIBLE);
        mDoubleLeftBtn.setVisibility(View.VISIBLE);
        mDoubleRightBtn.setVisibility(View.VISIBLE);
        mDoubleLeftBtn.setText(text);
    }

    /**
     * Only changes the text; visibility depends on an earlier setLeftButton call.
     */
    private void setRightButton(String text) {
        mDoubleRightBtn.setText(text);
    }

    /**
     * The row container is looked up through getView() on each call because initView doesn't cache
     * it. The separate horizontal divider is hidden as well.
     */
    private void setNoButton() {
        LinearLayout buttonLayout = (LinearLayout) getView().findViewById(R.id.button_layout);
        buttonLayout.setVisibility(View.GONE);
        mHorizonDivider.setVisibility(View.GONE);
    }

    /**
     * Bytes divided by 1024 * 1024 with two decimals; Locale.US keeps a dot separator. For
     * example, 2097152 gives "2.00M".
     */
    private String getReadableSize(long size) {
        float readableSize = size / (1024f * 1024f);
        String sizeText = String.format(Locale.US, "%.2fM", readableSize);
        return sizeText;
    }

    /**
     * Missing arguments dismiss the dialog at once, and an unknown type binds nothing, leaving the
     * layout as inflated.
     */
    private void handleArguments() {
        if (getArguments() != null) {
            switch (getArguments().getInt("type")) {
                case 3:
                    // The "response" argument holds the ad as JSON. The parsed object supplies the
                    // image path, the buttons, and the action, title and ids for the image click.
                    final AdResponse adResponse = JsonParser.fromJson(getArguments().getString("response"), AdResponse.class);
                    List<AdButton> adButtons = adResponse.adButtons;
                    RatioImageView adCon = (RatioImageView) getView().findViewById(R.id.ad_dialog_ad_iv);
                    adCon.setVisibility(View.VISIBLE);
                    // decodeFile returns null for a missing or undecodable cached file, which just
                    // leaves the image view empty.
                    adCon.setImageBitmap(BitmapFactory.decodeFile(AdImageLoader.getCachePath(adResponse)));
                    if (adButtons != null) {
                        if (!adButtons.isEmpty()) {
                            // After sorting by AdButton's own ordering, element 0 is placed left
                            // and element 1 right. Three or more buttons match neither branch and
                            // leave the row as inflated, while a null list skips button setup
                            // entirely.
                            Collections.sort(adButtons);
                            if (adButtons.size() == 2) {
                                final AdButton left = adButtons.get(0);
                                final AdButton right = adButtons.get(1);
                                // setLeftButton has to run first, because it is the call that
                                // switches the row into two-button mode.
                                setLeftButton(left.name);
                                mDoubleLeftBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // getActivity() supplies the context for routing. Ad
                                        // buttons pass a null title, whereas the image click
                                        // passes the ad's title.
                                        AdActionRouter.handleAction(getActivity(), null, left.action);
                                        OldTracker.getInstance().trackClick("pop_ad_left");
                                        dismissAllowingStateLoss();
                                    }
                                });
                                setRightButton(right.name);
                                mDoubleRightBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AdActionRouter.handleAction(getActivity(), null, right.action);
                                        OldTracker.getInstance().trackClick("pop_ad_right");
                                        dismissAllowingStateLoss();
                                    }
                                });
                            } else if (adButtons.size() == 1) {
                                final AdButton single = adButtons.get(0);
                                setSingleButton(single.name);
                                mSingleBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AdActionRouter.handleAction(getActivity(), null, single.action);
                                        OldTracker.getInstance().trackClick("pop_ad_single");
                                        dismissAllowingStateLoss();
                                    }
                                });
                            }
                        } else {
                            // An empty list hides the button row and its divider, so only the
                            // image reacts to taps.
                            setNoButton();
                        }
                    }
                    // The image tap runs the ad's main action, logs a "banner_pop_event" with the
                    // ad id and image source id as extras, and then dismisses.
                    adCon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdActionRouter.handleAction(getActivity(), adResponse.title, adResponse.action);
                            Properties props = new Properties();
                            props.put("pop_click_event", adResponse.id);
                            props.put("image_source_id", adResponse.imageSourceId);
                            CompanionTracker.getInstance().getBuilderFactory("companion")
                                    .simple()
                                    .key("banner_pop_event")
                                    .extras(props)
                                    .track();
                            dismissAllowingStateLoss();
                        }
                    });
                    break;
                case 2:
                    // status falls back to 0 when absent, which leads to the size line and the
                    // download path below.
                    final int status = getArguments().getInt("status", 0);
                    // The update details come as a Parcelable argument, and their version, size,
                    // change log and number are all read below.
                    final UpdateResponse response = (UpdateResponse) getArguments().getParcelable("update_info");
                    ((RatioImageView) getView().findViewById(R.id.ad_dialog_update_iv)).setVisibility(View.VISIBLE);
                    ((LinearLayout) getView().findViewById(R.id.update_text_layout)).setVisibility(View.VISIBLE);
                    TextView updateContent = (TextView) getView().findViewById(R.id.update_content);
                    String updateSizeContent;
                    // status 6: the update package is already downloaded
                    if (status == 6) {
                        updateSizeContent = getResources().getString(R.string.update_already_download);
                    } else {
                        // Any status other than 6 shows the size in megabytes; for example,
                        // 1572864 bytes becomes "1.50M".
                        updateSizeContent = getResources().getString(R.string.update_size, getReadableSize(response.size));
                    }
                    // Two leading newlines push the text down in the view. The format resource
                    // takes the version, the size line and the change log in that order.
                    updateContent.setText(
                            "\n\n" +
                                    getResources().getString(R.string.update_content,
                                            response.version,
                                            updateSizeContent,
                                            response.changeLog));
                    // Lets a long change log scroll within the TextView.
                    updateContent.setMovementMethod(new ScrollingMovementMethod());
                    setLeftButton(getResources().getString(R.string.update_now));
                    setRightButton(getResources().getString(R.string.update_later));
                    mDoubleLeftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The captured status picks the action: 6 calls installApk, and
                            // anything else starts downloading this response and shows a toast.
                            if (status == 6) {
                                UpdateChecker.getInstance(getActivity()).installApk();
                            } else {
                                UpdateChecker.getInstance(getActivity()).startDownload(response);
                                Toast.makeText(getActivity(), R.string.update_downloading, Toast.LENGTH_SHORT).show();
                            }
                            OldTracker.getInstance().trackClick("update_right_now");
                            dismissAllowingStateLoss();
                        }
                    });
                    mDoubleRightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes this update's number with false to setNoticeEnabled,
                            // switching its notice off.
                            UpdateChecker.getInstance(getActivity()).setNoticeEnabled(response.number, false);
                            OldTracker.getInstance().trackClick("update_ignore_version");
                            dismissAllowingStateLoss();
                        }
                    });
                    // The accept button is tinted blue and the ignore button gray. The ad branch
                    // keeps the inflated colors.
                    mDoubleLeftBtn.setTextColor(getResources().getColor(R.color.blue_text_color));
                    mDoubleRightBtn.setTextColor(getResources().getColor(R.color.gray_text_color));
                    break;
                case 1:
                    // Reuses the ad image view with a preset drawable instead of a cached file.
                    RatioImageView open3gIv = (RatioImageView) getView().findViewById(R.id.ad_dialog_ad_iv);
                    open3gIv.setVisibility(View.VISIBLE);
                    open3gIv.setImageDrawable(getResources().getDrawable(R.drawable.alert_open_sim));

                    setSingleButton(getResources().getString(R.string.open_3g_btn_text));
                    mSingleBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), BrowserActivity.class);
                            // The default URL takes its token query parameter from
                            // AccountPrefsStore.getToken().
                            String url = "https://watch-service.example/home?token=" + AccountPrefsStore.getToken();
                            // One channel value swaps in a preset partner page that carries no
                            // token.
                            if ("yuanchuan".equals(CompanionSetting.getTicwatchChannel())) {
                                url = "http://activities.example/partner/page/my-3g.html";
                            }
                            intent.putExtra("url", url);
                            startActivity(intent);
                            dismissAllowingStateLoss();
                        }
                    });
                    break;
                // Unknown types leave the dialog showing only the default-visible views and the
                // quit icon.
                default:
                    break;
            }
        } else {
            dismissAllowingStateLoss();
        }
    }
}
