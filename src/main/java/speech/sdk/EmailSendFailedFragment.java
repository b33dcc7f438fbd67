/*
 * Fetches a captcha for an email address, lets the user mail that code from a mail app, and then
 * polls the server until the code is confirmed. initViews reads the arguments, builds a
 * LoginPresenterImpl and requests the code. The int state, shared by onClick and the presenter
 * callbacks, decides what the send button does. In checking mode a tap starts checkCaptcha and
 * arms a timeout, and each failed check comes back through scheduleResend, which posts another
 * check after a delay. The chain ends in navigateNext on success, or when the timeout clears the
 * pending check. onStop cancels the posted runnables, and onDestroyView unsubscribes the
 * presenter's requests.
 */
package speech.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.R;

public class EmailSendFailedFragment extends BaseFragment implements View.OnClickListener, EmailSendView {

    /**
     * The code returned by the server. It becomes the mail subject and the value sent on every
     * check, and resendRunnable skips its check while it is empty.
     */
    private String captchaCode;
    private String thirdPartyType;
    private String thirdPartyUid;

    private TextView captchaTitleView;
    private EditText emailEdit;

    private Button sendButton;
    private String email;
    private CaptchaPresenter presenter;
    private String restType;

    /**
     * Upper bound for a whole check chain. With instant replies and the 10 s resend delay,
     * re-checks land at about 10, 20, 30, 40 and 50 s before this fires at 60 s.
     */
    private final int captchaTimeoutMs = 60 * 1000;

    /**
     * Pause between a failed check and the next one, posted by scheduleResend.
     */
    private final int resendDelayMs = 10 * 1000;

    /**
     * Built with the no-argument constructor, so it runs its runnables on the looper of the thread
     * that creates the fragment.
     */
    private Handler handler = new Handler();
    private TextView failedView;

    /**
     * Button mode: 1 waits for the first code and ignores taps, 2 has a code ready to mail, 3
     * follows an error and re-requests the code, and 4 means the mail was sent and a tap checks
     * the code.
     */
    private int state = 1;

