/*
 * Base for dialog fragments whose subclasses supply the content view. Subclasses may override
 * hooks for dim amount, window flags, gravity, size and background, which onCreateDialog applies
 * to the dialog window. Outside touches and the Back key close the dialog; Back goes through a
 * guarded dismiss that tolerates saved state.
 */
package com.torsazo.wear.companion.setup.qr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torsazo.companion.R;

public abstract class BaseDialogFragment extends DialogFragment implements
        DialogInterface.OnKeyListener {
    private static final float DEFAULT_DIM = 0.4f;
    protected Context mContext;
    /**
     * Holds the fragment arguments captured in onCreate; null when none were set.
     */
    public Bundle mBundle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
        mBundle = getArguments();
        mContext = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        final Window window = dialog.getWindow();
        // Each hook is read once per dialog creation, so overrides must return final values by
        // then.
        window.getAttributes().dimAmount = getDimAmount();
        window.addFlags(getWindowsFlag());
        window.setGravity(getGravity());
        dialog.setOnKeyListener(this);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height. An override
        // returning null keeps the window's default size.
        int[] dialogSize = getDialogSize();
        if (dialogSize != null) {
            window.setLayout(dialogSize[0], dialogSize[1]);
        }
        // An override returning 0 or less falls back to the default drawable. The hook is called
        // twice, so it must return the same value both times.
        if (getbackgroundBg() > 0) {
            window.setBackgroundDrawableResource(getbackgroundBg());
        } else {
            window.setBackgroundDrawableResource(R.drawable.white_rect_oval_bg);
        }
        return dialog;
    }

    protected int getbackgroundBg() {
        return R.drawable.white_rect_oval_bg;
    }

    protected int[] getDialogSize() {
        return new int[]{-2, -2};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = getLayoutView(inflater, container, savedInstanceState);
        if (view != null) {
            return view;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onKey(DialogInterface dialog,
                         int keyCode, KeyEvent event) {
        // Back is consumed and routed through dissMissDialog. Other keys return false so their
        // normal handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dissMissDialog();
            return true;
        } else {
            return false;
        }
    }

    protected void dissMissDialog() {
        // Does nothing when the fragment is detached or the host activity is gone or destroyed.
        // dismissAllowingStateLoss lets it close after state is saved, and an
        // IllegalStateException is logged, not thrown.
        if ((!isAdded()) || getActivity() == null || getActivity().isDestroyed()) {
            return;
        }
        try {
            dismissAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("BaseDialogFragment", e.toString());
        }
    }

    public float getDimAmount() {
        return DEFAULT_DIM;
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    protected abstract View getLayoutView(LayoutInflater inflater,
                                          ViewGroup container,
                                          Bundle savedInstanceState);

    protected int getWindowsFlag() {
        // FLAG_DIM_BEHIND is what makes the dimAmount from getDimAmount take effect.
        return WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }
}
