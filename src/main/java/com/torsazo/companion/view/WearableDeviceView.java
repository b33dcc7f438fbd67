/*
 * Shows a pager of device cards and a status bar whose visibility, text and tap action follow the
 * card at the pager's current position. Inflating from XML runs onFinishInflate, which builds the
 * pager and its adapter. setDeviceNodes and updateNode2 load cards, notify the adapter, then call
 * refreshView to restyle the bar for the current card. The page-change listener a caller registers
 * is kept in a field so it can be removed later.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import com.torsazo.companion.R;
import speech.sdk.CardItem;
import speech.sdk.CardPagerAdapter;
import speech.sdk.Logger;

public class WearableDeviceView extends FrameLayout {

    private ViewPager devicePager;
    private View disconnectLayout;
    private TextView disconnectText;
    private CardPagerAdapter adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public WearableDeviceView(@NonNull Context context) {
        super(context);
    }

    public WearableDeviceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WearableDeviceView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Passing true attaches the layout to this view. All view fields are set only from here,
        // so the methods that use the pager need the view to have been inflated from XML first.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wear_device_pager_layout, this, true);
        initView(view);
    }

    private void initView(View root) {
        Logger.debug("WearableDeviceView", "initView");
        devicePager = (ViewPager) root.findViewById(R.id.device_pager);
        disconnectLayout = root.findViewById(R.id.layout_disconnect_layout);
        disconnectText = (TextView) disconnectLayout.findViewById(R.id.wear_ble_disconnect_tv);

        adapter = new CardPagerAdapter();
        devicePager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive instead of rebuilding them
        // when swiped.
        devicePager.setOffscreenPageLimit(3);
    }

    public void setDeviceNodes(List<CardItem> deviceNodes2) {
        // A null or empty list is ignored, so the pager keeps its previous cards rather than being
        // cleared.
        if (deviceNodes2 != null && !deviceNodes2.isEmpty()) {
            adapter.setItems(deviceNodes2);
            adapter.notifyDataSetChanged();

            Logger.debug("WearableDeviceView", "update device data: setDeviceNodes()");
            refreshView();
        }
    }

    public List<CardItem> getDeviceNodes() {
        // The adapter is null only before inflation finishes, and callers then get null.
        if (adapter != null) {
            return adapter.getItems();
        }

        return null;
    }

    public void updateNode2(CardItem node2){
        if (node2 == null) {
            return;
        }

        List<CardItem> deviceNodes2 = getDeviceNodes();
        // Returns early unless cards are already loaded, so this can only change an existing set,
        // never supply the first one.
        if (deviceNodes2 == null || deviceNodes2.isEmpty()) {
            return;
        }

        // Clears the list from getDeviceNodes and leaves it holding just node2. The adapter is
        // then notified, so the pager can show a single card.
        deviceNodes2.clear();
        deviceNodes2.add(node2);

        adapter.notifyDataSetChanged();

        Logger.debug("WearableDeviceView", "update device data: updateNode()");
        refreshView();
    }

    public void refreshView() {
        if (adapter != null) {
            Logger.debug("WearableDeviceView", "index is: " + devicePager.getCurrentItem());
            // Reads the card under the pager's current index, so after a page change the bar shows
            // that card's state only once this method runs again.
            final CardItem deviceData = adapter.getItem(devicePager.getCurrentItem());
            if (deviceData != null) {
                Logger.debug("WearableDeviceView", "deviceData " + "connetion status is: " + deviceData.getType());
                String contentText = deviceData.getSubtitle();

                // Status 3: the disconnect bar is shown and a tap triggers the item's action
                if (deviceData.getType() == 3) {
                    disconnectLayout.setVisibility(VISIBLE);

                    disconnectLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deviceData.performAction();
                        }
                    });
                } else if (!TextUtils.isEmpty(contentText) && 1 != deviceData.getType()) {
                    disconnectLayout.setVisibility(VISIBLE);
                    disconnectLayout.setOnClickListener(null);
                    // setOnClickListener leaves the bar clickable; without an action it passes
                    // touches on to the pager below.
                    disconnectLayout.setClickable(false);
                } else {
                    disconnectLayout.setVisibility(GONE);
                }

                // The text is updated even when the bar is hidden, and an empty subtitle keeps the
                // last text set.
                if (!TextUtils.isEmpty(contentText)) {
                    disconnectText.setText(contentText);
                }
            }
        }
    }

    public void setOnDeviceCardChangeListener(@NonNull ViewPager.OnPageChangeListener listener) {
        // Only the latest listener is remembered; the removal method can detach only that one.
        pageChangeListener = listener;
        devicePager.addOnPageChangeListener(pageChangeListener);
    }

    public void removeOnDeviceCardChangeListener() {
        // Does nothing if inflation has not run or no listener was ever set.
        if (devicePager != null && pageChangeListener != null) {
            devicePager.removeOnPageChangeListener(pageChangeListener);
        }
    }
}
