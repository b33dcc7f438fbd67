/*
 * Collects a four-character verification code, either typed by the user or pulled from an incoming
 * SMS by a regular expression. The code goes to the watch first and, three seconds later, is
 * posted to a login endpoint together with the device id. The login reply is decoded from
 * gzip-compressed JSON and reported to the watch on the /taxi/create_order path. Success is
 * reported as step 7, and a failure or network error as step 9 with an errmsg. The activity
 * finishes as soon as a code has been sent.
 */
package com.torsazo.companion;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.watch.TransmitionClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import speech.sdk.BindReceiver;
import speech.sdk.ByteArrayRequest;
import speech.sdk.DeviceIdUtil;
import speech.sdk.GzipUtils2;
import speech.sdk.TransferLogger;

public class ConfirmCodeActivity extends Activity {
    private static final String TAG = "ConfirmCodeActivity";
    private BindReceiver smsReceiver;

    /**
     * Despite the name this is milliseconds: 3000 ms, passed straight as the post delay.
     */
    private static final long WAITING_SECONDS_AFTER_CODE = 3000;
    /**
     * The confirm button is enabled only when the field holds exactly this many characters, so a
     * 3- or 5-character entry keeps it disabled.
     */
    private static final int VERIFY_CODE_LENGTH = 4;

    private static final float DISABLED_ALPHA = 0.6f;
    private static final float ENABLED_ALPHA = 1.0f;
    /**
     * Captures the four digits inside parentheses that directly precede the pattern's fixed text.
     * For a message containing "(1234)" followed by that text, getDidiText returns group 1, which
     * is 1234.
     */
    private static final Pattern CODE_EXTRACT_PATTERN = Pattern
            .compile("\\((\\d{4})\\)滴滴打车");

    private static final String LOGIN_URL = "https://m.company.example/route/one-box/public.taxi/api/extra/didi/login";
    private static final String SUCCESS_STATUS = "success";

