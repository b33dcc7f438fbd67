/*
 * Static helpers for the Alipay flow: they detect whether the Alipay app is installed, ask the
 * backend whether the current account has Alipay bound, request a binding, build two confirm
 * dialogs and launch either the Alipay app or its website. Both backend calls fill a request bean
 * with the same payment type and the wwid stored in AccountPrefs, then pass it to AccountRequests,
 * whose callback gets the response. No state is kept between calls.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsazo.companion.R;
import com.torsazo.companion.payment.BindPaymentBean;
import com.torsazo.companion.payment.BindPaymentResponseBean;
import com.torsazo.companion.payment.CheckBindPaymentBean;
import com.torsazo.companion.payment.CheckBindPaymentResponse;

import java.net.URLEncoder;

public class AlipayUtils {

    // 查看支付宝是否安装
    public static boolean isAlipayInstalled(Context context) {
        // Detection is by the Alipay package name alone, through AppInstallUtils.
        return AppInstallUtils.isInstalled(context, "com.eg.android.AlipayGphone");
    }

    // 检查支付宝是否绑定
    public static void checkAlipayBinding(Activity activity,
            ApiCallbacks.Callback2<CheckBindPaymentResponse> callback) {
        CheckBindPaymentBean checkBindPayment = new CheckBindPaymentBean();
        // The same type string is sent by bindAlipay, so the check and the bind refer to the same
        // payment kind.
        checkBindPayment.type = "aliPay";
        checkBindPayment.wwid = AccountPrefs.getInstance(activity).getWwid();
        AccountRequests.checkBindPayment(activity, checkBindPayment, callback);
    }

    // 绑定提醒
    public static ConfirmDialog buildNoPwdBindDialog(Context context) {
        // The dialog is returned without being shown, so the caller wires the buttons and calls
        // show; the first button cancels and the second carries the binding text.
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitleAndDesc(R.string.bind_alipay_no_pwd_title, R.string.bind_alipay_no_pwd_desc);
        dialog.setButtonTexts(
                context.getString(R.string.dialog_cancel),
                context.getString(R.string.bind_alipay_no_pwd_btn));

        return dialog;
    }

    // 绑定支付宝
    public static void bindAlipay(Activity activity,
            ApiCallbacks.Callback2<BindPaymentResponseBean> callback) {
        BindPaymentBean bean = new BindPaymentBean();
        bean.type = "aliPay";
        bean.wwid = AccountPrefs.getInstance(activity).getWwid();
        AccountRequests.bindPayment(activity, bean, callback);
    }

    // 打开支付宝
    public static void openAlipayApp(Context context, String accountRequestToken) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The token is URL-encoded because it travels as the value of the url query parameter; the
        // one-argument encode uses the platform default charset. startActivity throws
        // ActivityNotFoundException when nothing handles the alipays scheme, so check
        // isAlipayInstalled first.
        intent.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url="
                + URLEncoder.encode(accountRequestToken)));
        context.startActivity(intent);
    }

    // 安装提醒
    public static ConfirmDialog buildInstallAlipayDialog(Context context) {
        // Built like buildNoPwdBindDialog but with install texts; it is likewise not shown here.
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitleAndDesc(R.string.alipay_install_title, R.string.alipay_install_desc);
        dialog.setButtonTexts(
                context.getString(R.string.cancel),
                context.getString(R.string.alipay_install_confirm));

        return dialog;
    }

    // 打开支付宝官网
    public static void openAlipayWebsite(Context context) {
        // Hands the web page to whatever app handles ACTION_VIEW for https, usually a browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://mobile.alipay.com/index.htm"));
        context.startActivity(intent);
    }

}
