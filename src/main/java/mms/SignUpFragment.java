/*
 * Runs the email and captcha steps for sign-up and, through getRestType, for subclasses such as
 * password reset. Every button first validates the typed email. The captcha button remembers the
 * email in account and asks the presenter to mail a captcha. The next button checks the captcha
 * against that same email. The presenter answers through the EmailSendView callbacks, which
 * re-enable the button, show tips or hide the loading shown during a check.
 */
package mms;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.companion.R;

import java.util.Locale;

import speech.sdk.AccountHost;
import speech.sdk.BaseFragment;
import speech.sdk.CaptchaPresenter;
import speech.sdk.EmailSendFailedFragment;
import speech.sdk.EmailSendView;
import speech.sdk.InputValidator;
import speech.sdk.LoginPresenterImpl;
import speech.sdk.SignPwdFragment;

/**
 * Steps one and two of sign-up: the email, then the captcha that the server mails to it. A good
 * captcha leads to the password step (SignPwdFragment); a user whose mail doesn't come can send
 * one instead (EmailSendFailedFragment).
 */
public class SignUpFragment extends BaseFragment implements View.OnClickListener, EmailSendView {
    private EditText accountEdit;
    private EditText captchaEdit;
    private TextView tipsView;
    private TextView captchaButton;
    private CaptchaPresenter presenter;
    /**
     * Set only when a captcha is requested; the next step compares the typed email against it.
     */
    private String account;

    /** The flow of these pages: sign-up here, "rest_reset_pwd" for ResetPasswordFragment. */
    protected String getRestType() {
        return "rest_sign_up";
    }

    protected int getTitleRes() {
        return R.string.sign_up_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sign_up;
    }

    @Override
    public String getModule() {
        return "sign";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created per view and released in onDestroyView; the flow type tells the presenter which
        // kind of captcha is involved.
        presenter = new LoginPresenterImpl(getActivity(), this, getRestType());
        // The title resource is a format string that receives the step label.
        setTitle(String.format(Locale.US, getString(getTitleRes()), getString(R.string.step_one)));
        accountEdit = (EditText) view.findViewById(R.id.sign_up_email);
        captchaEdit = (EditText) view.findViewById(R.id.sign_up_captcha);
        tipsView = (TextView) view.findViewById(R.id.sign_up_tips);
        captchaButton = (TextView) view.findViewById(R.id.get_captcha_btn);
        captchaButton.setOnClickListener(this);
        view.findViewById(R.id.next_btn).setOnClickListener(this);
        view.findViewById(R.id.email_not_received).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.unsubscribe();
    }

    @Override
    public void onClick(View v) {
        // All three buttons go through this check, so even the "not received" link needs a valid
        // email.
        String email = accountEdit.getText().toString().trim();
        if (!InputValidator.isEmail(email)) {
            tipsView.setText(TextUtils.isEmpty(email) ? R.string.tips_account_empty
                    : R.string.tips_account_invalid);
            return;
        }
        tipsView.setText("");
        if (v.getId() == R.id.get_captcha_btn) {
            account = email;
            // Stays disabled until onCaptchaSent or onError, which prevents duplicate requests.
            captchaButton.setEnabled(false);
            presenter.requestCaptcha(email, AccountConstant.getCaptchaType(getRestType()));
        } else if (v.getId() == R.id.next_btn) {
            String captcha = captchaEdit.getText().toString().trim();
            if (!email.equals(account) || !InputValidator.isCaptchaValid(captcha)) {
                tipsView.setText(R.string.captcha_invalid);
                return;
            }
            // The loading stays up until navigateNext, scheduleResend, hideProgress or onSuccess
            // hides it.
            showLoading(R.string.email_captcha_code_verify);
            presenter.checkCaptcha(email, captcha);
        } else if (v.getId() == R.id.email_not_received) {
            ((AccountHost) getActivity()).showFragment(EmailSendFailedFragment.newInstance(
                    email, getRestType(), null, null));
        }
    }

    @Override
    public void onCaptchaSent(String result) {
        captchaButton.setEnabled(true);
        // The tip names the address the captcha was requested for, not whatever the field holds
        // now.
        tipsView.setText(getString(R.string.captcha_sent, account));
    }

    @Override
    public void onError(String message) {
        captchaButton.setEnabled(true);
        tipsView.setText(message);
    }

    @Override
    public void navigateNext() {
        hideLoading();
        ((AccountHost) getActivity()).showFragment(SignPwdFragment.newInstance(getRestType(),
                account, captchaEdit.getText().toString().trim(), null, null));
    }

    /** The captcha was not the one sent. */
    @Override
    public void scheduleResend() {
        hideLoading();
        tipsView.setText(R.string.captcha_invalid);
    }

    @Override
    public void hideProgress() {
        hideLoading();
    }

    @Override
    public void onSuccess() {
        hideLoading();
    }
}
