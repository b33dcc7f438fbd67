/*
 * Inflates item_setting into itself and keeps its two text views. bind copies a SettingsItem's
 * title, desc and onClick onto them, so a recycled view can be rebound to another item.
 */
package speech.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsazo.assistant.account.ui.profile.model.SettingsItem;
import com.torsazo.companion.R;

/** A row of the profile list: the item's title, its value, and its tap. */
public class SettingItemView extends FrameLayout {
    private final TextView titleView;
    private final TextView descView;

    public SettingItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_setting, this, true);
        titleView = (TextView) findViewById(R.id.setting_title);
        descView = (TextView) findViewById(R.id.setting_desc);
    }

    public void bind(SettingsItem item) {
        titleView.setText(item.title);
        descView.setText(item.desc);
        // Replaces any earlier listener; a null onClick leaves the row with no tap action.
        setOnClickListener(item.onClick);
    }
}
