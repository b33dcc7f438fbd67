package speech.sdk;

import com.alibaba.fastjson.JSONObject;

/** The account that logged in (see AccountInfo2.from). */
public class LoginResponse extends BaseResponse {
    public JSONObject result;
}
