/*
 * Shows the payment method page with one Alipay password-free switch and keeps it in step with the
 * server. The switch first shows the value cached in CompanionSetting. A status query on create
 * then overwrites both the cache and the switch, or on failure swaps the content for an error view
 * that retries on tap. Turning the switch on launches BindAlipayActivity for a result and rereads
 * the cache when it returns. Turning it off asks for confirmation and sends an unbind request; a
 * cancelled or failed unbind puts the switch back on, and a missing Alipay app turns it back off.
 */
package com.torsazo.companion.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.ToggleButton;
import com.torsazo.log.Properties;

import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.AlipayUtils;
import speech.sdk.ApiCallbacks;
import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.OldTracker;

/**
 * Payment method setting page.
 */
public class BindPaymentMethodActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Lets onActivityResult recognise the return from BindAlipayActivity.
     */
    private static final int REQUEST_AUTHORIZE_CODE = 123;
    /**
     * The one dialog the page owns; each show method dismisses and replaces it.
     */
    private ConfirmDialog dialog;

    private View contentView;
    private View errorView;
    private ToggleButton toggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        initViews();

        showProgressDialog(R.string.bind_checking);
        checkBindStatus();
    }

    private void initViews() {
        setTitle(R.string.payment_method);

        contentView = findViewById(R.id.content_view);
        errorView = findViewById(R.id.layout_error);
        errorView.setOnClickListener(this);

        toggle = (ToggleButton) findViewById(R.id.switch_alipay);
        // Shows the cached setting right away, before the server check started in onCreate
        // answers.
        updateToggleState();
        toggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // Reported with the value the user asked for, before any check, so attempts that
                // are later reverted are still counted.
                reportPaymentSwitch("aliPay", on);
                if (on) {
                    startAlipayBinding();
                } else {
                    showUnbindDialog();
                }
            }
        });
    }

    private void updateToggleState() {
        if (CompanionSetting.getAliPayNoPwd()) {
            toggle.setToggleOn();
        } else {
            toggle.setToggleOff();
        }
    }

    private void startAlipayBinding() {
        // First check if alipay app is installed.
        if (!AlipayUtils.isAlipayInstalled(BindPaymentMethodActivity.this)) {
            // The switch has already gone on, so it is turned back off before the install prompt
            // appears.
            toggle.setToggleOff();
            showBindRequiredDialog();
            return;
        }

        // Start to bind
        Intent intent = new Intent(this, BindAlipayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // BindAlipayActivity saves the server's answer to CompanionSetting, which onActivityResult
        // rereads.
        startActivityForResult(intent, REQUEST_AUTHORIZE_CODE);
    }

    private void checkBindStatus() {
        AlipayUtils.checkAlipayBinding(BindPaymentMethodActivity.this, new ApiCallbacks.Callback2<CheckBindPaymentResponse>() {
            @Override
            public void onResponse(CheckBindPaymentResponse response, boolean fromCache) {
                dismissDialog();
                if (response.isSuccess()) {
                    showContent();
                    // The server value replaces the cached one, so later updateToggleState calls
                    // reflect it.
                    CompanionSetting.setAliPayNoPwd(response.isOpen);
                    if (response.isOpen) {
                        toggle.setToggleOn();
                    } else {
                        toggle.setToggleOff();
                    }
                } else {
                    // A non-success answer is handled like a network error: the content is hidden
                    // and the error view, which retries on tap, is shown.
                    showError();
                }
            }

            @Override
            public void onError(VolleyError error, boolean fromCache) {
                dismissDialog();
                showError();
            }
        });
    }

    private void showUnbindDialog() {
        dismissDialog();
        dialog = new ConfirmDialog(this);
        dialog.setTitleAndDesc(R.string.unbind_alipay_no_pwd_title, R.string.unbind_alipay_no_pwd_desc);
        dialog.setButtonTexts(getString(R.string.dialog_cancel), getString(R.string.dialog_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                // Cancel means the user keeps the binding, so the switch they just turned off goes
                // back on.
                toggle.setToggleOn();
                dismissDialog();
            }

            @Override
            public void onSubmit() {
                dismissDialog();
                unbindAlipay();
            }
        });
        dialog.show();
    }

    private void unbindAlipay() {
        showProgressDialog(R.string.unbind_alipay_no_pwd);

        // Unbinds the current account's wwid. On success the cache is cleared and a notice is
        // shown; otherwise the switch returns to on.
        UnbindPaymentBean request = new UnbindPaymentBean();
        request.type = "aliPay";
        request.wwid = AccountPrefs.getInstance(this).getWwid();
        AccountRequests.send(BindPaymentMethodActivity.this, request, new ApiCallbacks.Callback2<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean fromCache) {
                dismissDialog();

                if (response.isSuccess()) {
                    // showFailDialog is used here only for its one-button layout; it shows the
                    // success title and text.
                    showFailDialog(R.string.unbind_alipay_no_pwd_success_title, R.string.unbind_alipay_no_pwd_success_desc);
                    toggle.setToggleOff();
                    CompanionSetting.setAliPayNoPwd(false);
                } else {
                    toggle.setToggleOn();
                    showFailDialog(R.string.unbind_alipay_no_pwd_fail, R.string.request_fail);
                }
            }

            @Override
            public void onError(VolleyError error, boolean fromCache) {
                toggle.setToggleOn();
                dismissDialog();
                showFailDialog(R.string.unbind_alipay_no_pwd_fail, R.string.request_fail);
            }
        });
    }

    /**
     * Unlike the same prompt in BindAlipayActivity, neither button leaves this page.
     */
    private void showBindRequiredDialog() {
        dismissDialog();
        dialog = AlipayUtils.buildInstallAlipayDialog(this);
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dismissDialog();
            }

            @Override
            public void onSubmit() {
                dismissDialog();
                AlipayUtils.openAlipayWebsite(BindPaymentMethodActivity.this);
            }
        });
        dialog.show();
    }

    /**
     * A message-only ConfirmDialog serves as the busy indicator until a callback dismisses it.
     */
    private void showProgressDialog(int messageResId) {
        dismissDialog();
        dialog = new ConfirmDialog(BindPaymentMethodActivity.this);
        dialog.setMessage(messageResId);
        dialog.show();
    }

    /**
     * One-button notice whose submit only closes it; unlike the bind screen's version, it never
     * finishes the page.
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
            }
        });
        dialog.show();
    }

    /**
     * Hides the current dialog if it is showing; the reference is kept.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showContent() {
        contentView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showError() {
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void reportPaymentSwitch(String name, boolean status) {
        Properties props = new Properties();
        props.put("type", name);
        // status is "0" when the switch is turned on and "1" when it is turned off.
        props.put("status", status ? "0" : "1");
        OldTracker.getInstance().trackClickWithProperties("paymeny_switch_clicked", props);
    }

    @Override
    public void onClick(View v) {
        // Only the error view registers this listener; tapping it repeats the status check.
        if (v.getId() == R.id.layout_error) {
            showProgressDialog(R.string.bind_checking);
            checkBindStatus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_AUTHORIZE_CODE == requestCode) {
            // The result code is ignored; the switch is rebuilt from CompanionSetting, which the
            // bind screen updates when its status check succeeds.
            updateToggleState();
        }
    }
}
