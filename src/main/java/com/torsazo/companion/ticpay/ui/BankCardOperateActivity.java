/*
 * Drives adding a bank card by its number and then activating it with an SMS code. It starts in
 * add mode, or in activate mode for a stored card when the intent carries the activate operation
 * and an aid. Each step posts a CallbackMessages request: 1030 checks the number, 1031 applies for
 * the card, 1033 asks for a code and 1034 activates. Each request targets this activity or its
 * handler, and onMessage routes results to handleResult and errors to handleError by callback_id.
 * A 1030 result feeds the 1031 apply, whose mpanId is saved on the card and kept in mpanId for the
 * later 1033 and 1034 calls. One input field and one Next button serve both modes, and operation
 * decides their formatting, validation and titles.
 */
package com.torsazo.companion.ticpay.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.log.Properties;
import com.unionpay.tsmservice.ble.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.ble.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.ble.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.ble.result.CheckBinCodeResult;
import com.unionpay.tsmservice.ble.result.GetActivityUniteApplyResult;
import com.unionpay.tsmservice.ble.result.GetSMSAuthCodeResult;
import com.unionpay.tsmservice.ble.result.UniteCardActiveResult;

import speech.sdk.AccountPrefs;
import speech.sdk.Analytics2;
import speech.sdk.BankCard;
import speech.sdk.BankCardManager;
import speech.sdk.BankCardStore;
import speech.sdk.BankCardUtils;
import speech.sdk.CallbackMessages;
import speech.sdk.Logger2;
import speech.sdk.ToolBarActivity;
import speech.sdk.WeakHandler;

