/*
 * Contract for one page of the device card pager: a view, a type code, an action and an optional
 * subtitle that defaults to null.
 */
package speech.sdk;

import android.support.annotation.Nullable;
import android.view.View;

public interface CardItem {
    @Nullable
    default String getSubtitle() {
        return null;
    }
    View getView();
    int getType();
    void performAction();
}
