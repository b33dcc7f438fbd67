/*
 * Checks the typed account and password, then hands them to a PwdPresenter. The presenter reports
 * back through the PwdView callbacks. onComplete tells the AccountHost activity that the account
 * is ready, then finishes that activity with RESULT_OK. onErrorAndReturn puts the form back for
 * another try. The activity must implement both AccountHost and FragmentNavigator.
 */
package mms;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.companion.R;

import speech.sdk.AccountHost;
import speech.sdk.BaseFragment;
import speech.sdk.InputValidator;
import speech.sdk.PwdPresenter;
import speech.sdk.PwdPresenterImpl;
import speech.sdk.PwdView;

/**
 * Log in with an email or phone number and the password. The account may come filled in
 * ("extra_account"). Once logged in, the host is told and closes.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, PwdView {
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView tipsView;
    private View loginButton;
    private PwdPresenter presenter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public String getModule() {
        return "login";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A presenter is made for each view and released in onDestroyView.
        presenter = new PwdPresenterImpl(getActivity(), this);
        accountEdit = (EditText) view.findViewById(R.id.account_edit);
        pwdEdit = (EditText) view.findViewById(R.id.pwd_edit);
        tipsView = (TextView) view.findViewById(R.id.tips_tv);
        loginButton = view.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        view.findViewById(R.id.forget_pwd).setOnClickListener(this);
        // Only a present "extra_account" fills the field. Without it the field stays as the layout
        // has it.
        if (getArguments() != null && getArguments().containsKey("extra_account")) {
            accountEdit.setText(getArguments().getString("extra_account"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.release();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forget_pwd) {
            ((FragmentNavigator) getActivity()).navigateTo("key_reset_password", null);
            return;
        }
        // The account is trimmed but the password is not, so spaces count as part of the password.
        String account = accountEdit.getText().toString().trim();
        String password = pwdEdit.getText().toString();
        String tips = null;
        // The checks stop at the first failure: an empty account, then an account that is neither
        // a phone number nor an email, then the password rules. The password is checked only once
        // the account passes.
        if (TextUtils.isEmpty(account)) {
            tips = getString(R.string.tips_account_empty);
        } else if (!InputValidator.isPhone(account) && !InputValidator.isEmail(account)) {
            tips = getString(R.string.tips_account_invalid);
        } else {
            tips = InputValidator.validatePassword(getActivity(), password);
        }
        // A null or empty tip means every check passed.
        if (!TextUtils.isEmpty(tips)) {
            tipsView.setText(tips);
            return;
        }
        tipsView.setText("");
        // The button stays disabled while the request runs. onErrorAndReturn enables it again.
        loginButton.setEnabled(false);
        showLoading(getString(R.string.logining));
        presenter.login(account, password);
        trackClick("login");
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(String message) {
        onErrorAndReturn(message);
    }

    @Override
    public void onComplete() {
        hideLoading();
        Activity activity = getActivity();
        ((AccountHost) activity).onAccountReady();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void onErrorAndReturn(String message) {
        hideLoading();
        loginButton.setEnabled(true);
        tipsView.setText(message);
    }
}
