/*
 * Changes the account password using three fields for the old, new and repeated password. The
 * submit button is enabled only while all three are non-empty, and clear buttons appear beside
 * filled fields. Submitting checks the new password locally, then sends both passwords encrypted
 * with the stored email and swaps to a success layout when the server accepts. Errors land in two
 * tip views, one under the old password and one general, and focus changes clear them again. A
 * loading dialog covers the request and is dismissed in the callbacks.
 */
package com.torsazo.companion.account.home;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.ChangePwdRequestBean;
import com.torsazo.companion.account.network.api.ChangePwdResponseBean;

import mms.ErrorMessages;
import mms.LoadingDialog;
import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.BaseFragment;
import speech.sdk.InputValidator;
import speech.sdk.PasswordHelper;

public class ChangePwdFragment extends BaseFragment
    implements View.OnClickListener, View.OnFocusChangeListener {

  private EditText oldPasswordInput;
  private ImageButton oldPasswordClear;
  private TextView oldPasswordTips;
  private EditText passwordInput;
  private ImageButton passwordClear;
  private EditText confirmPasswordInput;
  private ImageButton confirmPasswordClear;
  private TextView tipsView;
  private Button resetButton;

  /**
   * Alternative layouts: changeLayout holds the form, and successLayout is shown only after the
   * server accepts the change.
   */
  private View changeLayout;
  private View successLayout;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_change_pwd;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    bindViews(view);
  }

  private void bindViews(View view) {
    view.findViewById(R.id.back).setOnClickListener(this);
    oldPasswordInput = (EditText) view.findViewById(R.id.old_password);
    oldPasswordClear = (ImageButton) view.findViewById(R.id.old_password_clear);
    oldPasswordTips = (TextView) view.findViewById(R.id.old_password_tips);
    passwordInput = (EditText) view.findViewById(R.id.password);
    passwordClear = (ImageButton) view.findViewById(R.id.password_clear);
    confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_password);
    confirmPasswordClear = (ImageButton) view.findViewById(R.id.confirm_password_clear);
    tipsView = (TextView) view.findViewById(R.id.tips);
    resetButton = (Button) view.findViewById(R.id.reset_btn);

    changeLayout = view.findViewById(R.id.change_pwd_layout);
    successLayout = view.findViewById(R.id.change_pwd_success_layout);

    resetButton.setOnClickListener(this);
    oldPasswordClear.setOnClickListener(this);
    confirmPasswordClear.setOnClickListener(this);
    passwordClear.setOnClickListener(this);
    oldPasswordInput.addTextChangedListener(textWatcher);
    passwordInput.addTextChangedListener(textWatcher);
    confirmPasswordInput.addTextChangedListener(textWatcher);
    oldPasswordInput.setOnFocusChangeListener(this);
    passwordInput.setOnFocusChangeListener(this);
    confirmPasswordInput.setOnFocusChangeListener(this);
    // Starts disabled because every field is empty; the text watcher enables it later.
    setResetEnabled(false);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.password_clear:
        // setText fires the shared text watcher, so submit is also disabled again.
        passwordInput.setText("");
        passwordClear.setVisibility(View.GONE);
        break;

      case R.id.confirm_password_clear:
        confirmPasswordInput.setText("");
        confirmPasswordClear.setVisibility(View.GONE);
        break;

      case R.id.old_password_clear:
        oldPasswordInput.setText("");
        oldPasswordClear.setVisibility(View.GONE);
        break;

      case R.id.reset_btn:
        submitPasswordChange();
        break;

      case R.id.back:
        // Back closes the hosting activity, not just this fragment.
        getActivity().finish();
        break;
      default:
        break;
    }
  }

  private void submitPasswordChange() {
    final String oldPassword = oldPasswordInput.getText().toString();
    final String password = passwordInput.getText().toString();
    String confirmPassword = confirmPasswordInput.getText().toString();
    // Only the new password goes through the validator. The old one only has to be non-empty,
    // which the disabled button enforces. The first error found is shown and nothing is sent.
    String errorMessage = InputValidator.validatePassword(getActivity(), password);
    if (errorMessage != null) {
      showTips(errorMessage);
    } else if (!TextUtils.equals(password, confirmPassword)) {
      showTips(getString(R.string.tips_password_inconsistency));
    } else {
      final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
      loadingDialog.setMessage(R.string.change_password_tip);
      loadingDialog.show();
      // Both passwords pass through PasswordHelper.encrypt before being put in the request; the
      // email comes from the stored account preferences.
      ChangePwdRequestBean request = new ChangePwdRequestBean(
              PasswordHelper.encrypt(oldPassword), PasswordHelper.encrypt(password));
      request.setEmail(AccountPrefs.getInstance(getActivity()).getEmail());
      // Clears an earlier error before the new attempt.
      showTips("");

      AccountRequests.changePassword(getActivity(), request,
        new ApiCallbacks.Callback2() {
        @Override
        public void onResponse(Object object, boolean fromNetwork) {
          handleResponse((ChangePwdResponseBean) object, fromNetwork);
        }

        public void handleResponse(ChangePwdResponseBean object, boolean fromNetwork) {
          // Only a network result for a fragment that is still attached is handled, and only in
          // that case is the dialog dismissed.
          if (fromNetwork && isAdded()) {
            if (object.isSuccess()) {
              changeLayout.setVisibility(View.GONE);
              successLayout.setVisibility(View.VISIBLE);
            } else {
              // 301: the old password was rejected.
              if (object.getErrorCode() == 301) {
                showOldPasswordTips(getString(R.string.pwd_err_msg));
              } else {
                // Prefers the server's message; a null or empty one falls back to the text mapped
                // from the error code.
                String error = !TextUtils.isEmpty(object.getErrorMsg()) ?
                    object.getErrorMsg() : ErrorMessages.getMessage(object.getErrorCode());
                showTips(error);
              }
            }

            loadingDialog.dismiss();
          }
        }

        @Override
        public void onError(VolleyError error, boolean fromNetwork) {
          if (fromNetwork && isAdded()) {
            loadingDialog.dismiss();
            // An error without a message closes the dialog but leaves the tips unchanged.
            if (error != null && !TextUtils.isEmpty(error.getMessage())) {
              showTips(error.getMessage());
            }
          }
        }
      });
    }
  }

  /**
   * Shared by all three fields, so each keystroke re-reads every field, not just the one that
   * changed. Example: old and new filled with confirm empty gives submit disabled and only two
   * clear buttons shown.
   */
  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String oldPassword = oldPasswordInput.getText().toString();
      String password = passwordInput.getText().toString();
      String confirmPassword = confirmPasswordInput.getText().toString();
      if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(password)
          || TextUtils.isEmpty(confirmPassword)) {
        setResetEnabled(false);
      } else {
        setResetEnabled(true);
      }

      oldPasswordClear.setVisibility(oldPassword.length() > 0 ? View.VISIBLE : View.GONE);
      passwordClear.setVisibility(password.length() > 0 ? View.VISIBLE : View.GONE);
      confirmPasswordClear.setVisibility(confirmPassword.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  private void setResetEnabled(boolean resetEnabled) {
    if (resetEnabled) {
      resetButton.setEnabled(true);
      // The background is swapped along with the enabled flag, so a disabled button also looks
      // gray.
      resetButton.setBackground(getResources().
          getDrawable(R.drawable.btn_white_solid_rect_oval_selector));
    } else {
      resetButton.setEnabled(false);
      resetButton.setBackground(getResources().
          getDrawable(R.drawable.solid_gray_rect_oval_btn_bg_normal));
    }
  }

  private void showTips(String message) {
    tipsView.setText(message);
    // An empty message hides the view, which is how callers clear it.
    tipsView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
  }

  private void showOldPasswordTips(String message) {
    oldPasswordTips.setText(message);
    oldPasswordTips.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    switch (view.getId()) {
      // The general tips are cleared when either new-password field gains or loses focus; the
      // old-password tip is cleared only when that field gains focus.
      case R.id.password:
      case R.id.confirm_password:
        showTips("");
        break;
      case R.id.old_password:
        if (hasFocus) {
          showOldPasswordTips("");
        }
        break;
      default:
        break;
    }
  }
}
