package com.torsazo.companion;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.wear.companion.setup.qr.BaseDialogFragment;

/**
 * Asks the user to let the app read notifications (the guide that the main screen shows in place,
 * as a dialog); its button hands on to the callback, which opens the system setting.
 */
public class NotificationEnableDialog extends BaseDialogFragment {

    public interface NotificationGrantCallback {
        void onNotificatinEnable();
    }

    private NotificationGrantCallback callBack;

    public void setCallBack(NotificationGrantCallback callBack) {
        this.callBack = callBack;
    }

    public void showSelf(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    protected View getLayoutView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_guide_authorized, container, false);
        view.findViewById(R.id.btn_authorized).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onNotificatinEnable();
                }
            }
        });
        return view;
    }
}
