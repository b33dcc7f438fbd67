/*
 * Thin fastjson wrappers that turn an object into JSON bytes and parse bytes back into a given
 * class.
 */
package speech.sdk;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static byte[] toBytes(Object obj) {
        return JSON.toJSONBytes(obj);
    }

    public static <T> T fromBytes(byte[] data, Class<T> type) {
        return JSON.parseObject(data, type);
    }
}
