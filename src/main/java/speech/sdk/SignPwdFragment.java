/*
 * Third step of a sign-up, password-reset or third-party-binding flow. The fragment reads the
 * mode, account and captcha from its arguments, checks the typed password, and sends it through a
 * PwdPresenter. restType chooses the title, the analytics names, the presenter call, and what
 * happens after success: sign-up and binding go on to a login, while reset opens the account
 * screen. The presenter is created in onViewCreated and released in onDestroyView. The host
 * activity, captured in onAttach, receives the navigation, result and finish calls.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.companion.account.home.AccountHomeActivity;

import com.torsazo.companion.R;

import java.util.Locale;

public class SignPwdFragment extends BaseFragment implements View.OnClickListener, PwdView {

    /**
     * Flow mode: rest_sign_up, rest_reset_pwd or rest_bind_third_party. It stays null if that
     * argument is absent.
     */
    private String restType;
    private AccountHomeActivity activity;
    private EditText pwdEdit;
    private TextView tipsView;
    private Button confirmButton;
    private TextView privacyView;

    private PwdPresenter presenter;

    private String account;
    private String captcha;
    /**
     * Kept after submit so doLogin can reuse it once registration or binding succeeds.
     */
    private String password;
    private String thirdPartyType;
    private String thirdPartyUid;
    private String captchaType;

    public static SignPwdFragment newInstance(String restType, String phone,
                                              String captcha, String thirdPartyType, String uid) {
        // Delegates with an empty captchaType, which the full factory leaves out of the bundle.
        return newInstance(restType, phone, captcha, thirdPartyType, uid, "");
    }

    public static SignPwdFragment newInstance(String restType, String phone, String captcha,
                                              String thirdPartyType,
                                              String thirdPartyUid, String captchaType) {
        Bundle arguments = new Bundle();
        arguments.putString("extra_rest_type", restType);
        arguments.putString("extra_account", phone);
        arguments.putString("extra_captcha", captcha);
        arguments.putString("extra_third_party_type", thirdPartyType);
        arguments.putString("extra_third_party_uid", thirdPartyUid);
        // An empty captchaType is not stored, so readArguments leaves the field null and the
        // presenter derives the channel from the account.
        if (!TextUtils.isEmpty(captchaType)) {
            arguments.putString("extra_captcha_type", captchaType);
        }
        SignPwdFragment fragment = new SignPwdFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_sign_pwd;
    }

    @Override
    public String getPageName() {
        // Gives null for a missing or unrecognised mode; this name is what the page tracker
        // receives.
        if (restType == null) {
            return null;
        }
        String name = null;
        switch (restType) {
            case "rest_sign_up":
                name = "sign_up_step_3";
                break;
            case "rest_reset_pwd":
                name = "find_password_step_3";
                break;
            case "rest_bind_third_party":
                name = "bind_third_party_step_3";
                break;
        }

        return name;
    }

    @Override
    public String getModule() {
        // Same mode mapping as getPageName, but it yields the analytics module name.
        if (restType == null) {
            return null;
        }
        String module = null;
        switch (restType) {
            case "rest_sign_up":
                module = "sign";
                break;
            case "rest_reset_pwd":
                module = "findpassword";
                break;
            case "rest_bind_third_party":
                module = "login";
                break;
        }

        return module;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity field is set only when the host implements AccountHost. initViews, and
        // every callback that navigates or finishes, rely on it.
        if (context instanceof AccountHost) {
            this.activity = (AccountHomeActivity) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        presenter = new PwdPresenterImpl(getActivity(), this);

        // initViews must run before readArguments, because readArguments relabels confirmButton
        // and replaces the default sign-up title.
        initViews(view);
        readArguments();

        if (getPageTracker() != null) {
            getPageTracker().onCreate(getPageName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Cancels in-flight requests so their callbacks do not reach views that have been
            // destroyed.
            presenter.release();
        }
    }

    private void initViews(View view) {
        // Sets a provisional sign-up title; readArguments overwrites it for the actual mode.
        setTitle(
                String.format(Locale.US, getString(R.string.sign_up_title),
                        getString(R.string.step_three)));
        pwdEdit = (EditText) view.findViewById(R.id.pwd_edit);
        tipsView = (TextView) view.findViewById(R.id.tips_tv);
        confirmButton = (Button) view.findViewById(R.id.confirm_btn);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.pwd_switch);
        checkBox
                .setOnCheckedChangeListener((buttonView, isChecked) -> onPwdSwitchChanged(buttonView,
                        isChecked));

        privacyView = (TextView) view.findViewById(R.id.privacy);

        confirmButton.setOnClickListener(this);
        privacyView.setText(Html.fromHtml(getString(R.string.privay_text)));
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.setVisibility(View.VISIBLE);

        // Focuses the password field and opens the soft keyboard at once.
        pwdEdit.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(pwdEdit, 0);
    }

    private void onPwdSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        togglePasswordVisible(isChecked);
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("extra_rest_type")) {
                // The key is known to be present, so the sign-up default applies only if the
                // stored value is null.
                restType = args
                        .getString("extra_rest_type", "rest_sign_up");
                int prefixRes = R.string.sign_up_title;
                // Only sign-up relabels the confirm button. The title prefix follows the mode,
                // e.g. reset formats reset_pwd_title with step_three.
                if ("rest_sign_up".equals(restType)) {
                    prefixRes = R.string.sign_up_title;
                    confirmButton.setText(R.string.complete_login);
                } else if ("rest_reset_pwd".equals(restType)) {
                    prefixRes = R.string.reset_pwd_title;

                } else if ("rest_bind_third_party".equals(restType)) {
                    prefixRes = R.string.bind_account_title;
                }
                setTitle(String.format(Locale.US, getString(prefixRes),
                        getString(R.string.step_three)));
            }
            if (args.containsKey("extra_account")) {
                account = args.getString("extra_account");
            }

            if (args.containsKey("extra_captcha")) {
                captcha = args.getString("extra_captcha");
            }

            if (getArguments().containsKey("extra_third_party_type")) {
                thirdPartyType = getArguments().getString("extra_third_party_type");
            }

            if (getArguments().containsKey("extra_third_party_uid")) {
                thirdPartyUid = getArguments().getString("extra_third_party_uid");
            }
            if (getArguments().containsKey("extra_captcha_type")) {
                captchaType = getArguments().getString("extra_captcha_type");
            }
        }
    }

    private void submit() {
        String password = pwdEdit.getText().toString();
        // A non-empty message from the validator means the password is rejected; the message is
        // shown and nothing is sent.
        String tips = InputValidator.validatePassword(getActivity(), password);
        if (!TextUtils.isEmpty(tips)) {
            this.tipsView.setText(tips);
            return;
        }
        // The button stays disabled until a presenter callback re-enables it, which prevents
        // duplicate requests.
        confirmButton.setEnabled(false);
        this.password = pwdEdit.getText().toString();
        if ("rest_sign_up".equals(restType)) {
            showLoading(getString(R.string.sign_up_ing));
            presenter.register(account, captcha, this.password, captchaType);
        } else if ("rest_reset_pwd".equals(restType)) {
            showLoading(getString(R.string.reset_pwd_ing));
            presenter.resetPassword(account, captcha, this.password);
        } else if ("rest_bind_third_party".equals(restType)) {
            showLoading(getString(R.string.bind_third_party_bing));
            presenter
                    .bindThirdParty(account, captcha, this.password, thirdPartyType, thirdPartyUid);
        }
    }

    private void doLogin() {
        showLoading(getString(R.string.logining));
        // Logs in with the stored account and the password kept by submit. The outcome arrives in
        // onComplete or onErrorAndReturn.
        presenter.login(account, password);
    }

    private void togglePasswordVisible(boolean isVisible) {
        if (isVisible) {
            pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Moves the cursor back to the end after the transformation changes.
        pwdEdit.setSelection(pwdEdit.getText().length());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            // Click tracking runs after submit, even when validation rejected the password.
            submit();
            switch (restType) {
                case "rest_sign_up":
                    trackClick("sign_up_complete");
                    break;
                case "rest_reset_pwd":
                    trackClick("find_password_complete");
                    break;
                case "rest_bind_third_party":
                    trackClick("bind_third_party_complete");
                    break;
            }
        }
    }

    @Override
    public void onSuccess() {
        // Sign-up and binding go on to a login with the same credentials, and reset opens the
        // account intent. In these three modes the button stays disabled; it is re-enabled only
        // for an unrecognised mode.
        hideLoading();
        if ("rest_sign_up".equals(restType)) {
            doLogin();
        } else if ("rest_reset_pwd".equals(restType)) {
            activity.openIntent(AccountIntents.forAccount(account));
        } else if ("rest_bind_third_party".equals(restType)) {
            doLogin();
        } else {
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void onError(String message) {
        hideLoading();
        tipsView.setText(message);
        confirmButton.setEnabled(true);
    }

    @Override
    public void onComplete() {
        hideLoading();
        confirmButton.setEnabled(true);
        activity.onAccountReady();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void onErrorAndReturn(String message) {
        hideLoading();
        tipsView.setText(message);
        confirmButton.setEnabled(true);
        activity.openIntent(AccountIntents.forAccount(account));
    }
}
