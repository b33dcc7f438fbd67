package speech.sdk;

import com.alibaba.fastjson.JSON;

/**
 * Readable JSON of an object, for the logs.
 */
public class JsonFormatter {
    public String format(Object object) {
        return JSON.toJSONString(object, true);
    }
}
