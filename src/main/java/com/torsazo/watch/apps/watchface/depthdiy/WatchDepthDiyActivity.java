/*
 * Lets the user customise a watch face by previewing choices locally and then pushing them to a
 * connected watch. The style object comes from WatchfaceRegistry using the launch intent's package
 * name, and its enable flags decide which option sections are shown and which grid adapters exist.
 * On resume, applyFaceSettings copies the stored choices from WatchFacesDataSetting into the grids
 * and into WatchDepthDiyView. Grid taps, upload-slot taps and the pick-then-crop flow update the
 * shared index fields and the preview. The apply menu item sends two messages through
 * TransmitionClient; a local broadcast reports success, and a delayed UiHandler message reports
 * failure if no broadcast arrives first.
 */
package com.torsazo.watch.apps.watchface.depthdiy;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.companion.StatusActivity;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.bean.WatchFaceDepthDiyData;
import com.torsazo.companion.bean.WatchFaceMessage;
import com.torsazo.companion.view.CircularImage;
import com.torsazo.companion.view.ToggleButton;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import speech.sdk.BaseActivity;
import speech.sdk.InputValidator;
import speech.sdk.IoUtils;
import speech.sdk.JsonParser;
import speech.sdk.Logger;
import speech.sdk.WatchFaceStyle;
import speech.sdk.WatchfaceRegistry;

/**
 * One onClick serves the picker button and the three upload slots, and one onItemClick serves all
 * six grids. Each handler tells its source apart by comparing the view or parent reference with
 * the stored fields.
 */