    /**
     * One step of the polling loop. It re-checks the stored code, and the presenter answers with
     * navigateNext or with another scheduleResend. The isAdded guard stops the loop once the
     * fragment is detached, and an empty email or code simply ends the chain.
     */
    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            if (presenter != null && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(captchaCode)) {
                presenter.checkCaptcha(email, captchaCode);
            }
        }
    };

    /**
     * Ends a check chain that has not succeeded. It removes the next queued re-check and relabels
     * the button, but state stays 4, so the next tap starts a new check and a new timeout.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
            handler.removeCallbacks(resendRunnable);
            sendButton.setText(R.string.retry);
        }
    };

    public EmailSendFailedFragment() {
    }

    /**
     * No "extra_captcha" entry is written here, so on this path captchaCode is filled only by
     * onCaptchaSent.
     */
    public static EmailSendFailedFragment newInstance(String email,
                                                      String restType,
                                                      String thirdPartyType,
                                                      String thirdPartyUid) {
        Bundle args = new Bundle();
        args.putString("extra_account", email);
        args.putString("extra_rest_type", restType);
        args.putString("extra_third_party_type", thirdPartyType);
        args.putString("extra_third_party_uid", thirdPartyUid);

        EmailSendFailedFragment fragment = new EmailSendFailedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_email_send;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDefaultTitle();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onViewCreated because the presenter needs getActivity() as its
        // context.
        initViews();
    }

    private void initViews() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("extra_account")) {
                email = arguments.getString("extra_account");
            }

            if (arguments.containsKey("extra_captcha")) {
                captchaCode = arguments.getString("extra_captcha");
            }

            if (getArguments().containsKey("extra_third_party_type")) {
                thirdPartyType = getArguments().getString("extra_third_party_type");
            }

            if (getArguments().containsKey("extra_third_party_uid")) {
                thirdPartyUid = getArguments().getString("extra_third_party_uid");
            }

            if (arguments.containsKey("extra_rest_type")) {
                // newInstance always stores this key, possibly with a null value, and
                // Bundle.getString returns the default for a null value, so newInstance(email,
                // null, ...) gives restType "register".
                restType = arguments.getString("extra_rest_type", "register");
            }
        }

        // Has to come after restType is read, because the title depends on it.
        updateTitle();

        // Created after restType is known, because the presenter keeps it and derives the captcha
        // type of every check from it.
        presenter = new LoginPresenterImpl(getActivity(), this, restType);

        captchaTitleView = (TextView) getView().findViewById(R.id.captcha_title_tv);
        sendButton = (Button) getView().findViewById(R.id.email_send_btn);
        sendButton.setOnClickListener(this);

        emailEdit = (EditText) getView().findViewById(R.id.email_edit);
        // The watcher is added before setText, so the setText call also fires it and writes the
        // same email back into the field.
        emailEdit.addTextChangedListener(emailWatcher);

        failedView = (TextView) getView().findViewById(R.id.captcha_failed);
        failedView.setOnClickListener(this);
        failedView.setVisibility(View.GONE);

        emailEdit.setText(email);
        // The first fetch on opening. Success goes to onCaptchaSent, which moves state to 2, and
        // failure goes to onError, which moves it to 3.
        presenter.requestCaptcha(email, AccountConstant.getCaptchaType(restType));

        getView().findViewById(R.id.captcha_failed).setOnClickListener(this);
    }

    /**
     * Maps restType to a title: "rest_reset_pwd" gives reset_pwd, "update_account" gives
     * rebind_account_title, and anything else, null included, keeps email_failed_title.
     */
    private void updateTitle() {
        setTitle(R.string.email_failed_title); // use default title

        int defaultTitle = R.string.email_failed_title;
        if (!TextUtils.isEmpty(restType)) {
            if ("rest_reset_pwd".equals(restType)) {
                defaultTitle = R.string.reset_pwd;
            } else if ("update_account".equals(restType)) {
                defaultTitle = R.string.rebind_account_title;
            }
        }

        setTitle(defaultTitle);
    }

    /**
     * Applied in onViewCreated, before the arguments are read. updateTitle, which runs later from
     * onActivityCreated, then replaces it.
     */
    private void setDefaultTitle() {
        setTitle(R.string.email_failed_title);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.email_send_btn) {
            switch (state) {
                // No code has arrived yet, so the tap does nothing.
                case 1:
                    break;
                // Opens the mail composer and moves straight to checking mode. The state advances
                // even if no mail app handles the intent.
                case 2:
                    composeEmail();
                    sendButton.setText(R.string.send_email_already);
                    failedView.setVisibility(View.VISIBLE);
                    state = 4;
                    break;
                // Follows a failed fetch: asks for a new code, and onCaptchaSent moves the state
                // back to 2.
                case 3:
                    showLoading("");
                    presenter.requestCaptcha(email, AccountConstant.getCaptchaType(restType));
                    break;
                // Each tap restarts the chain, so at most one chain of checks and timeouts runs at
                // a time.
                case 4:
                    presenter.checkCaptcha(email, captchaCode);

                    // Drops any pending re-check and earlier timeout so that only one check chain
                    // runs alongside the timeout.
                    if (handler != null) {
                        handler.removeCallbacks(resendRunnable);
                        handler.removeCallbacks(timeoutRunnable);
                    }

                    // Rearmed on every tap, so the 60 s are counted from the latest tap.
                    handler.postDelayed(timeoutRunnable, captchaTimeoutMs);

                    showLoading(R.string.email_captcha_code_verify);
                    break;
            }
        } else if (id == R.id.captcha_failed) {
            composeEmail();
        }
    }

    /**
     * Builds an ACTION_SENDTO intent addressed by the send_email_addr string, with the captcha
     * code as the subject. If no app can handle it, nothing happens and no message is shown.
     */
    private void composeEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(getString(R.string.send_email_addr)));
        intent.putExtra(Intent.EXTRA_SUBJECT, captchaCode);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail application is installed.
        }
    }

    /**
     * Keeps email in step with the field, so later checks and the rebind use whatever the user has
     * typed.
     */
    private TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            email = s.toString();
        }
    };

    /**
     * Arrives asynchronously from the network, so the isAdded guard skips view updates after
     * detach. The code is shown through the captcha_send_title format and unlocks the mail step.
     */
    @Override
    public void onCaptchaSent(String result) {
        if (!isAdded()) {
            return;
        }

        captchaCode = result;

        captchaTitleView.setText(getString(R.string.captcha_send_title, result));
        state = 2;
        sendButton.setEnabled(true);
    }

    /**
     * The message becomes the button label, for example the retry string after error code 314, and
     * state 3 makes the next tap fetch a new code.
     */
    @Override
    public void onError(String message) {
        hideLoading();
        sendButton.setEnabled(true);
        //switch to resend
        state = 3;
        sendButton.setText(message);
    }

    @Override
    public void hideProgress() {
        if (!isAdded()) {
            return;
        }
        hideLoading();
    }

    /**
     * Reached only after a successful rebind, and it closes the whole host activity.
     */
    @Override
    public void onSuccess() {
        if (!isAdded()) {
            return;
        }

        hideLoading();
        getActivity().finish();
    }

    /**
     * Called by the presenter after a rejected code or a failed request. It queues the next check,
     * which timeoutRunnable or onStop can still cancel.
     */
    @Override
    public void scheduleResend() {
        if (!isAdded()) {
            return;
        }
        handler.postDelayed(resendRunnable, resendDelayMs);
    }

    /**
     * Called once a check succeeds. For "update_account" it starts the rebind and keeps the
     * loading indicator until onSuccess or hideProgress; any other type moves on to the password
     * screen.
     */
    @Override
    public void navigateNext() {
        if (presenter == null || !isAdded()) {
            return;
        }

        if ("update_account".equals(restType)) {
            presenter.rebindAccount(email, captchaCode);
        } else {
            // The cast requires the host to be AccountHomeActivity; any other host throws
            // ClassCastException.
            hideLoading();
            ((AccountHomeActivity) getActivity()).showFragment(
                    SignPwdFragment.newInstance(restType, email, captchaCode, thirdPartyType,
                            thirdPartyUid, "receive"));
        }
    }

    /**
     * Cancels in-flight requests so that no callback reaches a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (presenter != null) {
            presenter.unsubscribe();
        }
    }

    /**
     * Drops a queued re-check and the timeout, so no checks fire while the screen is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (handler != null) {
            handler.removeCallbacks(resendRunnable);
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Maps restType to a module name. A null or unlisted type, such as the "register" default,
     * gives null.
     */
    @Override
    public String getModule() {
        if (restType == null) {
            return null;
        }

        switch (restType) {
            case "rest_sign_up":
                return "sign";

            case "rest_bind_third_party":
                return "login";

            case "rest_reset_pwd":
                return "findpassword";

            case "update_account":
                return "login";

            default:
                return null;
        }
    }

    @Override
    public String getPageName() {
        return "email_send_failed";
    }
}
