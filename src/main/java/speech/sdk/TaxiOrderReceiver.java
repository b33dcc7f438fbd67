/*
 * Drives a taxi-ordering flow between the watch and a remote order service. receiveMessage reads a
 * TaxiContext from the message and, based on its status and step, answers the watch, opens the
 * confirm-code screen, or queues a cancel or create request on the application's Volley queue. A
 * successful create starts polling the order state every two seconds. Polling stops when a driver
 * is found, when a reply is anything other than a wait, when this instance cancels, or after 90
 * seconds. Every reply goes to the watch on one path as JSON built by toOrderMessage.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.ConfirmCodeActivity;
import com.torsazo.ticwear.apps.taxi.TaxiContext;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 下单消息的消息接收器
 * 与Onebox直接交互的主要接收器
 */
public class TaxiOrderReceiver implements MessageTargetReceiver {

    /**
     * Set by cancelOrder, reset by createOrder and read by checkOrderStatus before each poll.
     * Because it lives on this instance, a cancel stops polling only when it reaches the same
     * receiver instance that created the order.
     */
    private boolean canceled = false;

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        TaxiContext statusInfo = (TaxiContext) messageContext.getParam().getValue();
        AppLog.i("TaxiMessageReceiver", "receive message: " + JsonParser.toJsonString(statusInfo));

        // 处理同步回调，表明中转服务器上可能有问题
        if (!"success".equals(statusInfo.status)) {
            // A non-success status is reported to the watch as step 9 with the context's error
            // message, and the step is not examined. Step 9 carries an errmsg at every place this
            // class sends it.
            AppLog.i("TaxiMessageReceiver", "error onebox response");

            Map<String, String> params = new HashMap<>();
            params.put("errmsg", statusInfo.errMsg);
            TransmitionClient.getInstance().sendMessage(
                    "/taxi/create_order",
                    toOrderMessage(9, params)
            );
            return;
        }

