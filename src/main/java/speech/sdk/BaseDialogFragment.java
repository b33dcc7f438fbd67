package speech.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The frameless dialog fragment of com.torsazo.wear.companion.setup.qr.BaseDialogFragment (size,
 * background, gravity and dim from its overridable getters; back dismisses it), whose view may
 * come from getLayoutView or from onCreateContentView.
 */
public abstract class BaseDialogFragment
        extends com.torsazo.wear.companion.setup.qr.BaseDialogFragment {

    @Override
    protected View getLayoutView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    /** The dialog's view; null keeps the default DialogFragment view. */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        return null;
    }
}
