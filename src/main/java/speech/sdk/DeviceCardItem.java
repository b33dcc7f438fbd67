/*
 * A pager card for one watch node. It builds a card view from the node's name and status, and
 * tapping the view opens the watch main screen with a connection code. performAction sends the
 * user to the QR scan screen when no device address is stored, or to setup with the stored
 * address. The connection code is 1 for nearby, 2 for cloud and 3 for anything else, the same
 * codes that BaseWatchCardFragment reads.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.companion.TicwearWatchMainActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.DeviceWatchCardView;
import com.torsazo.companion.wear.WearPairingPool;
import com.torsazo.wear.companion.setup.SetupActivity;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

public class DeviceCardItem implements CardItem {
    public WatchNode device;
    public Context context;

    public DeviceCardItem(@NonNull Context context, @NonNull WatchNode device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public View getView() {
        // A new view is inflated with no parent on every call, so each pager instantiation gets a
        // fresh card.
        DeviceWatchCardView watchCard = (DeviceWatchCardView) LayoutInflater.from(context)
                .inflate(R.layout.wear_device_item_layout, null, false);
        watchCard.setDeviceName(device.nodeName);
        watchCard.updateWithStatus(device);
        watchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMenu();
            }
        });
        return watchCard;
    }

    @Override
    public int getType() {
        // The pager type is the same connection code that openMenu passes on.
        return toStateCode(device.connectionState);
    }

    @Override
    public void performAction() {
        // An empty or null stored address means no watch has been set up, which leads to the QR
        // scan screen instead of setup.
        String deviceAddress = CompanionSetting.getDeviceAddress(context);
        if (TextUtils.isEmpty(deviceAddress)) {
            Intent intent = new Intent(context, ScanQrActivity.class);
            intent.putExtra("logout", false);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, SetupActivity.class);
            intent.putExtra("pair_new_device", false);
            intent.putExtra("pair_device_address", deviceAddress);
            context.startActivity(intent);
        }
    }

    public void openMenu() {
        Intent menuIntent = new Intent(context, TicwearWatchMainActivity.class);
        // The receiving screen gets 1, 2 or 3 under this extra; see toStateCode.
        menuIntent.putExtra("connection_state_key", toStateCode(device.connectionState));
        context.startActivity(menuIntent);
        CompanionTracker.getInstance().getBuilderFactory("mobvoiassistant")
                .click().page("watch_home").button("setting").track();
    }

    /**
     * Any state other than the two connected ones, null included, maps to 3.
     */
    private int toStateCode(WearPairingPool.ConnectionState state) {
        if (WearPairingPool.ConnectionState.ConnectedNearby == state) {
            return 1;
        } else if (WearPairingPool.ConnectionState.ConnectedCloud == state) {
            return 2;
        } else {
            return 3;
        }
    }
}
