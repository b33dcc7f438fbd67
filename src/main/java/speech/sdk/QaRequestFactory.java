/*
 * Fills a QaRequest from the query parameters, current location, app and channel settings, and the
 * device id. It supplies defaults for the query type and leaves the task unset when none is given.
 */
package speech.sdk;

import android.content.Context;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.speech.onebox.QueryParam;
import com.torsazo.watch.net.QaRequest;

public class QaRequestFactory {

    /**
     * 构造QA请求参数
     */
    public static QaRequest buildQaRequest(Context context, QueryParam param, String task, String queryType) {

        QaRequest request = new QaRequest();
        // The result of getCurrentLocation() is dereferenced directly, so it must exist when this
        // runs.
        request.address = LocationManager.getInstance().getCurrentLocation().getAddress();
        request.appkey = CompanionApplication.getAppkey();
        request.channel = CompanionSetting.getTicwatchChannel();
        request.device_id = DeviceIdUtil.getDeviceId(context);
        request.device_model = AppChecker.getDeviceModel();
        request.msg_id = AppChecker.getMsgId();
        // The response is always asked to include recommendations, and the output target is fixed
        // to watch.
        request.need_recommend = true;
        request.output = "watch";
        request.query = param.keyword;
        request.version = Integer.toString(param.versionCode);


        // A null queryType falls back to text. An empty string is kept as given.
        if (queryType != null) {
            request.query_type = queryType;
        } else {
            request.query_type = "text";
        }

        // A null or empty task leaves the field at whatever QaRequest initialises it to.
        if (StringUtils.isNotEmpty(task)) {
            request.task = task;
        }

        // The user id is the same device id as device_id above.
        request.user_id = DeviceIdUtil.getDeviceId(context);

        return request;
    }
}
