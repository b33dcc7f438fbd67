package speech.sdk;

import java.util.List;

/**
 * err_code 0 is success; 400102 means some points overlap data already stored (repeatDatas).
 */
public class PushResponse {
    public int err_code;
    public String err_msg;
    public List<RepeatedData> repeatDatas;
}
