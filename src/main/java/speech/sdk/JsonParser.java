/*
 * Wraps fastjson's JSON calls; toJsonString, parse and parseList only forward to toJson, fromJson
 * and parseArray, so each pair behaves the same.
 */
package speech.sdk;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON to and from beans, by fastjson. Empty or null text parses to null.
 */
public class JsonParser {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static String toJsonString(Object object) {
        return toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> T parse(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }

    /**
     * Returns a list of clazz instances built from a JSON array text.
     */
    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        return parseArray(json, clazz);
    }
}
