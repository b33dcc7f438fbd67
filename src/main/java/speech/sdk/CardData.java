package speech.sdk;

import android.view.View;

/**
 * One card of the main screen's grid: its title, its icon and what a tap on it does. Two cards
 * are equal when title and icon are, so a card built again is found in a list built earlier.
 */
public class CardData {
    public int titleResId;
    public int iconResId;
    public View.OnClickListener onClickListener;

    public CardData(int titleResId, int iconResId, View.OnClickListener onClickListener) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.onClickListener = onClickListener;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CardData)) {
            return false;
        }
        CardData other = (CardData) o;
        return titleResId == other.titleResId && iconResId == other.iconResId;
    }

    @Override
    public int hashCode() {
        return 31 * titleResId + iconResId;
    }
}
