/*
 * Reads and rewrites semantic result JSON whose layout depends on the product type: "watch"
 * results nest data under content.data[0].params.details[0], while "lite" results keep it in
 * clientAction.extras. A static initializer picks the action name strings once per product type,
 * and both helpers branch the same way and parse with org.json. On any other product type the
 * getters return null and both helpers return null.
 */
package speech.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolUtils {
    static String TAG = "[SpeechSDK]ProtocolUtils";
    private static String callAction;
    private static String nameAction;
    private static String controlAction;
    private static String smsAction;

    static {
        // On "lite" the name action stays null; any product type other than "lite" or "watch"
        // leaves all four null.
        if(DeviceConfig.getProductType().equals("lite")) {
            callAction = "com.torsazo.semantic.action.CALL.DIAL";
            controlAction = "com.torsazo.semantic.action.CONTROL";
            smsAction = "com.torsazo.semantic.action.SMS.SEND";
        } else if (DeviceConfig.getProductType().equals("watch")) {
            callAction = "public.call";
            controlAction = "public.control";
            nameAction = "public.name";
            smsAction = "public.sms";
        }
    }

    public static String getCallAction() {
        return callAction;
    }

    public static String getNameAction() {
        return nameAction;
    }

    public static String getControlAction() {
        return controlAction;
    }

    public static String getSmsAction() {
        return smsAction;
    }

    /**
     * 替换json串中的联系人名称.
     * @param result json字符串
     * @param name 联系人名称
     */
    public static String replaceContactName(String result, String name) {
        // On watch, sets the name field of the first detail entry to the given name. On lite,
        // takes the part of the existing extras.name before the first "::" and writes it back
        // doubled, so "Li::Li" stays "Li::Li" and "Li" becomes "Li::Li". Returns the rewritten
        // JSON, or null on a parse or path failure or for another product type.
        if (DeviceConfig.getProductType().equals("watch")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                jsonObject.getJSONObject("content").getJSONArray("data")
                        .getJSONObject(0).getJSONObject("params")
                        .getJSONArray("details").getJSONObject(0)
                        .put("name", name);
                return jsonObject.toString();
            } catch (JSONException e) {
                DebugLogger.debug(TAG, "Extract contact name exception " + e);
            }
        } else if (DeviceConfig.getProductType().equals("lite")){
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject extras = jsonObject.getJSONObject("clientAction")
                        .getJSONObject("extras");
                String contactName = extras.getString("name");
                int pos = contactName.indexOf("::");
                contactName = pos < 0 ? contactName : contactName.substring(0, pos);
                extras.put("name", contactName + "::" + contactName);
                return jsonObject.toString();
            } catch (JSONException e) {
                DebugLogger.debug(TAG, "Extract contact name exception " + e);
            }
        }
        return null;
    }

    /**
     * 从一个json字符串中提取出要发信息联系人的名字.
     * @param result 语义识别转换成的json字符串
     */
    public static String extractSmsContact(String result) {
        // Null or empty input returns null at once.
        if(TextUtils.isEmpty(result)) {
            return null;
        }
        // On watch, returns the first detail's name only when content.task is "public.sms"; any
        // exception, including a missing path, yields null.
        if (DeviceConfig.getProductType().equals("watch")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject content = jsonObject.getJSONObject("content");
                String contactName = content.getJSONArray("data")
                        .getJSONObject(0).getJSONObject("params")
                        .getJSONArray("details").getJSONObject(0)
                        .getString("name");
                String task = content.getString("task");
                if ("public.sms".equals(task)) {
                    return contactName;
                } else {
                    return null;
                }
            } catch (Exception e) {
                DebugLogger.debug(TAG, "Extract contact name exception " + e);
                return null;
            }
        } else if (DeviceConfig.getProductType().equals("lite")){
            String contactName;
            boolean isSendingIntent;

            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject clientAction = jsonObject.getJSONObject("clientAction");
                JSONObject extras = clientAction.getJSONObject("extras");
                contactName = extras.getString("name");
                String action = clientAction.getString("action");

                // On lite, a name without "::" returns null; otherwise only the part before it is
                // kept, so "Li::Li" gives "Li".
                int pos = contactName.indexOf("::");
                if (pos < 0) {
                    return null;
                }
                contactName = contactName.substring(0, pos);
                // Only the SMS send action counts as a sending intent; any other action returns
                // null even when the name is valid.
                isSendingIntent = action.equals("com.torsazo.semantic.action.SMS.SEND");
            } catch (JSONException e) {
                DebugLogger.errorWithThrowable(TAG, "JSON Exception:", e);
                return null;
            }
            return isSendingIntent ? contactName : null;
        }
        return null;
    }
}
