/*
 * A frame view that inflates a title-and-icon layout into itself and fills it from a CardData
 * object. bind sets the title, the icon and the click listener, and a null CardData changes
 * nothing.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.R;

public class WearContentItemView extends FrameLayout {
    private View itemView;
    private LayoutInflater inflater;

    public WearContentItemView(@NonNull Context context) {
        super(context);
        initView(null, 0);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        // With attachToRoot true, inflate returns this view itself, so itemView is the frame and
        // not the inflated child.
        itemView = inflater.inflate(R.layout.wear_content_item, this, true);
    }

    public void bind(CardData cardData) {
        // A null CardData leaves any previously bound values in place.
        if (cardData == null) {
            return;
        }
        TextView titleView = (TextView) findViewById(R.id.title);
        ImageView iconView = (ImageView) findViewById(R.id.icon);

        titleView.setText(cardData.titleResId);
        iconView.setImageResource(cardData.iconResId);

        // The listener goes on the frame itself, so a tap anywhere on the item triggers it, and a
        // null listener clears it.
        itemView.setOnClickListener(cardData.onClickListener);
    }
}