    private Context context = this;
    private EditText editCode;
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_code_confirm);

        // find views
        editCode = (EditText) findViewById(R.id.edit_code);
        confirm = (Button) findViewById(R.id.confirm_code_btn);

        // set editCode listener
        confirm.setEnabled(false);
        // The button starts disabled because the field starts empty. The watcher below keeps the
        // enabled state and the alpha in step with the text length.
        confirm.setAlpha(DISABLED_ALPHA);
        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Runs on every edit, including the setText done by the SMS listener, so an
                // auto-filled code enables the button as well.
                if (editCode.getText().length() == VERIFY_CODE_LENGTH) {
                    confirm.setEnabled(true);
                    confirm.setAlpha(ENABLED_ALPHA);
                } else {
                    confirm.setEnabled(false);
                    confirm.setAlpha(DISABLED_ALPHA);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        smsReceiver = getSmsReceiver();
        TransferLogger.debug(TAG, "register SmsReceiver");
        // The receiver's callback writes into editCode, so it is registered only after the views
        // have been found, and it stays registered until onDestroy.
        registerReceiver(smsReceiver, BindReceiver.getIntentFilter());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editCode.getText().toString();
                sendCodeAndNotifyWatch(code);
                // finish is called right after the submit is scheduled; the delayed Runnable stays
                // queued on its Handler and still runs after the screen closes.
                finish();
            }
        });
    }

    private BindReceiver getSmsReceiver() {
        BindReceiver smsReceiver = new BindReceiver();
        smsReceiver.setListener(new BindReceiver.ReceivedListener() {
            @Override
            public void onReceived(String msg, String from) {
                // A message that does not match yields null. The field is still set, which clears
                // it, and nothing is sent.
                String code = getDidiText(msg);
                editCode.setText(code);

                if (code != null) {
                    TransferLogger.debug(TAG, "receive code=" + code);
                    sendCodeAndNotifyWatch(code);
                    finish();
                }
            }
        });
        return smsReceiver;
    }

    /**
     * Order: the watch gets the code (step 8), then after a 3 s delay posted to the calling
     * thread's looper, the server login is sent.
     */
    private void sendCodeAndNotifyWatch(final String code) {
        sendVerifyCodeToWatch(code);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                submitCode(code);
            }
        }, WAITING_SECONDS_AFTER_CODE);
    }

    private void sendVerifyCodeToWatch(String code) {
        TransferLogger.debug(TAG, "sendVerifyCodeToWatch(), code=" + code);
        // The watch gets step 8 with the code, on the same path that later carries the login
        // outcome.
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        obj.put("step", 8);
        TransmitionClient.getInstance().sendMessage(
                "/taxi/create_order", obj.toJSONString());
    }

    private void submitCode(String code) {
        TransferLogger.debug(TAG, "submitCode(), code=" + code);
        String tokenUrl = LOGIN_URL;
        JSONObject obj = new JSONObject();
        // The login body pairs the device id with the code and is sent as a JSON string in a POST.
        obj.put("user_id", DeviceIdUtil.getDeviceId(context));
        obj.put("code", code);

        ByteArrayRequest request = new ByteArrayRequest(Request.Method.POST,
                tokenUrl, obj.toJSONString(), createSubmitCodeListener(),
                createErrorListener());

        // Queued on the shared request queue held by the AppInitializer; the two listeners below
        // handle the reply or the error.
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }

    private Response.Listener<byte[]> createSubmitCodeListener() {
        // The Handler binds to the thread running submitCode, the looper thread that ran the
        // delayed Runnable, and the reply handling below is posted to it.
        final Handler mHandler = new Handler();
        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] response) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject respObj = null;
                        try {
                            // Any exception while decompressing, parsing or reading the status is
                            // logged and falls through to the step 9 report.
                            byte[] newResponse = GzipUtils2.decompress(response);
                            respObj = JSONObject.parseObject(new String(
                                    newResponse));
                            String status = respObj.getString("status");
                            if (SUCCESS_STATUS.equals(status)) {
                                Map<String, String> map = new HashMap<String, String>();
                                TransmitionClient
                                        .getInstance()
                                        .sendMessage(
                                                "/taxi/create_order",
                                                formatDetail(7, map));
                                // Success sends step 7 with no other fields, since the map is
                                // empty, and returns so that the failure report below is skipped.
                                return;
                            }
                        } catch (Exception e) {
                            TransferLogger.debug(TAG,
                                    "Fail to submit code, the response is "
                                            + respObj,
                                    e);
                        }

                        Map<String, String> map = new HashMap<String, String>();
                        // respObj is still null when decompression or parsing failed, which gives
                        // a null errmsg. When the status is anything other than success, the
                        // server's errmsg is forwarded instead.
                        map.put("errmsg", respObj != null ? respObj.getString("errmsg") : null);
                        TransmitionClient.getInstance().sendMessage(
                                "/taxi/create_order",
                                formatDetail(9, map));
                    }
                });
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TransferLogger.debug(TAG, "error listener ", error);
                Map<String, String> map = new HashMap<String, String>();
                // A network failure reports step 9 with a fixed localized errmsg instead of a
                // server message.
                map.put("errmsg", "网络状况不好");
                TransmitionClient.getInstance().sendMessage(
                        "/taxi/create_order",
                        formatDetail(9, map));
            }
        };
    }

    private String getDidiText(String msg) {
        Matcher matcher = CODE_EXTRACT_PATTERN.matcher(msg);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Builds a flat JSON object with step first and then every map entry. For example, step 9 with
     * {errmsg: x} gives {"step":9,"errmsg":"x"}, and a map key named step would overwrite the step
     * value.
     */
    private String formatDetail(int step, Map<String, String> map) {
        JSONObject obj = new JSONObject();
        obj.put("step", step);

        for (String key : map.keySet()) {
            obj.put(key, map.get(key));
        }

        return obj.toJSONString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }
}
