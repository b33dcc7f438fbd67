/*
 * Reports watch binding and unbinding to the backend. bindDevice collects the account wwid and the
 * paired watch's id, type, name, model and Bluetooth address, wraps them in a TicAssistantRequest
 * and sends it through BindApi; unbindDevice sends only the watch id. Both run the request on the
 * IO scheduler, deliver the result on the main thread and only log the outcome, so callers get no
 * success signal back.
 */
package speech.sdk;

import android.content.Context;

import com.torsazo.companion.ConstantsProto;
import com.torsazo.companion.setting.CompanionSetting;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeviceBinder {
    /**
     * Holds only the Subscription of the most recent call; each bind or unbind replaces it without
     * unsubscribing the earlier one, which keeps running.
     */
    private static Subscription subscription;

    public static void bindDevice(Context context) {
        // Values are read at call time, so the watch settings and the account wwid must already be
        // saved. Protobuf builders reject null strings with NullPointerException, so a null value
        // fails here before any request is sent.
        final ConstantsProto.BindInfo bindInfo = ConstantsProto.BindInfo.newBuilder()
                .setWwid(AccountPrefs.getInstance(context).getWwid())
                .setDeviceId(CompanionSetting.getWearDeviceId(context))
                .setDeviceType(ConstantsProto.DeviceType.TIC_WATCH)
                .setDeviceName(CompanionSetting.getDeviceName())
                .setModel(CompanionSetting.getWearModel())
                .setBluetoothAddress(CompanionSetting.getDeviceAddress(context))
                .build();

        final ConstantsProto.TicAssistantRequest request = ConstantsProto.TicAssistantRequest.newBuilder()
                .setBindInfo(bindInfo)
                .build();

        // subscribeOn moves the network call off the calling thread; observeOn brings both
        // callbacks back to the main thread.
        subscription = new ApiClient().getBindApi().bind(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConstantsProto.TicAssistantResponse>() {
                    @Override
                    public void call(ConstantsProto.TicAssistantResponse response) {
                        Logger2.info("BEAnalyticHelper", "bindDevice response " + request);

                        // A response with ok set to false is only logged; there is no retry.
                        if (response.getOk()) {
                            Logger2.info("BEAnalyticHelper", "upload bindDevice info success");
                        } else {
                            Logger2.info("BEAnalyticHelper", "upload bindDevice info fail");
                        }
                    }
                }, new Action1<Throwable>() {
                    // Supplying this error handler keeps network failures from surfacing as
                    // RxJava's OnErrorNotImplementedException; they are logged and dropped.
                    @Override
                    public void call(Throwable throwable) {
                        Logger2.error("BEAnalyticHelper", "error when bindDevice", throwable);
                    }
                });
    }

    public static void unbindDevice(Context context) {
        final ConstantsProto.UnbindInfo unbindInfo = ConstantsProto.UnbindInfo.newBuilder()
                .setDeviceId(CompanionSetting.getWearDeviceId(context))
                .build();

        final ConstantsProto.TicAssistantRequest request = ConstantsProto.TicAssistantRequest.newBuilder()
                .setUnbindInfo(unbindInfo)
                .build();

        subscription = new ApiClient().getBindApi().unbind(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConstantsProto.TicAssistantResponse>() {
                    @Override
                    public void call(ConstantsProto.TicAssistantResponse response) {
                        Logger2.info("BEAnalyticHelper", "unbindDevice response " + request);
                        if (response.getOk()) {
                            Logger2.info("BEAnalyticHelper", "upload unBindDevice info success");
                        } else {
                            Logger2.info("BEAnalyticHelper", "upload unBindDevice info fail");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger2.error("BEAnalyticHelper", "error when unbindDevice", throwable);
                    }
                });
    }
}
