package speech.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.torsazo.wear.msgproxy.MessageProxyClient;
import com.unionpay.tsmservice.ble.UPTsmBleAddon;
import com.unionpay.tsmservice.ble.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;

/**
 * Runs the bank-card requests. A request is a message whose what is its callback id and whose
 * data holds its arguments; its answer goes to the handler given when it was made: what 0 with
 * "callback_id" and "result", or what 1 with "callback_id", "errorCode" and "errorDesc". An
 * activation-code request (1033) first sends what 3 with arg1 1033 once the code is texted.
 * Ids: 4001 the watch's TSM parameters ("param", asked on /ticpay/device_info), 1000 TSM init,
 * 1015 default card, 1030 BIN check ("idNo"), 1031 card application ("param"), 1032 card list,
 * 1033 activation code ("mpanId"), 1034 activation ("mpanId", "smsAuthCode"), 1036 delete
 * ("mpanId"), 1037 supported card types.
 */
public class CallbackMessages extends Handler {
    private static final String PATH_DEVICE_INFO = "/ticpay/device_info";
    private static CallbackMessages instance;

    private CallbackMessages() {
        super(Looper.getMainLooper());
    }

    public static synchronized CallbackMessages getInstance() {
        if (instance == null) {
            instance = new CallbackMessages();
        }
        return instance;
    }

    /** A request with callback id id, answered to handler; send it with sendToTarget. */
    public static Message createMessage(int id, Handler handler) {
        return Message.obtain(getInstance(), id, handler);
    }

    public static Message createMessage(int id, WeakHandler.MessageListener listener) {
        return createMessage(id, new WeakHandler(listener));
    }

    public static Message obtain(int id, Handler handler) {
        return createMessage(id, handler);
    }

    @Override
    public void handleMessage(Message msg) {
        final Handler reply = (Handler) msg.obj;
        final int id = msg.what;
        Bundle data = msg.getData();
        UPTsmBleAddon tsm = UPTsmBleAddon.getInstance(AppContext.get());
        UPTsmBleAddon.Callback answer = answer(reply, id);
        BankCardManager manager = BankCardManager.getInstance();
        switch (id) {
            case 4001:
                requestDeviceInfo(reply);
                break;
            case 1000:
                tsm.init(manager.getMerchantId(), manager.getAppKey(), answer);
                break;
            case 1015:
                tsm.getDefaultCard(answer);
                break;
            case 1030:
                tsm.checkBinCode(data.getString("idNo"), answer);
                break;
            case 1031:
                tsm.openUniteCardApplyActivityWithRiskInfo(
                        (OpenUniteCardApplyActivityWithRiskInfoRequestParams) data.getParcelable("param"), answer);
                break;
            case 1032:
                tsm.getUniteAppList(answer);
                break;
            case 1033:
                tsm.getSMSAuthCode(data.getString("mpanId"), new UPTsmBleAddon.Callback() {
                    @Override
                    public void onResult(Parcelable result) {
                        reply.obtainMessage(3, id, 0).sendToTarget();
                        answer(reply, id).onResult(result);
                    }

                    @Override
                    public void onError(String errorCode, String errorDesc) {
                        answer(reply, id).onError(errorCode, errorDesc);
                    }
                });
                break;
            case 1034:
                tsm.uniteCardActive(data.getString("mpanId"), data.getString("smsAuthCode"), answer);
                break;
            case 1036:
                tsm.appDelete(data.getString("mpanId"), answer);
                break;
            case 1037:
                tsm.getSupportedCardTypeList(answer);
                break;
            default:
                answer.onError("-1", "unknown request " + id);
                break;
        }
    }

    private static UPTsmBleAddon.Callback answer(final Handler reply, final int id) {
        return new UPTsmBleAddon.Callback() {
            @Override
            public void onResult(Parcelable result) {
                Bundle bundle = new Bundle();
                bundle.putInt("callback_id", id);
                bundle.putParcelable("result", result);
                reply.obtainMessage(0, bundle).sendToTarget();
            }

            @Override
            public void onError(String errorCode, String errorDesc) {
                Bundle bundle = new Bundle();
                bundle.putInt("callback_id", id);
                bundle.putString("errorCode", errorCode);
                bundle.putString("errorDesc", errorDesc);
                reply.obtainMessage(1, bundle).sendToTarget();
            }
        };
    }

    /** Asks the watch for its TSM parameters; its answer on the same path is the result. */
    private static void requestDeviceInfo(final Handler reply) {
        if (!MessageProxyClient.getInstance().isProxyServiceConnected()) {
            answer(reply, 4001).onError("-1", "watch not connected");
            return;
        }
        MessageProxyClient.getInstance().addListener(new MessageProxyClient.MessageListener() {
            @Override
            public void onMessageReceived(String nodeId, String path, byte[] data) {
                if (PATH_DEVICE_INFO.equals(path)) {
                    MessageProxyClient.getInstance().removeListener(this);
                    Bundle bundle = new Bundle();
                    bundle.putInt("callback_id", 4001);
                    bundle.putByteArray("param", data);
                    reply.obtainMessage(0, bundle).sendToTarget();
                }
            }
        });
        MessageProxyClient.getInstance().sendMessage(PATH_DEVICE_INFO, new byte[]{1});
    }
}
