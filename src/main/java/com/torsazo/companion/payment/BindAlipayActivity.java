/*
 * Runs the Alipay password-free binding flow as a screen made only of dialogs, and reports the
 * outcome to its caller through the activity result. onCreate opens a confirm dialog. Its submit
 * either asks the backend for a signing redirect, when Alipay is installed, or offers the install
 * page; a successful redirect hands control to the Alipay app. When the user comes back, onRestart
 * uses the awaitingResult flag to run one status query. Its answer is saved to CompanionSetting
 * and shown as a success, failure or retry dialog, and all these dialogs share the single dialog
 * field.
 */
package com.torsazo.companion.payment;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.AlipayUtils;
import speech.sdk.ApiCallbacks;
import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.OldTracker;

/**
 * 1.点击显示二次弹窗
 * 2.点击确认，请求后台签约地址
 * 3.唤醒支付宝签约
 * 4.返回后，查询签约结果
 */
public class BindAlipayActivity extends BaseActivity {

    /**
     * The one dialog the activity currently owns; every show method overwrites it, so
     * dismissDialog can only reach the latest one.
     */
    private ConfirmDialog dialog;
    /**
     * True only between launching the Alipay app with a redirect URL and the next onRestart, so
     * coming back from other screens does not start a status check.
     */
    private boolean awaitingResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is ever set here; the user only sees dialogs.
        hideToolBar();
        showAlipayBindDialog();
    }

    private void showSetupPaymentDialog() {
        // Closes the bind confirm dialog that led here before the install prompt replaces it.
        dismissDialog();
        dialog = AlipayUtils.buildInstallAlipayDialog(this);
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dismissDialog();
                finishWithResult(Activity.RESULT_CANCELED);
            }

            @Override
            public void onSubmit() {
                dismissDialog();
                AlipayUtils.openAlipayWebsite(BindAlipayActivity.this);
                // Both buttons finish with RESULT_CANCELED, because no binding took place even
                // when the install page was opened.
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
        dialog.show();
    }

    private void showAlipayBindDialog() {
        dialog = AlipayUtils.buildNoPwdBindDialog(this);
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dismissDialog();
                finishWithResult(Activity.RESULT_CANCELED);
            }

            @Override
            public void onSubmit() {
                // Without Alipay the backend request is skipped and the install prompt is shown
                // instead.
                if (AlipayUtils.isAlipayInstalled(BindAlipayActivity.this)) {
                    requestBindAlipay();
                } else {
                    showSetupPaymentDialog();
                }
            }
        });
        dialog.show();
    }

    private void requestBindAlipay() {
        dismissDialog();
        showProgressDialog(R.string.bind_alipay_no_pwd_request);
        // On success the response carries redirectUrl, which is handed to the Alipay app. A
        // non-success response or a network error both end in the same request-failed dialog,
        // whose submit closes the activity as canceled.
        AlipayUtils.bindAlipay(this, new ApiCallbacks.Callback2<BindPaymentResponseBean>() {
            @Override
            public void onResponse(BindPaymentResponseBean response, boolean fromCache) {
                dismissDialog();
                if (response.isSuccess()) {
                    // Set before leaving for Alipay so that onRestart, which runs when this
                    // activity returns to the foreground, knows a result must be checked.
                    awaitingResult = true;
                    AlipayUtils.openAlipayApp(BindAlipayActivity.this, response.redirectUrl);
                } else {
                    showFailDialog(R.string.bind_alipay_no_pwd_request_fail, R.string.request_fail);
                }
            }

            @Override
            public void onError(VolleyError error, boolean fromCache) {
                dismissDialog();
                showFailDialog(R.string.bind_alipay_no_pwd_request_fail, R.string.request_fail);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (awaitingResult) {
            // Cleared before the query so a later restart does not send a second check; retries go
            // through the check-fail dialog instead.
            awaitingResult = false;
            showProgressDialog(R.string.bind_checking);
            checkBindStatus();
        }
    }

    private void checkBindStatus() {
        // On a success response the server's isOpen value is tracked, written to CompanionSetting
        // for the calling screen to read, and then shown. A failed response or an error offers
        // close or retry.
        AlipayUtils.checkAlipayBinding(BindAlipayActivity.this, new ApiCallbacks.Callback2<CheckBindPaymentResponse>() {
            @Override
            public void onResponse(CheckBindPaymentResponse response, boolean fromCache) {
                dismissDialog();
                if (response.isSuccess()) {
                    OldTracker.getInstance().trackPaymentSwitch("aliPay", response.isOpen);
                    CompanionSetting.setAliPayNoPwd(response.isOpen);
                    showBindResult(response.isOpen);
                } else {
                    showCheckFailDialog();
                }
            }

            @Override
            public void onError(VolleyError error, boolean fromCache) {
                dismissDialog();
                showCheckFailDialog();
            }
        });
    }

    /**
     * Only the submit button of the success dialog leaves the activity, with RESULT_OK. Its cancel
     * only closes the dialog.
     */
    private void showBindResult(boolean result) {
        dismissDialog();
        // isOpen false means the query worked but no binding exists; that failure dialog closes
        // the activity as canceled.
        if (!result) {
            showFailDialog(R.string.bind_alipay_no_pwd_fail, R.string.bind_fail);
        } else {
            dialog = new ConfirmDialog(this);
            dialog.setTitleAndDesc(R.string.bind_alipay_no_pwd_success_title, R.string.bind_alipay_no_pwd_success_desc);
            dialog.setSubmitText(getString(R.string.bind_alipay_no_pwd_success_title));
            dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onSubmit() {
                    finishWithResult(Activity.RESULT_OK);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shown when the status query itself failed, not when it reported no binding. Close finishes
     * as canceled, and retry queries again, so it can repeat until a query succeeds or the user
     * closes.
     */
    private void showCheckFailDialog() {
        dismissDialog();
        dialog = new ConfirmDialog(this);
        dialog.setTitleAndDesc(R.string.bind_check_fail_title, R.string.bind_check_fail_desc);
        dialog.setButtonTexts(getString(R.string.bind_check_fail_close),
                getString(R.string.bind_check_fail_retry));
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dismissDialog();
                finishWithResult(Activity.RESULT_CANCELED);
            }

            @Override
            public void onSubmit() {
                // showProgressDialog dismisses this dialog before showing the progress message.
                showProgressDialog(R.string.bind_checking);
                checkBindStatus();
            }
        });
        dialog.show();
    }

    /**
     * Shared failure notice whose only exit is submit, which closes the activity as canceled;
     * cancel does nothing here.
     */
    private void showFailDialog(int title, int desc) {
        dismissDialog();
        dialog = new ConfirmDialog(this);
        dialog.setTitleAndDesc(title, desc);
        dialog.setSubmitText(getString(R.string.dialog_optimise_cancel));
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
        dialog.show();
    }

    /**
     * Uses a ConfirmDialog with only a message as a busy indicator; it stays up until a callback
     * calls dismissDialog or another show method replaces it.
     */
    private void showProgressDialog(int messageResId) {
        dismissDialog();
        dialog = new ConfirmDialog(BindAlipayActivity.this);
        dialog.setMessage(messageResId);
        dialog.show();
    }

    /**
     * Only hides the dialog and keeps the reference; a second call finds it not showing and does
     * nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Sets the code the calling activity receives in onActivityResult, then closes this screen.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
