/*
 * Runs the phone-linking screen for a taxi source. The user enters a phone number, asks the server
 * to send an SMS code, and then types or auto-receives that code and submits it for verification.
 * If the server answers the code request with an image-code demand, a hidden image panel is shown,
 * ImageLoadTask fetches its picture, and the typed image code is sent before the SMS step goes on.
 * A CaptchaHandler drives a once-per-second countdown on the acquire button, and countdownSeconds
 * is shared between it, the text watcher and the request callbacks. onViewCreated must bind the
 * views before initPhone creates the handler and registers the SMS receiver, which onDestroy later
 * removes.
 */
package speech.sdk;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.TaxiResponseBean;
import com.torsazo.companion.magic.taxi.didi.MagicDidiBindActivity;
import com.torsazo.companion.setting.CompanionSetting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DidiBindFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "DidiBindFragment";

    /**
     * Holds 60 while no countdown runs. Lower values are the seconds still to show on the acquire
     * button, and updateButtons only touches that button when the value is exactly 60.
     */
    private int countdownSeconds = 60;

    private Button bindButton;
    private EditText captchaInput;
    private EditText phoneInput;
    private ImageButton phoneClearButton;
    private TextView tipsText;
    private Button acquireButton;
    /**
     * Phone number read from the input when a code was requested or submitted; checkCaptcha stores
     * it as the linked phone on success.
     */
    private String phone;
    private CaptchaHandler countdownHandler;

    private BindReceiver smsReceiver;

    /**
     * Image-code address taken from the server's redirectUrl; both the first load and each refresh
     * tap read this field.
     */
    private String imageUrl;
    private LinearLayout imageRoot;
    private ImageView imageCodeView;
    private EditText imageCodeInput;
    private TextView imageTipsText;
    private Button imageFlushButton;
    private Button imageSendButton;

    /**
     * Any edit to the phone or code field clears the tip text and recomputes whether the bind and
     * acquire buttons are enabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                final int count) {
            updateButtons();
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // do nothing
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {
            // do nothing
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_didi_bind, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initPhone();
    }

    /**
     * Looks up the views, wires their clicks to onClick and starts both main buttons disabled, so
     * nothing can be sent until updateButtons or initPhone finds usable input.
     */
    private void bindViews(final View root) {
        phoneInput = (EditText) root.findViewById(R.id.phone_number);
        acquireButton = (Button) root.findViewById(R.id.acquire_captcha);
        captchaInput = (EditText) root.findViewById(R.id.captcha);
        phoneInput = (EditText) root.findViewById(R.id.phone_number);
        bindButton = (Button) root.findViewById(R.id.bind);
        phoneClearButton = (ImageButton) root.findViewById(R.id.phone_clear);
        tipsText = (TextView) root.findViewById(R.id.tips);
        acquireButton.setOnClickListener(DidiBindFragment.this);
        bindButton.setOnClickListener(DidiBindFragment.this);
        phoneClearButton.setOnClickListener(DidiBindFragment.this);
        phoneInput.addTextChangedListener(textWatcher);
        captchaInput.addTextChangedListener(textWatcher);
        setBindEnabled(false);
        setAcquireEnabled(false);
        phoneInput.addTextChangedListener(textWatcher);

        // The image-code panel is made visible only when a code request is answered with an
        // image-code demand, and hidden again once the image code is accepted.
        imageRoot = (LinearLayout) root.findViewById(R.id.image_root);
        imageCodeView = (ImageView) root.findViewById(R.id.image_code);
        imageCodeInput = (EditText) root.findViewById(R.id.image_edit);
        imageFlushButton = (Button) root.findViewById(R.id.image_flush_btn);
        imageSendButton = (Button) root.findViewById(R.id.image_send);
        imageTipsText = (TextView) root.findViewById(R.id.image_tips);
        imageFlushButton.setOnClickListener(DidiBindFragment.this);
        imageSendButton.setOnClickListener(DidiBindFragment.this);
    }

    /**
     * Prefills the phone saved for the account, then sets up the countdown handler and the SMS
     * receiver; it runs once per view creation.
     */
    private void initPhone() {
        final String phone = AccountPrefs.getInstance(getActivity()).getPhoneNumber();

        if (!TextUtils.isEmpty(phone)) {
            // setText fires the text watcher, so updateButtons runs here before the handler below
            // exists; updateButtons does not use the handler.
            phoneInput.setText(phone);
            phoneInput.setSelection(phone.length());
            // Forces the acquire button on for a saved number, even if the watcher has just
            // disabled it because the validator rejected that number.
            setAcquireEnabled(true);
        } else {
            phoneClearButton.setVisibility(View.GONE);
        }
        // The code field is still empty, so binding stays off until a valid code is typed or
        // received.
        setBindEnabled(false);

        countdownHandler = new CaptchaHandler(this);
        registerSmsReceiver();
    }

    private void registerSmsReceiver() {
        smsReceiver = new BindReceiver();
        // Each incoming SMS body is passed to fillCaptcha; the sender number given to the listener
        // is not used.
        smsReceiver.setReceivedListener(new BindReceiver.ReceivedListener() {
            @Override
            public void onReceived(String message, String phoneNumber) {
                fillCaptcha(message);
            }
        });
        // Registered on the host activity; onDestroy unregisters this same receiver object.
        getActivity().registerReceiver(smsReceiver, BindReceiver.getIntentFilter());
    }

    /**
     * Puts the code found in an SMS into the code field and moves the cursor to its end. If
     * extractCaptcha returns null, or the view is not bound yet, the field is left as it is.
     * Setting the text fires the watcher, which may enable binding.
     */
    private void fillCaptcha(String message) {
        String captcha = InputValidator.extractCaptcha(message);
        if (captcha != null && captchaInput != null) {
            captchaInput.setText(captcha);
            captchaInput.setSelection(captcha.length());
        }
    }

    /**
     * This setter and the two below pair the enabled flag with a matching look: a purple or gray
     * background here and for the image send button, and a text color for the acquire button. A
     * disabled button therefore never looks clickable.
     */
    private void setBindEnabled(final boolean enabaled) {
        if (enabaled) {
            bindButton.setEnabled(true);
            bindButton.setBackgroundResource(R.drawable.btn_purple_solid_rect_oval_selector);
        } else {
            bindButton.setEnabled(false);
            bindButton.setBackgroundResource(R.drawable.solid_gray_rect_oval_btn_bg_normal);
        }
    }

    private void setAcquireEnabled(final boolean enabaled) {
        if (enabaled) {
            acquireButton.setEnabled(true);
            acquireButton.setTextColor(getResources().getColor(R.color.black_text_color));
        } else {
            acquireButton.setEnabled(false);
            acquireButton.setTextColor(getResources().getColor(R.color.gray_text_color));
        }
    }

    private void setImageSendEnabled(final boolean enabaled) {
        if (enabaled) {
            imageSendButton.setEnabled(true);
            imageSendButton.setBackgroundResource(R.drawable.btn_purple_solid_rect_oval_selector);
        } else {
            imageSendButton.setEnabled(false);
            imageSendButton.setBackgroundResource(R.drawable.solid_gray_rect_oval_btn_bg_normal);
        }
    }

    /**
     * 更新输入后的按钮状态
     */
    private void updateButtons() {
        // Clearing the tip on every keystroke removes the last error as soon as the user edits.
        tipsText.setText("");
        // Binding is allowed only when both the phone and the code pass InputValidator; an invalid
        // phone disables it whatever the code field holds.
        final boolean phoneValid =
                InputValidator.isPhoneValid(phoneInput.getText().toString());
        if (phoneValid) {
            final boolean captchaValid =
                    InputValidator.isCaptchaValid(captchaInput.getText().toString());
            if (captchaValid) {
                setBindEnabled(true);
            } else {
                setBindEnabled(false);
            }
        } else {
            setBindEnabled(false);
        }
        // The clear button shows only while the phone field has text.
        phoneClearButton.setVisibility(TextUtils.isEmpty(phoneInput.getText()) ? View.GONE
                : View.VISIBLE);
        // During a countdown the acquire button stays disabled and labeled with the seconds left,
        // so typing must not re-enable it.
        if (countdownSeconds == 60) {
            setAcquireEnabled(InputValidator.isPhoneValid(phoneInput.getText().toString()));
        }
    }

    /**
     * 倒计时
     */
    private void tickCountdown() {
        // Each call shows the current count, decrements it and schedules the next call one second
        // later through message 1. Starting from 60, the label runs from (60) down to (1) over
        // sixty calls. The sixty-first call finds 0, restores the label, enables the button and
        // resets the value to 60, about 60 seconds after the first tick.
        if (countdownSeconds > 0) {
            setAcquireEnabled(false);
            acquireButton.setText(String.format(
                    getResources().getString(R.string.retry_verify_code),
                    "(" + countdownSeconds + ")"));
            // 倒计时1秒
            countdownSeconds--;
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            // Drops any queued tick so that a countdown that has been reset does not keep running.
            countdownHandler.removeMessages(1);
            setAcquireEnabled(true);
            acquireButton.setText(R.string.acquire_verify_code);
            countdownSeconds = 60;
        }
    }

    /**
     * Asks the server to send an SMS code to the typed phone. The reply leads to one of three
     * outcomes: a sent code starts the countdown, an image-code demand opens the image panel, and
     * any other failure re-enables the acquire button and puts a message in tipsText.
     */
    private void requestCaptcha() {
        this.phone = phoneInput.getText().toString();
        final String session =
                AccountPrefs.getInstance(getActivity()).getSessionId();
        final String url =
                "https://api.example/taxi/authorization?phone=" + phone +
                        "&source=didi" +
                        "&origin=WATCH" +
                        "&token=" + session;
        // the session token is kept out of the log
        Logger2.log(TAG, "doRequestCaptcha url = " + url.substring(0, url.lastIndexOf("&token=")));
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger2.log(TAG, "response = " + response);
                        // A reply that comes after the user left the screen is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // A null body is reported as a network error at the end, and a body that
                        // does not parse is reported as a send failure.
                        if (response != null) {
                            TaxiResponseBean responeBean = JsonParser.fromJson(
                                    response, TaxiResponseBean.class);
                            if (responeBean != null) {
                                if (responeBean.isSuccess()) {
                                    Logger2.log(TAG, "isSuccess");
                                    // Sending message 1 with no delay runs the first tick at once,
                                    // which disables the acquire button and shows (60).
                                    countdownHandler.sendEmptyMessage(1);
                                    Toast.makeText(getActivity(),
                                            R.string.verify_code_has_send, Toast.LENGTH_SHORT)
                                            .show();
                                } else if (responeBean.isImageCode()){
                                    Logger2.log(TAG, "isImageCode");
                                    // Stored so that the refresh button can load the same address
                                    // again.
                                    imageUrl = responeBean.redirectUrl;
                                    imageRoot.setVisibility(View.VISIBLE);
                                    imageCodeInput.requestFocus();
                                    // ImageLoadTask fetches the picture in the background; it
                                    // reads imageUrl itself rather than the array passed here.
                                    new ImageLoadTask().execute(new String[]{imageUrl});
                                } else {
                                    // The server's own error text is shown when present, and a
                                    // generic send-failure string otherwise.
                                    setAcquireEnabled(true);
                                    tipsText.setText(TextUtils.isEmpty
                                            (responeBean.getErrorMsg()) ? getResources()
                                            .getString(R.string.sms_send_fail) :
                                            responeBean.getErrorMsg());
                                }
                                return;
                            }
                            setAcquireEnabled(true);
                            tipsText.setText(getResources()
                                    .getString(R.string.sms_send_fail));
                            return;
                        }
                        setAcquireEnabled(true);
                        tipsText.setText(getResources()
                                .getString(R.string.magic_network_error));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.log(TAG, "onErrorResponse = " + error.getMessage());
                        // Transport errors re-enable the acquire button so the user can try again.
                        setAcquireEnabled(true);
                        tipsText.setText(R.string.sms_send_error);
                    }
                });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }

    /**
     * Submits the typed SMS code for verification. The bind button is disabled while the request
     * runs, and both buttons are re-enabled on any failure. On success the host activity switches
     * to the success screen and the phone is saved through CompanionSetting, where TaxiFragment
     * reads it as the linked state.
     */
    private void checkCaptcha() {
        // An empty code is rejected here with a tip, and no request is sent.
        if (TextUtils.isEmpty(captchaInput.getText().toString())) {
            tipsText.setText(R.string.tips_capthca_inconsistancy);
            return;
        }
        setBindEnabled(false);
        final String captcha = captchaInput.getText().toString();
        // The phone is read again from the field, so the number saved on success is whatever the
        // field holds at submit time.
        phone = phoneInput.getText().toString();
        final String session =
            AccountPrefs.getInstance(getActivity()).getSessionId();
        final String verifyUrl =
            "https://api.example/taxi/didi/verify?sms_code=" + captcha + "&token=" + session;
        // the session token is kept out of the log
        Logger2.log(TAG, "checkCaptcha verifyUrl = "
                + verifyUrl.substring(0, verifyUrl.lastIndexOf("&token=")));
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(
                Request.Method.GET,
                verifyUrl,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger2.log(TAG, "response = " + response);
                        if (!isAdded()) {
                            return;
                        }
                        final TaxiResponseBean taxiReponseBean = JsonParser.fromJson(
                                response, TaxiResponseBean.class);
                        final boolean processSuc =
                                (taxiReponseBean != null) && taxiReponseBean.isSuccess();
                        // This cast requires the host activity to be a MagicDidiBindActivity.
                        if (processSuc) {
                            ((MagicDidiBindActivity) getActivity())
                                    .switchFragment("key_bind_success");
                            CompanionSetting.setDidiPhone(phone);
                        } else {
                            setAcquireEnabled(true);
                            setBindEnabled(true);
                            // A missing or unparsable reply, or an empty server message, falls
                            // back to the generic query-error text.
                            tipsText.setText(taxiReponseBean == null ||
                                    TextUtils.isEmpty(taxiReponseBean.getErrorMsg()) ?
                                    getResources().getString(R.string.code_query_error) :
                                    taxiReponseBean.getErrorMsg());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.log(TAG, "onErrorResponse = " + error.getMessage());
                        setAcquireEnabled(true);
                        setBindEnabled(true);
                        tipsText.setText(R.string.magic_network_error);
                    }
                });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }

    /**
     * Sends the typed image code to the server, which reports success when it accepts the code.
     */
    private void checkImageCaptcha() {
        if (TextUtils.isEmpty(imageCodeInput.getText().toString())) {
            imageTipsText.setText(R.string.tips_capthca_inconsistancy);
            return;
        }
        // Disabled while the check runs, and re-enabled on each failure path below.
        setImageSendEnabled(false);
        final String session =
                AccountPrefs.getInstance(getActivity()).getSessionId();
        // The code is URL-encoded because it is user text placed in a query string.
        final String verifyUrl = "https://api.example" +
                "/taxi/didi/image?image_code=" +
                Uri.encode(imageCodeInput.getText().toString()) +
                "&token=" + session;
        // the session token is kept out of the log
        Logger2.log(TAG, "checkImageCaptcha imageUrl = "
                + verifyUrl.substring(0, verifyUrl.lastIndexOf("&token=")));
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(
                Request.Method.GET,
                verifyUrl,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger2.log(TAG, "response = " + response);
                        if (!isAdded()) {
                            return;
                        }
                        final TaxiResponseBean taxiReponseBean = JsonParser.fromJson(
                                response, TaxiResponseBean.class);
                        final boolean processSuc =
                                (taxiReponseBean != null) && taxiReponseBean.isSuccess();
                        // Acceptance hides the image panel and shows the same toast as a
                        // successful SMS request.
                        if (processSuc) {
                            imageRoot.setVisibility(View.GONE);
                            Toast.makeText(getActivity(),
                                    R.string.verify_code_has_send, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            setImageSendEnabled(true);
                            imageTipsText.setText(taxiReponseBean == null ||
                                    TextUtils.isEmpty(taxiReponseBean.getErrorMsg()) ?
                                    getResources().getString(R.string.code_query_error) :
                                    taxiReponseBean.getErrorMsg());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.log(TAG, "onErrorResponse = " + error.getMessage());
                        setImageSendEnabled(true);
                        imageTipsText.setText(R.string.magic_network_error);
                    }
                });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }

    /**
     * Removes pending ticks so the handler does not call back into a destroyed fragment, and
     * unregisters the receiver added in registerSmsReceiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        countdownHandler.removeMessages(1);
        getActivity().unregisterReceiver(smsReceiver);
    }

    /**
     * One listener serves all five clickable views and dispatches by view id.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.acquire_captcha) {
            requestCaptcha();
        } else if (id == R.id.bind) {
            checkCaptcha();
        } else if (id == R.id.phone_clear) {
            // Clearing the text fires the watcher, which re-evaluates the buttons for an empty
            // phone.
            phoneInput.setText("");
            phoneClearButton.setVisibility(View.GONE);
        } else if (id == R.id.image_flush_btn) {
            // Refresh reloads the picture from the stored imageUrl.
            new ImageLoadTask().execute(new String[]{imageUrl});
        } else if (id == R.id.image_send) {
            checkImageCaptcha();
        }
    }

    /**
     * The handler is static and holds the fragment only through a WeakReference, so messages
     * delayed by up to a second do not keep a finished fragment in memory. If the reference has
     * been cleared, a message does nothing.
     */
    static class CaptchaHandler extends Handler {
        WeakReference<DidiBindFragment> activityRef = null;

        public CaptchaHandler(DidiBindFragment activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final DidiBindFragment f = activityRef.get();
            if (f == null) {
                return;
            }
            // Message 1 is the only one sent here; any other code is ignored.
            switch (msg.what) {
                case 1:
                    f.tickCountdown();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * An inner task that reads the fragment's imageUrl and sets imageCodeView directly.
     */
    class ImageLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadImage((String[]) params);
        }

        protected Drawable loadImage(String... args) {
            try {
                Logger2.log(TAG, "ImageLoadTask load from = " + imageUrl);
                // Decodes whatever the address returns into a Drawable; an IOException is logged
                // and the result is null.
                return Drawable.createFromStream(new URL(imageUrl).openStream(), null);
            } catch (IOException e) {
                Logger2.log(TAG, e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            showImage((Drawable) o);
        }

        protected void showImage(Drawable image) {
            super.onPostExecute(image);
            // A null result from a failed load leaves the previous picture in place.
            if (image != null) {
                imageCodeView.setImageDrawable(image);
            }
        }
    }
}