        final Context context = messageContext.getContext();
        // Steps 7, 1 and 2 only answer the watch, with step 2 also opening the code screen. Step
        // 11 cancels, step 10 creates, and any other step is just logged.
        if (7 == statusInfo.step) {
            AppLog.i("TaxiMessageReceiver", "check status step");

            HashMap<String, String> params = new HashMap<>();
            TransmitionClient.getInstance().sendMessage(
                    "/taxi/create_order",
                    toOrderMessage(7, params)
            );
        } else if (1 == statusInfo.step) {
            AppLog.i("TaxiMessageReceiver", "phone input step");

            // 用户手机号未使用滴滴
            Map<String, String> params = new HashMap<>();
            // The phone-input step is not handled interactively: it is always answered as a step-9
            // error with a fixed message.
            params.put("errmsg", "在系统中未查询到对应的手机号");
            TransmitionClient.getInstance().sendMessage(
                    "/taxi/create_order",
                    toOrderMessage(9, params)
            );
        } else if (2 == statusInfo.step) {
            AppLog.i("TaxiMessageReceiver", "code input step");
            // 触发显示CONFIRM CODE输入界面
            TransmitionClient.getInstance().sendMessage(
                    "/taxi/create_order",
                    toOrderMessage(2, new HashMap<String, String>())
            );
            // The watch is told about step 2 first, and then the phone shows the confirm-code
            // activity.
            showCodeInputPrompt2(context);
        } else if (11 == statusInfo.step) {
            cancelOrder(context);
        } else if (10 == statusInfo.step) {
            createOrder(context, statusInfo);
        } else {
            AppLog.e("TaxiMessageReceiver", "unknown response: " + JsonParser.toJsonString(statusInfo));
        }
    }

    /**
     * 显示验证码界面
     */
    private void showCodeInputPrompt2(Context context) {
        AppLog.i("TaxiMessageReceiver", "showCodeInputPrompt()");
        Intent intent = new Intent(context, ConfirmCodeActivity.class);
        // NEW_TASK is required because the activity is started from a plain Context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 取消订单，向Onebox发起取消请求
    private void cancelOrder(Context context) {
        // The flag is set before the request is queued, so any later poll stops even if the cancel
        // request itself fails.
        canceled = true;

        String userId = DeviceIdUtil.getUserId(context);
        JSONObject params = new JSONObject();
        // The request body is a JSON object that holds only the user id.
        params.put("user_id", userId);

        ByteArrayRequest cancelOrderRequest = new ByteArrayRequest(
                Request.Method.POST,
                "http://m.vendor.example/route/one-box/public.taxi/api/extra/didi/order_cancel",
                params.toJSONString(),
                buildCancelListener(),
                buildErrorListener());
        CompanionApplication.getInstance().appRequestQueue.add(cancelOrderRequest);
    }

    // 下单，不包含向手表侧的命令
    private void createOrder(Context context, TaxiContext statusInfo) {
        // Clearing the flag lets a new order poll even if an earlier order on this instance was
        // canceled.
        canceled = false;

        String userId = DeviceIdUtil.getUserId(context);
        JSONObject params = new JSONObject();
        params.put("user_id", userId);
        ByteArrayRequest orderRequest = new ByteArrayRequest(
                Request.Method.POST,
                "http://m.vendor.example/route/one-box/public.taxi/api/extra/didi/order_create",
                params.toJSONString(),
                buildCreateOrderListener(context, statusInfo),
                buildErrorListener());

        CompanionApplication.getInstance().appRequestQueue.add(orderRequest);
    }

    private Response.Listener<byte[]> buildCancelListener() {
        // new Handler() binds to the looper of the thread that builds the listener, so response
        // handling runs on that thread. Building a listener on a thread without a looper throws.
        final Handler handler = new Handler();

        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                handleResponse(response);
            }

            public void handleResponse(final byte[] response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject resultObj = null;

                        // The response is decompressed before it is parsed as JSON. A failed
                        // cancel is only logged, and nothing is sent to the watch.
                        byte[] jsonByteArray = GzipUtils2.decompress(response);
                        resultObj = JSONObject.parseObject(new String(jsonByteArray));
                        try {
                            String succString = resultObj.getString("status");
                            if (!"success".equals(succString)) {
                                AppLog.d("TaxiMessageReceiver", "Fail to cancel order, response is " + resultObj);
                            }
                        } catch (Exception e) {
                            AppLog.i("TaxiMessageReceiver", "Fail to cancel order, the response is " + resultObj, e);
                        }
                    }
                });
            }
        };
    }

    private Response.Listener<byte[]> buildCreateOrderListener(
            final Context context, final TaxiContext statusInfo) {
        final Handler handler = new Handler();
        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                handleResponse(response);
            }

            public void handleResponse(final byte[] response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject resultObj = null;
                        byte[] jsonByteArray = GzipUtils2.decompress(response);
                        // errno starts at -1 and is overwritten, from the reply's step, only on
                        // the failure branch.
                        int errno = -1;

                        resultObj = JSONObject.parseObject(new String(jsonByteArray));
                        try {
                            String succString = resultObj.getString("status");
                            if ("success".equals(succString)) {
                                // The 90-second polling window starts here, when creation
                                // succeeded, not when the watch asked for the order.
                                checkOrderStatus(context, System.currentTimeMillis(), statusInfo);
                            } else {
                                errno = resultObj.getIntValue("step");
                                // A failed create with step 2 is treated as a request for a new
                                // code. The code screen opens again, and the watch gets step 2
                                // with an empty is_reverify field plus the server's errmsg. Any
                                // other failed step becomes step 9.
                                if (2 == errno) {
                                    showCodeInputPrompt2(context);

                                    Map<String, String> params = new HashMap<>();
                                    params.put("is_reverify", "");
                                    params.put("errmsg", resultObj.getString("errmsg"));
                                    TransmitionClient.getInstance().sendMessage(
                                            "/taxi/create_order",
                                            toOrderMessage(2, params)
                                    );
                                } else {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("errmsg", resultObj.getString("errmsg"));
                                    TransmitionClient.getInstance().sendMessage(
                                            "/taxi/create_order",
                                            toOrderMessage(9, params)
                                    );
                                }
                            }
                        } catch (Exception e) {
                            AppLog.i("TaxiMessageReceiver", "Fail to create order, the response is " + resultObj, e);
                        }
                    }
                });
            }
        };
    }

    // 需要周期性的检查车辆调度状态，直到 90 秒超时
    private void checkOrderStatus(final Context context,
                                  final long beginTime,
                                  final TaxiContext taxiContext) {
        // 订单已经被用户主动取消，则不再发起查询命令
        if (canceled) {
            AppLog.i("TaxiMessageReceiver", "order is canceled");
            return;
        }
        // 查询超时，发送取消查询命令
        if ((System.currentTimeMillis() - beginTime) >= 90000L) {
            AppLog.i("TaxiMessageReceiver", "status check timeout");

            HashMap<String, String> params = new HashMap<>();
            TransmitionClient.getInstance().sendMessage(
                    "/taxi/create_order",
                    toOrderMessage(5, params)
            );

            cancelOrder(context);
            return;
        }

        // 发起抢单结果查询请求
        String userId = DeviceIdUtil.getUserId(context);
        AppLog.i("TaxiMessageReceiver", "userid=" + userId);
        String requestUrl = "http://m.vendor.example/route/one-box/public.taxi/api/extra/didi/order_check?userId="
                + userId;
        // The GET has an empty body. Its reply goes to buildStatusListener, the only place that
        // schedules another call back into this method.
        ByteArrayRequest orderStatusCheckRequest = new ByteArrayRequest(
                Request.Method.GET,
                requestUrl,
                "",
                buildStatusListener(context, beginTime, taxiContext),
                buildErrorListener()
        );
        CompanionApplication.getInstance().appRequestQueue.add(orderStatusCheckRequest);
    }

    private Response.Listener<byte[]> buildStatusListener(
            final Context context,
            final long beginTime,
            final TaxiContext taxiContext) {
        // This one handler parses the reply and also carries the delayed re-check, so every poll
        // round runs on the thread that built the first status listener.
        final Handler handler = new Handler();

        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                handleResponse(response);
            }

            public void handleResponse(final byte[] response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject resultObj = null;
                        byte[] jsonByteArray = GzipUtils2.decompress(response);
                        resultObj = JSONObject.parseObject(new String(jsonByteArray));
                        AppLog.i("TaxiMessageReceiver", "response: " + resultObj);
                        Map<String, String> params = new HashMap<>();

                        String outputString = "";
                        // getInteger returns null when step is absent, and
                        // Integer.valueOf(4).equals(null) is false. A missing step therefore falls
                        // through to the error branch instead of throwing.
                        if (Integer.valueOf(4).equals(resultObj.getInteger("step"))) {
                            AppLog.i("TaxiMessageReceiver", "success step");

                            // The driver's name, card and phone are copied as strings, and absent
                            // fields are put as null values.
                            params.put("name", resultObj.getString("name"));
                            params.put("card", resultObj.getString("card"));
                            params.put("phone", resultObj.getString("phone"));
                            outputString = toOrderMessage(
                                    4, params
                            );

                        } else if (Integer.valueOf(0).equals(resultObj.getInteger("step")) && "success".equals(resultObj.getString("status"))) {
                            AppLog.i("TaxiMessageReceiver", "wait step");

                            params.put("driver_num", String.valueOf(resultObj.getIntValue("driver_num")));
                            outputString = toOrderMessage(
                                    0, params
                            );
                        } else {
                            AppLog.i("TaxiMessageReceiver", "something is wrong");
                            // 订单失败，并且抛出消息给手表显示给用户
                            params.put("errmsg", resultObj.getString("errmsg"));
                            outputString = toOrderMessage(
                                    9, params
                            );
                        }
                        // The watch gets exactly one message per poll reply, sent before any next
                        // poll is scheduled.
                        TransmitionClient.getInstance().sendMessage(
                                "/taxi/create_order",
                                outputString);

                        // Same test as the waiting branch above: only that case schedules another
                        // round, 2 s later on this handler, and every other reply ends polling.
                        if (Integer.valueOf(0).equals(resultObj.getInteger("step")) && "success".equals(resultObj.getString("status"))) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkOrderStatus(context, beginTime, taxiContext);
                                }
                            }, 2000L);
                        }
                    }
                });
            }
        };
    }

    // 网络层交互异常
    private Response.ErrorListener buildErrorListener() {
        // Shared by the cancel, create and status requests. Any network or HTTP error, even on a
        // cancel, sends the watch step 9 with a fixed network message. It also ends polling,
        // because only a status reply schedules another check.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.i("TaxiMessageReceiver", "error listener ", error);

                Map<String, String> params = new HashMap<>();
                params.put("errmsg", "网络状况不好");
                TransmitionClient.getInstance().sendMessage(
                        "/taxi/create_order",
                        toOrderMessage(9, params)
                );
            }
        };
    }

    /**
     * 将步骤和参数拼成发给手表的Json字符串
     */
    private String toOrderMessage(int step, Map<String, String> params) {
        // Example: step 9 with params {errmsg: "x"} gives {"step":9,"errmsg":"x"}. Params are put
        // after step, so a param named step would replace the number with a string.
        JSONObject resultObj = new JSONObject();
        resultObj.put("step", step);
        for (String key : params.keySet()) {
            resultObj.put(key, params.get(key));
        }
        return resultObj.toJSONString();
    }
}