public class WatchDepthDiyActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Guards the apply action against overlapping sends. It is set when a send starts and cleared
     * by the success broadcast or by any UiHandler message, including the timeout.
     */
    private boolean resourceSending;
    private UpdateReceiver updateReceiver;
    private String packageName;
    private String faceName;
    private WatchFaceStyle faceResources;

    private Button selectPicButton;
    private CircularImage userUpload1;
    private CircularImage userUpload2;
    private CircularImage userUpload3;

    private ToggleButton dayDateSwitch;

    /**
     * The stored picture file that is currently shown on the dial. A default-picture tap resets it
     * to null.
     */
    private File selectedPicFile;
    private String watchFacePicPath;
    /**
     * The bitmap that Apply encodes and sends as the custom dial. A value of null means no custom
     * picture is pending, so Apply falls back to defaultPicIndex.
     */
    private Bitmap customBitmap;
    private boolean showDayDate;

    private GridView secondColorGrid;
    private GridView defaultPicGrid;
    private GridView pointerColorGrid;
    private GridView pointerStyleGrid;
    private GridView graduationStyleGrid;
    private GridView graduationColorGrid;

    private ColorGridAdapter secondColorAdapter;
    private ColorGridAdapter defaultPicAdapter;
    private ColorGridAdapter pointerColorAdapter;
    private ColorGridAdapter pointerStyleAdapter;
    private ColorGridAdapter graduationStyleAdapter;
    private ColorGridAdapter graduationColorAdapter;

    /**
     * When true, the next onResume reloads stored settings. onActivityResult sets it to false so
     * that returning from the picker or cropper keeps the cropped preview instead of overwriting
     * it with stored values.
     */
    private boolean skipReload = true;

    private int secondColorIndex = 0;
    /**
     * A value of -1 means no built-in background is chosen. It is set to -1 whenever a custom or
     * uploaded picture takes the dial.
     */
    private int defaultPicIndex = -1;
    private int pointerColorIndex = 0;
    private int pointerStyleIndex = 0;
    private int keduStyleIndex = 0;
    private int kedu1ColorIndex = 0;

    private WatchDepthDiyView watchView;

    /**
     * These flags are fixed once in initViews from the face style. They decide section visibility
     * and also whether the matching adapter and views were created, so code that touches an
     * adapter checks its flag first.
     */
    private boolean hasSecondColor;
    private boolean hasGraduationColor;
    private boolean hasPointerColor;
    private boolean hasPointerStyle;
    private boolean hasGraduationStyle;
    private boolean hasDefaultPic;
    private boolean hasPicSelect;
    private boolean hasDayDate;

    /**
     * Holds three drawable resource ids for the day/date decorations, in the order
     * WatchDepthDiyView.setExtraDrawables expects them.
     */
    private int[] dialResIds;

    /**
     * Holds hand images as resource ids: hour, minute and fov at positions 0 to 2, and a second
     * hand at position 3 only when the array has exactly four entries.
     */
    private int[] handDrawableIds = null;

    /**
     * Created with the activity; it only holds it through a weak reference.
     */
    private UiHandler uiHandler = new UiHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_depthdiy);
        // The same extra serves as the package sent to the watch and as the key for both the
        // registry lookup and every stored setting.
        packageName = getIntent().getStringExtra("package_name");
        faceName = packageName;
        faceResources = WatchfaceRegistry.getWatchface(faceName);
        // This must run before onResume, because applyFaceSettings relies on the flags, adapters
        // and watchFacePicPath set up in initViews.
        initViews();
    }

    /**
     * Shown when Apply is pressed with no watch link. The positive button opens StatusActivity,
     * and the negative button only dismisses the dialog.
     */
    private void showDisconnectDialog() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle(getResources().getString(R.string.bluetooth_disconnection));
        localBuilder.setMessage(getResources().getString(R.string.bluetooth_disconnection_tip));
        localBuilder.setPositiveButton(getResources()
                .getString(R.string.bluetooth_disconnection_go),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface localDialogInterface, int localInt) {
                        Intent intent = new Intent(WatchDepthDiyActivity.this,
                                StatusActivity.class);
                        startActivity(intent);
                    }
                });
        localBuilder.setNegativeButton(
                getResources().getString(R.string.bluetooth_disconnection_ungo),
                null);
        localBuilder.show();
    }

    @Override
    public void onResume() {
        // A fresh receiver is registered on every resume and unregistered in onPause, so success
        // broadcasts are only handled while the activity is in the foreground.
        updateReceiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_depth_diy_update_ok");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                updateReceiver, intentFilter);
        // Restarts the preview's clock updates, which onPause stops.
        watchView.resumeTicking();

        super.onResume();
        // This skips the reload only on the resume that directly follows onActivityResult.
        if (skipReload) {
            applyFaceSettings();
        }
        // Restored here so that later resumes reload the stored settings again.
        skipReload = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Rebuilds the whole preview and every grid selection from the stored settings of faceName.
     * The order matters: the pointer style index is read before the lookups for pointer colour,
     * hands and labels, the graduation style and showDayDate are read before the label strings,
     * and the default-picture block runs after the upload block. Sections whose flag is off keep
     * their field defaults, which are 0 for most indices.
     */
    private void applyFaceSettings() {
        if (hasSecondColor) {
            // The stored value is a colour, not an index. It is mapped to a grid index and then
            // mapped back through getKeduLabelColor to the colour applied to the preview.
            int secondColor = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceSecondColor(faceName, 0);
            secondColorIndex = faceResources.getSecondsColorIndex(getResources(), secondColor);
            int realColor = faceResources.getKeduLabelColor(getResources(), 0, secondColorIndex);
            secondColorAdapter.setSelectedIndex(secondColorIndex);
            secondColorAdapter.notifyDataSetInvalidated();
            watchView.setSecondColor(realColor);
        }
        if (hasPicSelect) {
            // These are three stored upload slot names plus the name of the picture currently used
            // as the dial background. All of them are relative to watchFacePicPath.
            String bgPath1 = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceBg1(faceName);
            String bgPath2 = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceBg2(faceName);
            String bgPath3 = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceBg3(faceName);

            String bgPathDialBg = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyWatchFaceBg(faceName);
            // A slot becomes visible with a round thumbnail only if its stored name is non-empty
            // and the file still exists. It is marked selected when its name matches the dial
            // background name.
            if (!TextUtils.isEmpty(bgPath1)) {
                File file = new File(watchFacePicPath + bgPath1);
                if (file.exists()) {
                    Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                    userUpload1.setBackground(new BitmapDrawable(getResources(), ImageUtils
                            .toRoundBitmap(ImageUtils.drawableToBitmap(drawable))));
                    userUpload1.setSelected(bgPath1.equals(bgPathDialBg));
                    userUpload1.setVisibility(View.VISIBLE);
                }
            }
            if (!TextUtils.isEmpty(bgPath2)) {
                File file = new File(watchFacePicPath + bgPath2);
                if (file.exists()) {
                    Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                    userUpload2.setBackground(new BitmapDrawable(getResources(), ImageUtils
                            .toRoundBitmap(ImageUtils.drawableToBitmap(drawable))));
                    userUpload2.setSelected(bgPath2.equals(bgPathDialBg));
                    userUpload2.setVisibility(View.VISIBLE);
                }
            }
            if (!TextUtils.isEmpty(bgPath3)) {
                File file = new File(watchFacePicPath + bgPath3);
                if (file.exists()) {
                    Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                    userUpload3.setBackground(new BitmapDrawable(getResources(), ImageUtils
                            .toRoundBitmap(ImageUtils.drawableToBitmap(drawable))));
                    userUpload3.setSelected(bgPath3.equals(bgPathDialBg));
                    userUpload3.setVisibility(View.VISIBLE);
                }
            }
            // A stored custom dial takes priority, and the default grid is deselected with -1,
            // which matches no position. Without a custom dial, the stored default index is used
            // and it falls back to 0.
            if (!TextUtils.isEmpty(bgPathDialBg)) {
                File file = new File(watchFacePicPath + bgPathDialBg);
                if (file.exists()) {
                    Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                    watchView.setDialDrawable(drawable);
                    defaultPicAdapter.setSelectedIndex(-1);
                    defaultPicAdapter.notifyDataSetChanged();
                }

            } else {
                // This local value only chooses the preview image here; the defaultPicIndex field
                // is set later in the hasDefaultPic block.
                int defaultPicIndex = WatchFacesDataSetting.getInstance(getApplicationContext())
                        .getDepthDiyFaceDefaultPicIndex(faceName, 0);
                if (defaultPicIndex != -1 && faceResources.getMainBackgrounds().length > 0) {
                    Drawable drawable = new BitmapDrawable(getResources(),
                            ImageUtils
                                    .decodeSampledBitmapFromResource(getResources(),
                                            faceResources.getMainBackgrounds()[defaultPicIndex],
                                            240, 240));
                    watchView.setDialDrawable(drawable);
                    userUpload1.setSelected(false);
                    userUpload2.setSelected(false);
                    userUpload3.setSelected(false);
                }
            }
        }

        // The day/date toggle defaults to on when nothing is stored. showDayDate must be set
        // before getKeduStrings is called below, because the label strings depend on it.
        if (hasDayDate) {
            showDayDate = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceShowDayDate(faceName, true);
            if (showDayDate) {
                dayDateSwitch.toggleOn();
            } else {
                dayDateSwitch.toggleOff();
            }
            watchView.setDateBgHand(new BitmapDrawable(getResources(), ImageUtils
                    .decodeSampledBitmapFromResource(getResources(),
                            faceResources.getDateDrawable(), 240, 240)));
            watchView.setShowDayWeek(showDayDate);
        } else {
            watchView.setShowDayWeek(false);
        }

        // Read before every lookup that takes pointerStyleIndex. When the section is disabled the
        // index stays 0.
        if (hasPointerStyle) {
            pointerStyleIndex = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFacePointerStyle(faceName, 0);
            pointerStyleAdapter.setSelectedIndex(pointerStyleIndex);
            pointerStyleAdapter.notifyDataSetInvalidated();
        }

        // Each of these three lookups returns a string resource id for one hand label. A value of
        // 0 means the style has none, so the preview text is left unchanged.
        int kedu0StringId = faceResources.getKeduIndex(pointerStyleIndex);
        if (kedu0StringId != 0) {
            watchView.setSecondStrHand(getString(kedu0StringId));
        }
        int kedu1StringId = faceResources.getSecondsIndex(pointerStyleIndex);
        if (kedu1StringId != 0) {
            watchView.setHourStrHand(getString(kedu1StringId));
        }
        int kedu2StringId = faceResources.getWeekIndex(pointerStyleIndex);
        if (kedu2StringId != 0) {
            watchView.setMinuteStrHand(getString(kedu2StringId));
        }

        // The colour grid gets the swatch set for the current style, because different styles can
        // offer different numbers of colours.
        if (hasPointerColor) {
            pointerColorIndex = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFacePointerColorIndex(faceName, 0);
            int[] bgDrawables = faceResources.getBackgroundDrawables(pointerStyleIndex);
            pointerColorAdapter.setColors(bgDrawables);
            pointerColorAdapter.setSelectedIndex(pointerColorIndex);
            pointerColorAdapter.notifyDataSetInvalidated();
        }
        // A null result leaves the current hand images in place. Each image is decoded down to
        // about 240 by 240 before it is wrapped.
        handDrawableIds = faceResources.getHandDrawables(pointerStyleIndex, pointerColorIndex);
        if (handDrawableIds != null) {
            Drawable hourHandDrawable = new BitmapDrawable(getResources(),
                    ImageUtils.decodeSampledBitmapFromResource(getResources(), handDrawableIds[0],
                            240, 240));
            watchView.setHourDrawable(hourHandDrawable);

            Drawable minuteHandDrawable = new BitmapDrawable(getResources(),
                    ImageUtils.decodeSampledBitmapFromResource(getResources(), handDrawableIds[1],
                            240, 240));
            watchView.setMinuteDrawable(minuteHandDrawable);
            Drawable fovHandDrawable = new BitmapDrawable(getResources(),
                    ImageUtils.decodeSampledBitmapFromResource(getResources(), handDrawableIds[2],
                            240, 240));
            watchView.setFovDrawable(fovHandDrawable);

            // A second hand image is applied only when the array has exactly four entries;
            // three-entry arrays leave the current second hand in place.
            if (handDrawableIds.length == 4) {
                Drawable secondHandDrawable = new BitmapDrawable(getResources(),
                        ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                handDrawableIds[3], 240, 240));
                watchView.setSecondHand(secondHandDrawable);
            }
        }
        // The returned value is used as the hour and minute colour. A value of 0 skips the colour
        // and battery image updates.
        int handColor = faceResources.getKeduLabelSize(getResources(), pointerStyleIndex,
                pointerColorIndex);
        if (handColor != 0) {
            watchView.setHourColor(handColor);
            watchView.setMinuteColor(handColor);
            watchView.setBatteryImage(pointerColorIndex);
        }

        if (hasGraduationStyle) {
            keduStyleIndex = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceKeduStyle(faceName, 0);
            graduationStyleAdapter.setSelectedIndex(keduStyleIndex);
            graduationStyleAdapter.notifyDataSetInvalidated();
        }

        // Returns two string ids, for the top label and the bottom label, chosen by graduation
        // style and by whether day/date is shown.
        int[] kedu = faceResources.getKeduStrings(keduStyleIndex, showDayDate);
        // The stored value is a colour that is converted to an index. The colour is re-read even
        // when the graduation colour section is hidden, because the labels are still coloured from
        // it.
        int chooseColor = WatchFacesDataSetting.getInstance(getApplicationContext())
                .getDepthDiyFaceKedu1Color(faceName, 0);

        kedu1ColorIndex = faceResources.getKeduColorIndex(getResources(), chooseColor);
        if (hasGraduationColor) {
            int[] bgDrawables = faceResources.getKeduDrawables(keduStyleIndex);
            graduationColorAdapter.setColors(bgDrawables);
            graduationColorAdapter.setSelectedIndex(kedu1ColorIndex);
            graduationColorAdapter.notifyDataSetInvalidated();
        }
        int realColor = faceResources.getKedu1Color(getResources(), kedu1ColorIndex);
        int realColor2 = faceResources.getKedu2Color(getResources(), kedu1ColorIndex);
        // Graduation style 4 leaves the preview labels unchanged here. The grid handler shows
        // "none" for that style instead.
        if (keduStyleIndex != 4) {
            watchView.setTopText(getString(kedu[0]), realColor);
            watchView.setBottomText(getString(kedu[1]), realColor2);
        }
        // This runs after the picture block. When the stored default index is not -1, its image
        // replaces whatever dial preview was set above.
        if (hasDefaultPic) {
            defaultPicIndex = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceDefaultPicIndex(faceName, 0);

            if (defaultPicIndex != -1) {
                defaultPicAdapter.setSelectedIndex(defaultPicIndex);
                defaultPicAdapter.notifyDataSetInvalidated();
                Drawable drawable = new BitmapDrawable(getResources(),
                        ImageUtils
                                .decodeSampledBitmapFromResource(getResources(),
                                        faceResources.getMainBackgrounds()[defaultPicIndex], 240,
                                        240));
                watchView.setDialDrawable(drawable);
            }
        }
        // The default picture index takes part only when the face enables default pictures;
        // otherwise 0 is used. For example, with default pictures disabled, style 1 and colour 2,
        // the call is getWeekDrawables(0, 1, 2).
        if (hasDayDate) {
            int defaultPicIndexTemp = 0;
            if (faceResources.getDefaultPicEnabled()) {
                defaultPicIndexTemp = defaultPicIndex;
            }
            dialResIds = faceResources.getWeekDrawables(defaultPicIndexTemp, pointerStyleIndex,
                    pointerColorIndex);
            watchView.setExtraDrawables(dialResIds[0], dialResIds[1], dialResIds[2]);
            watchView.setDateStyle(faceResources.getDateColor(getResources()),
                    faceResources.getDateSize(getResources()), faceResources.getDateScales(),
                    faceResources.getDateFormat());
        }


    }

    /**
     * Stops broadcast handling and preview ticking together, mirroring onResume.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(updateReceiver);
        watchView.pauseTicking();
        super.onPause();
    }

    /**
     * Sets up each option section once. A section is hidden with GONE when the face style does not
     * enable it, and only visible sections get views looked up, adapters built and click listeners
     * attached.
     */
    private void initViews() {
        String title = getIntent().getStringExtra("title_name");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        watchView = (WatchDepthDiyView) findViewById(R.id.diy_watch_view);
        // The battery indicator is tied to the style's seconds flag.
        watchView.setShowBattery(faceResources.getSecondsEnabled());
        View secondColorLayoutRoot = findViewById(R.id.seconds_color_root);
        hasSecondColor = faceResources.getSecondColorEnabled();
        secondColorLayoutRoot.setVisibility(hasSecondColor ? View.VISIBLE : View.GONE);
        if (hasSecondColor) {
            // The second-colour swatches always come from style index 0.
            int[] colorDrawables = faceResources.getSecondsDrawables(0);
            secondColorGrid = (GridView) findViewById(R.id.seconds_color);
            secondColorAdapter = new ColorGridAdapter(colorDrawables,
                    R.layout.seconds_color_item_view);
            secondColorGrid.setAdapter(secondColorAdapter);
            secondColorGrid.setOnItemClickListener(this);
        }

        View defaultPicLayoutRoot = findViewById(R.id.select_pic_root);
        // The upload controls exist only when this flag is true, so every later access to the
        // upload slots checks hasPicSelect.
        hasPicSelect = faceResources.getDialBgEnabled();
        defaultPicLayoutRoot.setVisibility(hasPicSelect ? View.VISIBLE : View.GONE);
        if (hasPicSelect) {
            selectPicButton = (Button) findViewById(R.id.select_pic);
            selectPicButton.setOnClickListener(this);
            userUpload1 = (CircularImage) findViewById(R.id.user_upload1);
            userUpload2 = (CircularImage) findViewById(R.id.user_upload2);
            userUpload3 = (CircularImage) findViewById(R.id.user_upload3);

            userUpload1.setOnClickListener(this);
            userUpload2.setOnClickListener(this);
            userUpload3.setOnClickListener(this);

            userUpload1.setImageResource(R.drawable.color_graduation_white_selector);
            userUpload2.setImageResource(R.drawable.color_graduation_white_selector);
            userUpload3.setImageResource(R.drawable.color_graduation_white_selector);
        }

        View defaultPicRootView = findViewById(R.id.default_pic_root);
        hasDefaultPic = faceResources.getDefaultPicEnabled();
        defaultPicRootView.setVisibility(hasDefaultPic ? View.VISIBLE : View.GONE);

        // The grid view is looked up even when default pictures are off, so onItemClick can
        // compare against it safely; its adapter is only set when the flag is on.
        defaultPicGrid = (GridView) findViewById(R.id.default_pic);
        if (hasDefaultPic) {
            int[] picsDrawable = faceResources.getMainBackgrounds();
            defaultPicAdapter = new ColorGridAdapter(picsDrawable, R.layout.default_pic_item_view);
            defaultPicGrid.setAdapter(defaultPicAdapter);
            defaultPicGrid.setOnItemClickListener(this);
        }

        // These pointer style thumbnails feed the pointer style grid.
        int[] bgDrawables = faceResources.getPointerDrawables();

        View pointerColorRootView = findViewById(R.id.pointer_color_root);
        pointerColorGrid = (GridView) findViewById(R.id.pointer_color);
        hasPointerColor = faceResources.getPointerColorEnabled();

        pointerColorRootView.setVisibility(hasPointerColor ? View.VISIBLE : View.GONE);
        if (hasPointerColor) {
            // The grid starts with style 0's colours. applyFaceSettings and the style-grid handler
            // swap in the set for the selected style.
            int[] colorDrawables = faceResources.getBackgroundDrawables(0);
            pointerColorAdapter = new ColorGridAdapter(colorDrawables,
                    R.layout.seconds_color_item_view);
            pointerColorGrid.setAdapter(pointerColorAdapter);
            pointerColorGrid.setOnItemClickListener(this);
        }

        View pointerStyleRootView = findViewById(R.id.pointer_style_root);
        hasPointerStyle = faceResources.getPointerStyleEnabled();
        pointerStyleRootView.setVisibility(hasPointerStyle ? View.VISIBLE : View.GONE);
        if (hasPointerStyle) {
            pointerStyleGrid = (GridView) findViewById(R.id.pointer_style);
            pointerStyleAdapter = new ColorGridAdapter(bgDrawables,
                    R.layout.gridview_style_item_view);
            pointerStyleGrid.setAdapter(pointerStyleAdapter);
            pointerStyleGrid.setOnItemClickListener(this);
        }

        int[] graduationDrawables = faceResources.getGraduationDrawables();

        View graduationStyleRootView = findViewById(R.id.graduation_style_root);
        hasGraduationStyle = faceResources.getKeduStyleEnabled();
        graduationStyleRootView.setVisibility(hasGraduationStyle ? View.VISIBLE : View.GONE);
        if (hasGraduationStyle) {
            graduationStyleGrid = (GridView) findViewById(R.id.graduation_style);
            graduationStyleAdapter = new ColorGridAdapter(graduationDrawables,
                    R.layout.gridview_style_item_view);
            graduationStyleGrid.setAdapter(graduationStyleAdapter);
            graduationStyleGrid.setOnItemClickListener(this);
        }

        View graduationColorRootView = findViewById(R.id.graduation_color_root);
        hasGraduationColor = faceResources.getKeduVisible();
        graduationColorRootView.setVisibility(hasGraduationColor ? View.VISIBLE : View.GONE);
        if (hasGraduationColor) {
            int[] colorDrawables = faceResources.getKeduDrawables(0);
            graduationColorGrid = (GridView) findViewById(R.id.graduation_color);
            graduationColorAdapter = new ColorGridAdapter(colorDrawables,
                    R.layout.seconds_color_item_view);
            graduationColorGrid.setAdapter(graduationColorAdapter);
            graduationColorGrid.setOnItemClickListener(this);
        }
        // The day/date section is gated on the style's mirror flag.
        hasDayDate = faceResources.getMirrorEnabled();
        findViewById(R.id.day_date_root)
                .setVisibility(hasDayDate ? View.VISIBLE : View.GONE);
        if (hasDayDate) {
            dayDateSwitch = (ToggleButton) findViewById(R.id.switch_day_date);
            // Switching day/date also changes which label strings apply, so both labels are
            // fetched again and redrawn with the current graduation colours.
            dayDateSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
                @Override
                public void onToggle(boolean toggleState) {
                    showDayDate = toggleState;
                    watchView.setShowDayWeek(showDayDate);
                    int[] kedu = faceResources
                            .getKeduStrings(keduStyleIndex, showDayDate);
                    if (kedu != null) {
                        int realColor = faceResources.getKedu1Color(getResources(),
                                kedu1ColorIndex);
                        int realColor2 = faceResources.getKedu2Color(getResources(),
                                kedu1ColorIndex);
                        Log.i(WatchfaceRegistry.defaultKey,
                                "onCheckedChanged kedu0:" + getString(kedu[0]) + " kedu1:"
                                        + getString(kedu[1]));
                        watchView.setTopText(getString(kedu[0]), realColor);
                        watchView.setBottomText(getString(kedu[1]), realColor2);
                    }
                }
            });
        }

        // Stored picture names are appended to this folder inside the app's external downloads
        // directory.
        watchFacePicPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/watchface_pic/";
        Log.i("WatchDepthDiyActivity", "mWatchFacePicPath:" + watchFacePicPath);
    }

    /**
     * The picker button starts the pick flow. Each upload slot loads its stored file into the dial
     * preview, makes it the pending customBitmap, and clears both the other slots' selection and
     * the default grid's selection.
     */
    @Override
    public void onClick(View v) {
        if (v == selectPicButton) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
            // Request code 1 is handled in onActivityResult, which chains it into the cropper with
            // request code 2.
            startActivityForResult(intent, 1);
        } else if (v == userUpload1) {
            String bgPath = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceBg1(faceName);
            if (!TextUtils.isEmpty(bgPath)) {
                selectedPicFile = new File(watchFacePicPath + bgPath);
                if (selectedPicFile.exists()) {
                    Drawable drawable = Drawable.createFromPath(selectedPicFile.getAbsolutePath());
                    // The previous pending bitmap is released before it is replaced.
                    if (null != customBitmap && !customBitmap.isRecycled()) {
                        customBitmap.recycle();
                        customBitmap = null;
                    }
                    // Marks that no built-in picture is chosen, so Apply sends the custom bitmap.
                    defaultPicIndex = -1;
                    customBitmap = drawableToBitmap(drawable);
                    watchView.setDialDrawable(drawable);
                    userUpload1.setSelected(true);
                    userUpload2.setSelected(false);
                    userUpload3.setSelected(false);

                    defaultPicAdapter.setSelectedIndex(-1);
                    defaultPicAdapter.notifyDataSetChanged();
                }

            }
        } else if (v == userUpload2) {
            String bgPath = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceBg2(faceName);
            if (!TextUtils.isEmpty(bgPath)) {
                selectedPicFile = new File(watchFacePicPath + bgPath);
                if (selectedPicFile.exists()) {
                    Drawable drawable = Drawable.createFromPath(selectedPicFile.getAbsolutePath());

                    if (null != customBitmap && !customBitmap.isRecycled()) {
                        customBitmap.recycle();
                        customBitmap = null;
                    }
                    defaultPicIndex = -1;
                    customBitmap = drawableToBitmap(drawable);
                    watchView.setDialDrawable(drawable);
                    userUpload2.setSelected(true);
                    userUpload3.setSelected(false);
                    userUpload1.setSelected(false);

                    defaultPicAdapter.setSelectedIndex(-1);
                    defaultPicAdapter.notifyDataSetChanged();
                }

            }
        } else if (v == userUpload3) {
            String bgPath = WatchFacesDataSetting.getInstance(getApplicationContext())
                    .getDepthDiyFaceBg3(faceName);
            if (!TextUtils.isEmpty(bgPath)) {
                selectedPicFile = new File(watchFacePicPath + bgPath);
                if (selectedPicFile.exists()) {
                    Drawable drawable = Drawable.createFromPath(selectedPicFile.getAbsolutePath());

                    if (null != customBitmap && !customBitmap.isRecycled()) {
                        customBitmap.recycle();
                        customBitmap = null;
                    }
                    defaultPicIndex = -1;
                    customBitmap = drawableToBitmap(drawable);
                    watchView.setDialDrawable(drawable);
                    userUpload3.setSelected(true);
                    userUpload2.setSelected(false);
                    userUpload1.setSelected(false);

                    defaultPicAdapter.setSelectedIndex(-1);
                    defaultPicAdapter.notifyDataSetChanged();
                }

            }
        }

    }

    /**
     * This handles the two-step pick flow. Request 1, the picked image, starts a 400 by 400 crop.
     * Request 2, the crop result, decodes the crop file into customBitmap and shows it on the
     * dial.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is cleared for every result, including cancelled ones, so the following onResume
        // never reloads stored settings.
        skipReload = false;
        // The switch runs only for RESULT_OK, because the if statement has no braces and the
        // switch is its single body.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 1:
                    InputValidator.startCrop(this, 2, data, 400, 400);
                    break;
                case 2:
                    Bitmap bitmap = null;
                    InputStream in = null;
                    try {
                        in = getContentResolver().openInputStream(
                                Uri.fromFile(InputValidator.getCropFile(this)));
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        IoUtils.closeQuietly(in);
                    }

                    if (bitmap != null) {
                        defaultPicIndex = -1;
                        customBitmap = bitmap;
                        watchView.setDialDrawable(new BitmapDrawable(getResources(), bitmap));
                    }
                    break;
            }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == secondColorGrid) {
            secondColorIndex = position;
            secondColorAdapter.setSelectedIndex(position);
            secondColorAdapter.notifyDataSetInvalidated();
            // Converts the tapped swatch index into the actual colour for the preview.
            int secondColor = faceResources.getKeduLabelColor(getResources(), 0, secondColorIndex);
            watchView.setSecondColor(secondColor);
        } else if (parent == pointerColorGrid) {
            pointerColorIndex = position;
            pointerColorAdapter.setSelectedIndex(position);
            pointerColorAdapter.notifyDataSetInvalidated();
            // A new colour changes the hand images. It can also change the day/date decorations,
            // the label strings and the hand colour, so all of them are refreshed.
            handDrawableIds = faceResources.getHandDrawables(pointerStyleIndex, pointerColorIndex);
            if (handDrawableIds != null) {
                Drawable hourHandDrawable = new BitmapDrawable(getResources(),
                        ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                handDrawableIds[0], 240, 240));
                watchView.setHourDrawable(hourHandDrawable);

                Drawable minuteHandDrawable = new BitmapDrawable(getResources(),
                        ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                handDrawableIds[1], 240, 240));
                watchView.setMinuteDrawable(minuteHandDrawable);
                Drawable fovHandDrawable = new BitmapDrawable(getResources(),
                        ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                handDrawableIds[2], 240, 240));
                watchView.setFovDrawable(fovHandDrawable);

                if (handDrawableIds.length == 4) {
                    Drawable secondHandDrawable = new BitmapDrawable(getResources(),
                            ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                    handDrawableIds[3], 240, 240));
                    watchView.setSecondHand(secondHandDrawable);
                }
            }

            if (hasDayDate) {
                // Passes defaultPicIndex as it is, which is -1 after a custom or uploaded picture
                // has taken the dial.
                dialResIds = faceResources.getWeekDrawables(defaultPicIndex, pointerStyleIndex,
                        pointerColorIndex);
                watchView.setExtraDrawables(dialResIds[0], dialResIds[1], dialResIds[2]);
            }

            int kedu0StringId = faceResources.getKeduIndex(pointerStyleIndex);
            if (kedu0StringId != 0) {
                watchView.setSecondStrHand(getString(kedu0StringId));
            }
            int kedu1StringId = faceResources.getSecondsIndex(pointerStyleIndex);
            if (kedu1StringId != 0) {
                watchView.setHourStrHand(getString(kedu1StringId));
            }
            int kedu2StringId = faceResources.getWeekIndex(pointerStyleIndex);
            if (kedu2StringId != 0) {
                watchView.setMinuteStrHand(getString(kedu2StringId));
            }

            int handColor = faceResources.getKeduLabelSize(getResources(), pointerStyleIndex,
                    pointerColorIndex);
            if (handColor != 0) {
                watchView.setHourColor(handColor);
                watchView.setMinuteColor(handColor);
                watchView.setBatteryImage(pointerColorIndex);
            }
        } else if (parent == pointerStyleGrid) {
            // A new style can offer a different colour set, so the colour grid is refilled before
            // the hands are looked up.
            pointerStyleIndex = position;
            pointerStyleAdapter.setSelectedIndex(position);
            pointerStyleAdapter.notifyDataSetInvalidated();
            if (hasPointerColor) {
                int[] bgDrawables = faceResources.getBackgroundDrawables(position);
                pointerColorAdapter.setColors(bgDrawables);
                // The colour index is clamped to the new set. For example, index 3 with a style
                // that has 3 colours gives 3 >= 3, so the index resets to 0.
                if (pointerColorIndex >= bgDrawables.length) {
                    pointerColorIndex = 0;
                }
                pointerColorAdapter.setSelectedIndex(pointerColorIndex);
                pointerColorAdapter.notifyDataSetInvalidated();
            }

            handDrawableIds = faceResources.getHandDrawables(pointerStyleIndex, pointerColorIndex);
            if (handDrawableIds != null) {
                Drawable hourHandDrawable = new BitmapDrawable(getResources(),
                        ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                handDrawableIds[0], 240, 240));
                watchView.setHourDrawable(hourHandDrawable);

                Drawable minuteHandDrawable = new BitmapDrawable(getResources(),
                        ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                handDrawableIds[1], 240, 240));
                watchView.setMinuteDrawable(minuteHandDrawable);
                Drawable fovHandDrawable = new BitmapDrawable(getResources(),
                        ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                handDrawableIds[2], 240, 240));
                watchView.setFovDrawable(fovHandDrawable);

                if (handDrawableIds.length == 4) {
                    Drawable secondHandDrawable = new BitmapDrawable(getResources(),
                            ImageUtils.decodeSampledBitmapFromResource(getResources(),
                                    handDrawableIds[3], 240, 240));
                    watchView.setSecondHand(secondHandDrawable);
                }
            }

            if (hasDayDate) {
                dialResIds = faceResources.getWeekDrawables(defaultPicIndex, pointerStyleIndex,
                        pointerColorIndex);
                watchView.setExtraDrawables(dialResIds[0], dialResIds[1], dialResIds[2]);
            }

            int kedu0StringId = faceResources.getKeduIndex(pointerStyleIndex);
            if (kedu0StringId != 0) {
                watchView.setSecondStrHand(getString(kedu0StringId));
            }
            int kedu1StringId = faceResources.getSecondsIndex(pointerStyleIndex);
            if (kedu1StringId != 0) {
                watchView.setHourStrHand(getString(kedu1StringId));
            }
            int kedu2StringId = faceResources.getWeekIndex(pointerStyleIndex);
            if (kedu2StringId != 0) {
                watchView.setMinuteStrHand(getString(kedu2StringId));
            }

            int handColor = faceResources.getKeduLabelSize(getResources(), pointerStyleIndex,
                    pointerColorIndex);
            if (handColor != 0) {
                watchView.setHourColor(handColor);
                watchView.setMinuteColor(handColor);
                watchView.setBatteryImage(pointerColorIndex);
            }
        } else if (parent == graduationStyleGrid) {
            // The graduation colour set can change with the style, and the labels are redrawn with
            // colours from the possibly reset kedu1ColorIndex.
            keduStyleIndex = position;
            graduationStyleAdapter.setSelectedIndex(position);
            graduationStyleAdapter.notifyDataSetInvalidated();
            if (hasGraduationColor) {
                int[] bgDrawables = faceResources.getKeduDrawables(position);
                graduationColorAdapter.setColors(bgDrawables);
                // Clamped in the same way as the pointer colour index: an index past the end of
                // the new set falls back to 0.
                if (kedu1ColorIndex >= bgDrawables.length) {
                    kedu1ColorIndex = 0;
                }
                graduationColorAdapter.setSelectedIndex(kedu1ColorIndex);
                graduationColorAdapter.notifyDataSetInvalidated();
            }
            int realColor = faceResources.getKedu1Color(getResources(), kedu1ColorIndex);
            int realColor2 = faceResources.getKedu2Color(getResources(), kedu1ColorIndex);
            int[] kedu = faceResources.getKeduStrings(keduStyleIndex, showDayDate);
            if (kedu != null) {
                watchView.setTopText(getString(kedu[0]), realColor);
                watchView.setBottomText(getString(kedu[1]), realColor2);
            }
            // Style 4 overrides the labels just set above with the literal text "none".
            if (position == 4) {
                watchView.setTopText("none", realColor);
                watchView.setBottomText("none", realColor2);
            }
        } else if (parent == graduationColorGrid) {
            kedu1ColorIndex = position;
            graduationColorAdapter.setSelectedIndex(position);
            graduationColorAdapter.notifyDataSetInvalidated();
            int realColor = faceResources.getKedu1Color(getResources(), kedu1ColorIndex);
            int realColor2 = faceResources.getKedu2Color(getResources(), kedu1ColorIndex);
            int[] kedu = faceResources.getKeduStrings(keduStyleIndex, showDayDate);
            // Skipped for style 4 so that its "none" labels are not replaced.
            if (kedu != null && keduStyleIndex != 4) {
                watchView.setTopText(getString(kedu[0]), realColor);
                watchView.setBottomText(getString(kedu[1]), realColor2);
            }
        } else if (parent == defaultPicGrid) {
            // Choosing a built-in background replaces any custom dial.
            defaultPicIndex = position;
            defaultPicAdapter.setSelectedIndex(position);
            defaultPicAdapter.notifyDataSetInvalidated();
            // some faces tie the graduation color to the chosen default picture
            if (faceResources.getPicKeduColorEnabled()) {
                // The graduation colour index is derived from the tapped picture's position rather
                // than from the colour grid. The labels and day/date decorations are then
                // refreshed to match.
                kedu1ColorIndex = faceResources.getKeduColorIndexForPic(position);
                if (hasGraduationColor) {
                    graduationColorAdapter.setSelectedIndex(kedu1ColorIndex);
                    graduationColorAdapter.notifyDataSetInvalidated();
                }
                int realColor = faceResources.getKedu1Color(getResources(), kedu1ColorIndex);
                int realColor2 = faceResources.getKedu2Color(getResources(), kedu1ColorIndex);
                int[] kedu = faceResources.getKeduStrings(keduStyleIndex, showDayDate);
                if (kedu != null) {
                    watchView.setTopText(getString(kedu[0]), realColor);
                    watchView.setBottomText(getString(kedu[1]), realColor2);
                }
                if (hasDayDate) {
                    dialResIds = faceResources.getWeekDrawables(defaultPicIndex, pointerStyleIndex,
                            pointerColorIndex);
                    watchView.setExtraDrawables(dialResIds[0], dialResIds[1], dialResIds[2]);
                }
            }
            // Clears the custom-picture state so that Apply sends the index instead of bitmap
            // bytes.
            selectedPicFile = null;
            Drawable drawable = new BitmapDrawable(getResources(),
                    ImageUtils
                            .decodeSampledBitmapFromResource(getResources(),
                                    faceResources.getMainBackgrounds()[position],
                                    240, 240));

            watchView.setDialDrawable(drawable);
            // The upload slots exist only when hasPicSelect is true.
            if (hasPicSelect) {
                userUpload1.setSelected(false);
                userUpload2.setSelected(false);
                userUpload3.setSelected(false);
                customBitmap = null;
            }
        }
    }

    /**
     * All outgoing watch messages go through the TransmitionClient singleton, addressed by path.
     */
    private void sendWatchMessage(String path, String info) {
        TransmitionClient.getInstance().sendMessage(path, info);
    }

    /**
     * Binds an array of drawable resource ids to a grid of swatch or thumbnail cells and
     * highlights one position. A selected index of -1 highlights nothing, because positions start
     * at 0. Callers change the selection and then call notifyDataSetInvalidated or
     * notifyDataSetChanged themselves.
     */
    class ColorGridAdapter extends BaseAdapter {
        private int[] colors;
        private int selectedIndex;
        /**
         * The default cell layout, used when the constructor receives 0.
         */
        private int itemLayout = R.layout.seconds_color_item_view;

        public ColorGridAdapter(int[] colors, int itemLayout) {
            this.colors = colors;
            if (itemLayout != 0) {
                this.itemLayout = itemLayout;
            }
        }

        /**
         * Replacing the array also notifies the grid, so the cell count follows the new set right
         * away.
         */
        public void setColors(int[] colors) {
            this.colors = colors;
            this.notifyDataSetChanged();
        }

        /**
         * This only stores the index; it does not redraw the grid.
         */
        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            // The cell count comes straight from the array, so an empty array produces an empty
            // grid.
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so every branch below resets both the selection state and
            // the background.
            if (convertView == null) {
                convertView =
                        getLayoutInflater().inflate(itemLayout,
                                null, false);
            }
            ImageView colorItem = (ImageView) convertView.findViewById(R.id.color_item);
            // Both outcomes are set explicitly, because a recycled cell may still carry another
            // position's selection.
            if (position == selectedIndex) {
                colorItem.setSelected(true);
            } else {
                colorItem.setSelected(false);
            }
            // The array values are used as background resources, which is why callers pass
            // drawable ids here.
            colorItem.setBackgroundResource(colors[position]);
            // A white selector overlay is applied only to cells whose layout already defines a
            // foreground image.
            if (colorItem.getDrawable() != null) {
                colorItem.setImageResource(R.drawable.color_graduation_white_selector);
            }
            return convertView;
        }

    }

    /**
     * Handles the local "action_depth_diy_update_ok" broadcast registered in onResume, which marks
     * a successful apply.
     */
    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Cancels the pending timeout so that the failure toast does not follow the success
            // toast.
            uiHandler.removeMessages(0);
            resourceSending = false;
            // Message 1 makes UiHandler refresh the upload thumbnails from the newly stored paths.
            if (hasPicSelect) {
                uiHandler.sendEmptyMessage(1);
            }

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.update_success),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap without copying it. A nine-patch is drawn into a new
     * bitmap at its intrinsic size, and any other drawable type gives null.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable instanceof NinePatchDrawable) {
            // Uses ARGB_8888 when the drawable is not opaque, so transparency is kept, and the
            // smaller RGB_565 when it is opaque.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * Produces the bytes sent as the custom dial image. PNG is lossless, so the quality value 100
     * has no effect on the output.
     */
    private byte[] bitmapToPngBytes(Bitmap bm) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte result[] = os.toByteArray();
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_watchface_diy, menu);
        return true;
    }

    /**
     * Apply flow. With no watch link, the disconnect dialog is shown. While a send is already in
     * progress, the press is only logged. Otherwise the face is switched on the watch, the full
     * settings payload is sent, and a timeout is armed that the success broadcast cancels.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.apply) {
            if (!TransmitionClient.getInstance().isConnected()) {
                showDisconnectDialog();
            } else if (!resourceSending) {
                uiHandler.removeMessages(0);
                resourceSending = true;
                String fontPkg = packageName;
                WatchFaceMessage watchFaceMessage = new WatchFaceMessage();
                watchFaceMessage.setMessage(fontPkg);
                String msg = JsonParser.toJson(watchFaceMessage);
                // The first message tells the watch which face to make current. The settings
                // payload follows.
                sendWatchMessage("/watchface/change_current_watch", msg);

                WatchFaceDepthDiyData depthDiyData = new WatchFaceDepthDiyData();
                depthDiyData.faceName = faceName;

                // The failure timeout in milliseconds. It rises from 5000 to 20000 when image
                // bytes are included.
                int defaultTime = 5000;

                if (hasSecondColor) {
                    int secondColor = faceResources
                            .getKeduLabelColor(getResources(), 0, secondColorIndex);
                    depthDiyData.secondColor = secondColor;
                }
                if (hasDefaultPic) {
                    depthDiyData.defaultPicIndex = defaultPicIndex;
                }
                // When upload is enabled, the default index is first forced to -1. It is restored
                // only when no custom bitmap is pending and a built-in picture is chosen.
                if (hasPicSelect) {
                    depthDiyData.defaultPicIndex = -1;
                    if (customBitmap != null) {
                        byte picArray[] = bitmapToPngBytes(customBitmap);
                        // The file name comes from the current time in milliseconds. For example,
                        // 123456789 gives watchFacePicPath + "123456789.jpg".
                        long now = Calendar.getInstance().getTimeInMillis();
                        String bgFilePath = watchFacePicPath + now + ".jpg";
                        // 超时时间
                        defaultTime = 20000;
                        depthDiyData.dialName = bgFilePath;
                        depthDiyData.dialDrawable = picArray;
                    } else if (defaultPicIndex != -1) {
                        depthDiyData.defaultPicIndex = defaultPicIndex;
                    }

                }

                if (hasPointerColor) {
                    depthDiyData.pointerColorIndex = pointerColorIndex;
                }

                if (hasPointerStyle) {
                    depthDiyData.pointerStyleIndex = pointerStyleIndex;
                }
                if (hasGraduationStyle) {
                    depthDiyData.keduStyle = keduStyleIndex;
                }
                // Both graduation colours are always sent, even when the graduation colour section
                // is hidden.
                int realColor = faceResources.getKedu1Color(getResources(), kedu1ColorIndex);
                int realColor2 = faceResources.getKedu2Color(getResources(), kedu1ColorIndex);
                depthDiyData.kedu1Color = realColor;
                depthDiyData.kedu2Color = realColor2;
                if (hasDayDate) {
                    depthDiyData.showDayDate = showDayDate;
                }
                sendWatchMessage("/watchface/depth_diy_data_for_companion",
                        JSON.toJSONString(depthDiyData));

                // If no success broadcast removes message 0 within defaultTime, UiHandler shows
                // the failure toast and clears resourceSending.
                uiHandler.sendEmptyMessageDelayed(0, defaultTime);
            } else {
                Logger.w("WatchDepthDiyActivity", "resource is sending");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A static class holding only a weak reference, so a pending delayed message does not keep a
     * finished activity alive. Messages that arrive after the activity is collected are ignored.
     */
    static class UiHandler extends Handler {
        WeakReference<WatchDepthDiyActivity> activityRef;

        UiHandler(WatchDepthDiyActivity activity) {
            activityRef = new WeakReference<WatchDepthDiyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchDepthDiyActivity activity = activityRef.get();
            if (activity != null) {
                // Any handled message ends the send state, whether it is the timeout or the
                // post-success refresh.
                activity.resourceSending = false;
                switch (msg.what) {
                    case 0:
                        Toast.makeText(activity.getApplicationContext(),
                                activity.getResources().getString(R.string.update_failed),
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Re-reads the stored slot names and the current dial background name,
                    // refreshes the visible thumbnails, and marks the slot that matches the dial.
                    case 1:
                        if (activity.hasPicSelect) {
                            String bgPath1 = WatchFacesDataSetting.getInstance(activity)
                                    .getDepthDiyFaceBg1(activity.faceName);
                            String bgPath2 = WatchFacesDataSetting.getInstance(activity)
                                    .getDepthDiyFaceBg2(activity.faceName);
                            String bgPath3 = WatchFacesDataSetting.getInstance(activity)
                                    .getDepthDiyFaceBg3(activity.faceName);

                            String bgPathDialBg = WatchFacesDataSetting.getInstance(activity)
                                    .getDepthDiyWatchFaceBg(activity.faceName);
                            if (!TextUtils.isEmpty(bgPath1)) {
                                activity.selectedPicFile = new File(activity.watchFacePicPath
                                        + bgPath1);
                                if (activity.selectedPicFile.exists()) {
                                    Drawable drawable = Drawable
                                            .createFromPath(activity.selectedPicFile
                                                    .getAbsolutePath());
                                    activity.userUpload1.setBackground(new BitmapDrawable(activity
                                            .getResources(), ImageUtils.toRoundBitmap(
                                            ImageUtils.drawableToBitmap(drawable))));
                                    activity.userUpload1.setVisibility(View.VISIBLE);
                                    activity.userUpload1.setSelected(bgPath1.equals(bgPathDialBg));
                                }
                            }
                            if (!TextUtils.isEmpty(bgPath2)) {
                                File file = new File(activity.watchFacePicPath + bgPath2);
                                if (file.exists()) {
                                    Drawable drawable = Drawable.createFromPath(file
                                            .getAbsolutePath());
                                    activity.userUpload2.setBackground(new BitmapDrawable(activity
                                            .getResources(), ImageUtils.toRoundBitmap(
                                            ImageUtils.drawableToBitmap(drawable))));
                                    activity.userUpload2.setVisibility(View.VISIBLE);
                                    activity.userUpload2.setSelected(bgPath2.equals(bgPathDialBg));
                                }
                            }
                            if (!TextUtils.isEmpty(bgPath3)) {
                                File file = new File(activity.watchFacePicPath + bgPath3);
                                if (file.exists()) {
                                    Drawable drawable = Drawable.createFromPath(file
                                            .getAbsolutePath());
                                    activity.userUpload3.setBackground(new BitmapDrawable(activity
                                            .getResources(), ImageUtils.toRoundBitmap(
                                            ImageUtils.drawableToBitmap(drawable))));
                                    activity.userUpload3.setVisibility(View.VISIBLE);
                                    activity.userUpload3.setSelected(bgPath3.equals(bgPathDialBg));
                                }
                            }
                            // A stored custom dial deselects the default grid. Without one, a
                            // stored default index other than -1 clears all three slot selections.
                            if (!TextUtils.isEmpty(bgPathDialBg)) {
                                File file = new File(activity.watchFacePicPath + bgPathDialBg);
                                if (file.exists()) {
                                    activity.defaultPicAdapter.setSelectedIndex(-1);
                                    activity.defaultPicAdapter.notifyDataSetChanged();
                                }
                            } else {
                                int defaultPicIndex = WatchFacesDataSetting
                                        .getInstance(activity).getDepthDiyFaceDefaultPicIndex(
                                                activity.faceName, 0);
                                if (defaultPicIndex != -1
                                        && activity.faceResources.getMainBackgrounds().length > 0) {
                                    activity.userUpload3.setSelected(false);
                                    activity.userUpload1.setSelected(false);
                                    activity.userUpload2.setSelected(false);
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
            // The base Handler.handleMessage call runs for every message after the cases above.
            super.handleMessage(msg);
        }
    }


}
