/*
 * JSON envelope of the banner endpoint, with an error_code, a status string and the list of
 * BannerResult entries that AdRequestFactory reads.
 */
package speech.sdk;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.List;

public class BannerResponse implements JsonBean {

    @JSONField(name = "error_code")
    public int errorCode;

    public List<BannerResult> result;

    public String status;

    @Override
    public String toString() {
        return "BannerResponse{" +
                "errorCode=" + errorCode +
                ", results=" + result +
                ", status='" + status + '\'' +
                '}';
    }
}