public class BankCardOperateActivity extends ToolBarActivity
        implements View.OnClickListener, WeakHandler.MessageListener {
    private static final String KEY_APP_AID = "appAid";
    private static final String KEY_OPERATION = "operation";

    /**
     * 用户点击添加的卡片
     */
    private static final int OPERATION_ADD = 0;
    /**
     * 用户需要激活的卡片
     */
    private static final int OPERATION_ACTIVATE = 1;

    /**
     * Request code passed by showBankCardInfo and matched in onActivityResult to go on from adding
     * a card to activating it.
     */
    private static final int REQUEST_OPEN_CARD_APP = 1;

    private TextView title;
    private TextView subtitle;
    private TextView timer;
    private TextView errorTips;
    private View layoutAdd;

    private EditText numberEditText;
    private Button nextButton;

    private int operation;
    /**
     * A value of 60 means no countdown is running; the timer view only resends a code at that
     * value, and updateCountdown sets it back to 60 when it expires.
     */
    private int countdownSeconds = 60;
    /**
     * Fixed from the intent at creation, unlike operation, which onCodeSent can switch to activate
     * later; it only decides how a successful 1034 ends the screen.
     */
    private boolean activateMode;

    private ProgressDialog progressDialog;
    private WeakHandler handler = new WeakHandler(this);
    private BankCard bankCardInfo;
    /**
     * Comes from the stored card in activate mode or from the 1031 apply result in add mode; both
     * the 1033 and 1034 requests send it.
     */
    private String mpanId;
    /**
     * Gates notifyCardAdded, so the add broadcast and store entry happen only after an apply with
     * an mpanId or a RESULT_OK from the card info screen.
     */
    private boolean addSuccess;

    @Override
    public void onMessage(Message msg) {
        // Results can still arrive after finish() has been called; returning here keeps them from
        // touching views or starting screens.
        if (isFinishing()) {
            Logger2.warn("BankCardOperate", "activity is not running.");
            return;
        }
        // what 0 carries a result bundle and 1 an error bundle, both keyed by callback_id. 3 hands
        // arg1 to onCodeSent, and 11 is the countdown tick that this class posts to itself.
        switch (msg.what) {
            case 0:
                handleResult((Bundle) msg.obj);
                break;
            case 1:
                handleError((Bundle) msg.obj);
                break;
            case 3:
                onCodeSent(msg.arg1);
                break;
            case 11:
                updateCountdown();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card_operate);

        hideToolBar();
        Intent intent = getIntent();
        if (intent != null) {
            // With no extra the screen falls back to add mode.
            operation = intent.getIntExtra(KEY_OPERATION, OPERATION_ADD);
            activateMode = (operation == OPERATION_ACTIVATE);
            String aid = intent.getStringExtra(KEY_APP_AID);
            if (!TextUtils.isEmpty(aid)) {
                // The card is looked up only for a non-empty aid; if none is found, mpanId stays
                // null and is sent that way in later requests.
                bankCardInfo = BankCardManager.getInstance().getCard(aid);
                if (bankCardInfo != null) {
                    mpanId = bankCardInfo.mpanId;
                }
            }
        }

        numberEditText = (EditText) findViewById(R.id.number_et);
        layoutAdd = findViewById(R.id.layout_add);
        errorTips = (TextView) findViewById(R.id.error_tips);
        nextButton = (Button) findViewById(R.id.next);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        timer = (TextView) findViewById(R.id.timer);

        // Puts the caret after any existing text.
        numberEditText.setSelection(numberEditText.getText().length());
        numberEditText.addTextChangedListener(cardNumberWatcher);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        timer.setOnClickListener(this);
        // Sets the initial button state, which is disabled for an empty field in both modes.
        updateNextButton();

        // Activate mode asks for the SMS code at once instead of waiting for Next.
        if (operation == OPERATION_ACTIVATE) {
            showActivateInput();
            requestActivateCode();
        } else {
            showCardNumberInput();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping every pending handler message stops the countdown, which otherwise reposts
        // itself each second.
        handler.removeCallbacksAndMessages(null);
        CallbackMessages.getInstance().removeMessages(1028);
        dismissProgress();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close) {
            closeActivity(true);
        } else if (id == R.id.back) {
            closeActivity(false);
        } else if (id == R.id.next) {
            if (operation == OPERATION_ADD) {
                requestOpenCard();
            } else if (operation == OPERATION_ACTIVATE) {
                doActivateCard();
            }
        } else if (id == R.id.timer && countdownSeconds == 60) {
            requestActivateCode();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports a card added during this visit to listeners as the user leaves with back.
        notifyCardAdded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.debug("BankCardOperate", "onActivityResult requestCode = %d ,resultCode = %d ",
                requestCode, resultCode);

        if (requestCode == REQUEST_OPEN_CARD_APP) {
            // RESULT_OK from the card info screen moves straight on to requesting the activation
            // code; any other result clears addSuccess, so later exits do not broadcast.
            if (resultCode == RESULT_OK) {
                addSuccess = true;
                requestActivateCode();
            } else {
                addSuccess = false;
            }
        }
    }

    /**
     * 查询该卡的卡片类型。
     */
    private void requestOpenCard() {
        // getCardNumber strips the spaces the formatter adds, so "6222 0212 3456 7890" is sent as
        // "6222021234567890"; only the masked form is logged or tracked.
        String number = getCardNumber();
        Logger2.info("BankCardOperate", "requestOpenCard cardNumber = " + maskCardNumber(number));
        // The answer returns as callback 1030, either to handleResult or as a "not supported" tip
        // from handleError.
        Message msg = CallbackMessages.createMessage(1030, handler);
        Bundle b = new Bundle();
        b.putString("idNo", number);
        msg.setData(b);
        msg.sendToTarget();

        Properties params = new Properties();
        params.put("bank_number", maskCardNumber(number));
        Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_check_bin_code", params);
    }

    /**
     * 调用控件申请银行卡APP。
     */
    private void requestOpenCardApply(OpenUniteCardApplyActivityWithRiskInfoRequestParams param) {
        Logger2.info("BankCardOperate", "requestOpenCardApply");
        // Its outcome is handled under callback 1031 in handleResult.
        Message msg = CallbackMessages.createMessage(1031, this);
        Bundle b = new Bundle();
        b.putParcelable("param", param);
        msg.setData(b);
        msg.sendToTarget();
        Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_apply_card", null);
    }

    /**
     * 发送获取验证码请求
     * <li>请求到验证码后切换到"输入验证码"界面</li>
     * <li>开始验证码过期倒计时</li>
     */
    private void requestActivateCode() {
        Logger2.info("BankCardOperate", "requestActivateCode mMPanId = " + mpanId);
        // Clearing the field fires the watcher, which disables Next until a code is typed.
        numberEditText.setText("");
        Message msg = CallbackMessages.createMessage(1033, this);
        Bundle b = new Bundle();
        b.putString("mpanId", mpanId);
        msg.setData(b);
        msg.sendToTarget();
        Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_request_active_code", null);
    }

    /**
     * 利用输入框中的数字去验证激活
     */
    private void doActivateCard() {
        String smsAuthCode = numberEditText.getText().toString();
        // Next is enabled only for non-empty text, but the field is checked again here before a
        // request is made.
        if (TextUtils.isEmpty(smsAuthCode)) {
            return;
        }
        showProgress(getString(R.string.ticpay_waiting));
        // The code is cleared before sending, so a rejected code must be retyped; the progress
        // dialog closes on either the 1034 result or its error.
        numberEditText.setText("");
        Logger2.info("BankCardOperate", "doActivateCard mpanId = " + mpanId);
        Message msg = CallbackMessages.createMessage(1034, handler);
        Bundle b = new Bundle();
        b.putString("smsAuthCode", smsAuthCode);
        b.putString("mpanId", mpanId);
        msg.setData(b);
        msg.sendToTarget();
        Analytics2.getInstance().trackClick(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_active_card", null);
    }

    /**
     * 处理发卡机构信息查询 {@link CheckBinCodeResult} [1030],
     * 发卡申请，结果为 {@link GetActivityUniteApplyResult} [1031],
     * 获取验证码 {@link GetSMSAuthCodeResult} [1033],
     * 发卡 {@link UniteCardActiveResult} [1034]
     */
    private void handleResult(Bundle resultBundle) {
        int callbackId = resultBundle.getInt("callback_id");
        String result = "Code:" + resultBundle.getString("errorCode")
                + "\nResult:" + resultBundle.getParcelable("result")
                + "\nCallbackId:" + callbackId;
        Logger2.error("BankCardOperate", "onResult: " + result);

        if (callbackId == 1030) {
            // 发卡机构信息查询结果
            CheckBinCodeResult checkBincode = (CheckBinCodeResult) resultBundle.get("result");
            CheckBinCodeInfo checkbininfo = checkBincode.getCheckBinCodeInfo();
            String bankName = checkbininfo.getBankName();
            String cardType = checkbininfo.getCardType();
            Logger2.info("BankCardOperate", "银行机构名称: " + checkbininfo.getBankName());
            Logger2.info("BankCardOperate", "卡片类型: " + checkbininfo.getCardType());
            Logger2.info("BankCardOperate", "银行协议url后缀: " + checkbininfo.getTCUrl());
            Logger2.info("BankCardOperate", "发卡行图标URL: " + checkbininfo.getIssuerUrl());

            //银行卡申请需要的参数
            OpenUniteCardApplyActivityWithRiskInfoRequestParams params =
                    new OpenUniteCardApplyActivityWithRiskInfoRequestParams();
            params.setSpan(getCardNumber());
            params.setBankName(bankName);
            params.setTCUrl(checkbininfo.getTCUrl());
            params.setCardType(cardType);
            AccountPrefs accountPrefs = AccountPrefs.getInstance(this);
            params.setCaptureMethod(2);
            params.setFullDeviceNumber(accountPrefs.getDeviceNumber());
            params.setChntUsrId(accountPrefs.getUserId());

            bankCardInfo = new BankCard();
            bankCardInfo.providerName = checkbininfo.getBankName();
            bankCardInfo.cardType = cardType;
            requestOpenCardApply(params);
        } else if (callbackId == 1031) {
            // 申请结果
            GetActivityUniteApplyResult applyResult = (GetActivityUniteApplyResult) resultBundle.get("result");
            AppUniteApplyRecord record = applyResult.getApplyResult();
            String mpanId = record.getMPanId();
            // An apply result without an mpanId is dropped: the card is not saved, addSuccess is
            // unchanged and no screen opens.
            if (!TextUtils.isEmpty(mpanId)) {
                Logger2.info("BankCardOperate", "实体卡号：" + maskCardNumber(record.getSPan()));
                Logger2.info("BankCardOperate", "申卡结果：" + record.getResult());
                Logger2.info("BankCardOperate", "mpanid：" + record.getMPanId());
                Logger2.info("BankCardOperate", "设备卡号：" + record.getMPan());
                Logger2.info("BankCardOperate", "appid：" + record.getAppId());
                Logger2.info("BankCardOperate", "卡片图标：" + record.getAppIcon());

                // add
                if (bankCardInfo != null) {
                    bankCardInfo.aid = record.getAppId();
                    bankCardInfo.mpanId = mpanId;
                    bankCardInfo.status = "03";
                    bankCardInfo.pan = record.getMPan();
                    bankCardInfo.iconUrl = record.getAppIcon();
                    bankCardInfo.span = record.getSPan();
                    BankCardManager.getInstance().saveCard(bankCardInfo);
                }

                // Copies the local value into the field that shadows it, so 1033 and 1034 use the
                // new card's id.
                this.mpanId = mpanId;
                addSuccess = true;
                // Opens the card info screen for a result; a RESULT_OK there leads through
                // onActivityResult to requestActivateCode.
                showBankCardInfo(bankCardInfo);
            }
        } else if (callbackId == 1033) {
            // 激活短信验证码结果
            GetSMSAuthCodeResult smSAuthCode = (GetSMSAuthCodeResult) resultBundle.get("result");
            Logger2.info("BankCardOperate", "auth code expire node: "
                    + smSAuthCode.getSmsAuthCode().getExpireNote());
            // Starts the countdown; the first tick runs at once and shows the full 60 seconds.
            handler.sendEmptyMessage(11);
        } else if (callbackId == 1034) {
            dismissProgress();
            UniteCardActiveResult activeResult = (UniteCardActiveResult) resultBundle.get("result");
            Logger2.info("BankCardOperate", "activeResult: " + activeResult.getActiveResult());
            if (bankCardInfo != null) {
                // The status is set before closeActivity runs so that notifyCardAdded broadcasts
                // and stores the new value.
                bankCardInfo.status = "01";
            }

            // A screen started to add a card goes on to the payment center; a screen started to
            // activate an existing card returns RESULT_OK to its caller. The success event below
            // is still tracked after finish().
            if (!activateMode) {
                closeActivity(true);
            } else {
                setResult(RESULT_OK);
                finish();
            }

            if (bankCardInfo == null) {
                return;
            }
            Properties params = new Properties();
            params.put("mpan_id", bankCardInfo.mpanId);
            params.put("mpan", maskCardNumber(bankCardInfo.pan));
            params.put("span", maskCardNumber(bankCardInfo.span));
            params.put("bank_name", bankCardInfo.providerName);
            Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                    "ticpay_bank_open_card_success", params);
        }
    }

    private void handleError(Bundle resultBundle) {
        String errorCode = resultBundle.getString("errorCode");
        String errorDesc = resultBundle.getString("errorDesc");
        int callbackId = resultBundle.getInt("callback_id");
        Logger2.info("BankCardOperate", "errorCode: " + errorCode
                + ", errorDesc: " + errorDesc + ", callbackId: " + callbackId);
        // Errors from 1030 and 1034 appear as a tip under the field, which updateNextButton clears
        // on the next edit. Any other callback shows a system error that carries the code and
        // description.
        if (callbackId == 1030) {
            dismissProgress();
            errorTips.setText(R.string.ticpay_card_not_support);
        } else if (callbackId == 1034) {
            dismissProgress();
            errorTips.setText(R.string.ticpay_error_activate_code);
        } else {
            addSuccess = false;
            notifyCardAdded();

            dismissProgress();
            showMessage(getString(R.string.ticpay_system_error, errorCode, errorDesc));
        }
    }

    private void onCodeSent(int type) {
        // Only a 1033 notice switches to the code view. Setting operation first makes Next call
        // doActivateCard, stops the watcher from grouping digits and lets updateTitles show the
        // timer.
        if (type == 1033) {
            operation = OPERATION_ACTIVATE;
            showActivateInput();
        }
    }

    private void notifyCardAdded() {
        // Runs from back, close and error paths, and sends the aid and status as a local broadcast
        // before adding the card to BankCardStore.
        if (addSuccess) {
            Logger2.info("BankCardOperate", "success add bank card, aid = " + bankCardInfo.aid);
            Intent intent = new Intent("action.ADD_BANK_CARD");
            intent.putExtra(KEY_APP_AID, bankCardInfo.aid);
            intent.putExtra("status", bankCardInfo.status);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            BankCardStore.addCard(bankCardInfo);
        }
    }

    private void closeActivity(boolean addNewCard) {
        notifyCardAdded();
        finish();
        // Only the close path leads to the payment center; CLEAR_TOP removes the activities above
        // an instance of it that is already in the task.
        if (addNewCard) {
            Intent intent = new Intent(this, PaymentCenterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private String getCardNumber() {
        return numberEditText.getText().toString().replace(" ", "");
    }

    private void updateNextButton() {
        // Clearing here on every call means any tip set by handleError disappears as soon as the
        // user edits the field.
        errorTips.setText("");
        String number = getCardNumber();
        // Add mode needs a number that BankCardUtils.isValidCardNumber accepts, while activate
        // mode accepts any non-empty code.
        boolean enable = (operation == OPERATION_ADD && BankCardUtils.isValidCardNumber(number))
                || (operation == OPERATION_ACTIVATE && !TextUtils.isEmpty(number));
        if (enable) {
            nextButton.setBackgroundResource(R.drawable.btn_blue_solid_rect_oval_selector);
            nextButton.setEnabled(true);
        } else {
            nextButton.setBackgroundResource(R.drawable.solid_gray_rect_oval_btn_bg_normal);
            nextButton.setEnabled(false);
        }
    }

    private void updateCountdown() {
        // From 60 each tick shows the value, decrements it and posts the next tick a second later.
        // After 1 is shown the value is 0, so the next tick shows the resend text and resets to
        // 60, which enables resending.
        if (countdownSeconds > 0) {
            timer.setText(String.format(
                    getResources().getString(R.string.ticpay_activate_code_remain_time), countdownSeconds));
            countdownSeconds--;
            handler.sendEmptyMessageDelayed(11, 1000);
        } else {
            handler.removeMessages(11);
            timer.setText(R.string.ticpay_resend_activate_code);
            countdownSeconds = 60;
        }
    }

    private void showCardNumberInput() {
        layoutAdd.setVisibility(View.VISIBLE);
        updateTitles();
        Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_input_card_number", null);
    }

    private void showActivateInput() {
        // This matches showCardNumberInput except for the tracked event; both rely on operation
        // being set before updateTitles reads it.
        layoutAdd.setVisibility(View.VISIBLE);
        updateTitles();
        Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_input_active_code", null);
    }

    private void updateTitles() {
        boolean isAdd = (operation == OPERATION_ADD);
        title.setText(isAdd ? R.string.ticpay_add_bank_card_title : R.string.ticpay_title_activate);
        subtitle.setText(isAdd ? R.string.ticpay_please_input_card_number : R.string.ticpay_subtitle_activate);
        // The timer, which also acts as the resend button, is visible only while a code is
        // entered.
        timer.setVisibility(isAdd ? View.GONE : View.VISIBLE);
    }

    private void showProgress(String message) {
        // Created once and reused; it cannot be cancelled, so the user waits for the activation
        // answer.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 帮助用户返回到银行卡应用查看自己的卡片。
     */
    private void showBankCardInfo(BankCard card) {
        Intent intent = new Intent(this, BankCardInfoActivity.class);
        // Passes the aid of the card just applied for; the caller must give a non-null card.
        intent.putExtra(KEY_APP_AID, card.aid);
        intent.putExtra("downloading", true);
        startActivityForResult(intent, REQUEST_OPEN_CARD_APP);
    }

    private final TextWatcher cardNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only card numbers are regrouped; activation codes are kept exactly as typed.
            if (operation == OPERATION_ADD) {
                // Detaching first stops the setText below from calling afterTextChanged again
                // without end.
                numberEditText.removeTextChangedListener(this);
                String text = formatCardNumber(editable.toString());
                numberEditText.setText(text);
                // After reformatting, the caret moves to the end, since inserted spaces change the
                // length.
                numberEditText.setSelection(text.length());
                numberEditText.addTextChangedListener(this);
            }
            updateNextButton();
        }
    };

    private static String formatCardNumber(String number) {
        // Spaces are removed first, then one is inserted at index 4, 9, 14 and so on. For example,
        // "6222021234567890" becomes "6222 0212 3456 7890"; "1234" gets no trailing space and
        // "12345" becomes "1234 5".
        StringBuilder builder = new StringBuilder(number.replaceAll(" ", ""));
        for (int i = 4; i < builder.length(); i += 5) {
            builder.insert(i, " ");
        }
        return builder.toString();
    }

    /**
     * 日志及统计中只保留卡号后四位
     */
    private static String maskCardNumber(String number) {
        // Null or short input never shows any digits: "123" gives "****", while "6222021234567890"
        // gives "****7890".
        if (number == null || number.length() <= 4) {
            return "****";
        }
        return "****" + number.substring(number.length() - 4);
    }
}
