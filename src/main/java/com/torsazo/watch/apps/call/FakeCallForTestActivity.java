/*
 * Test screen that fakes phone-state changes by starting PhoneStateIntentService with the same
 * "incoming_number" and "state" extras that PhoneStateBroadcastReceiver forwards. The call flow to
 * the watch can therefore be run without a real call.
 */
package com.torsazo.watch.apps.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.companion.R;

import speech.sdk.AppContext;
import speech.sdk.BaseActivity;

public class FakeCallForTestActivity extends BaseActivity implements View.OnClickListener {
    private TextView statusText;
    private Button incomingButton;
    private Button stopCallButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_call);
        bindViews();
    }

    private void bindViews() {
        setTitle(getResources().getString(R.string.mock_incoming));
        statusText = (TextView) findViewById(R.id.phone_stats_tv);
        incomingButton = (Button) findViewById(R.id.incoming_btn);
        stopCallButton = (Button) findViewById(R.id.stop_call_btn);
        statusText.setOnClickListener(this);
        incomingButton.setOnClickListener(this);
        stopCallButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the status text blanks it to a single space.
        if (id == R.id.phone_stats_tv) {
            statusText.setText(" ");
        } else if (id == R.id.incoming_btn) {
            // The dialog collects a number, and OK fakes a ringing call from it.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String editIncomingInfo = getResources().getString(R.string.edit_incoming_info);
            builder.setTitle(editIncomingInfo);
            View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_view, null);
            final EditText numberInput = (EditText) view.findViewById(R.id.edit_number);
            builder.setView(view);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            Bundle phoneInfoBundle = new Bundle();
                            phoneInfoBundle.putString("incoming_number",
                                    numberInput.getText().toString());
                            // RINGING sends the service down its caller-lookup path, which sends
                            // start_call and possibly update_call to the watch.
                            phoneInfoBundle.putString("state", TelephonyManager.EXTRA_STATE_RINGING);
                            intent.putExtras(phoneInfoBundle);
                            // The service drops a state equal to the previous one. Two fake rings
                            // in a row, even with different numbers, produce only one start_call.
                            PhoneStateIntentService.startService(AppContext.getContext(), intent);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else if (id == R.id.stop_call_btn) {
            Intent intent = new Intent();
            Bundle phoneInfoBundle = new Bundle();
            // An empty number with IDLE reaches the service's non-ringing branch, which resets its
            // ringing flag and sends the reject message.
            phoneInfoBundle.putString("incoming_number", "");
            phoneInfoBundle.putString("state", TelephonyManager.EXTRA_STATE_IDLE);
            intent.putExtras(phoneInfoBundle);
            // A second stop press in a row is dropped by the service because the state is
            // unchanged.
            PhoneStateIntentService.startService(AppContext.getContext(), intent);
        }
    }
}
