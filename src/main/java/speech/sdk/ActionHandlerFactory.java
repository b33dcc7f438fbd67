/*
 * Turns a recognized action code plus its JSON action string and the spoken query into an
 * ActionResolver, or into null when the input should be dropped. The create method switches on the
 * code: most codes go straight to one private builder, while CALL_NUM and VOICE_ACTIONS first
 * parse the action JSON with fastjson and decide from its contents. Every builder compares
 * DeviceConfig.getProductType() with "lite" to choose between two classes, so the same code yields
 * a lite analyzer on that product type and a fuller query or action class otherwise.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

public class ActionHandlerFactory {
    /**
     * Log tag, also prefixed to the unsupported-code exception message.
     */
    private static final String TAG = "dlu";

    /**
     * Returns null for GARBAGE, for rejected CALL_NUM or VOICE_ACTIONS input and when the action
     * JSON fails to parse, so callers must handle a null result; throws RuntimeException for any
     * code without a case.
     */
    public static ActionResolver create(ActionCodeType actionCode, String action, String query) {
        ActionResolver ret;
        switch (actionCode) {
            case APP:
                ret = createAppAction(actionCode, action, query);
                break;
            case CALL:
                ret = createCallAction(actionCode, action, query);
                break;
            case CALL_NUM:
                // A number shorter than two characters is dropped: {"PHONENUM":"5"} returns null,
                // while {"PHONENUM":"55"} yields a call resolver built from the untouched action
                // string.
                try {
                    JSONObject object = JSONObject.parseObject(action);
                    String phoneNum = object.getString("PHONENUM");
                    if (phoneNum.length() >= 2) {
                        ret = createCallAction(actionCode, action, query);
                    } else {
                        ret = null;
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and treated like rejected input rather than
                    // propagated.
                    DebugLogger.error(TAG, e.toString());
                    ret = null;
                }
                break;
            case SYSTEM_CMD:
                ret = createSystemCmdAction(actionCode, action, query);
                break;
            case VOICE_ACTIONS:
                // Only the DATA field is passed on from this branch, not the whole action JSON.
                // The checks run in a fixed priority: grammar words, then contacts, then pure
                // digit strings, then a generic query. A word that is both a grammar word and a
                // contact name therefore becomes a send action.
                try {
                    JSONObject jsonObject = JSONObject.parseObject(action);
                    String actionData = jsonObject.getString("DATA");
                    if (OfflineModelManager.getInstance().isGrammarWord(actionData) || OfflineModelManager.getInstance().isInPageGrammar(actionData)) {
                        ret = createSendAction(actionCode, actionData, query);
                    } else {
                        if(ContactManager.getInstance().searchContacts(actionData).size() > 0) {
                            ret = createContactAction(actionCode, actionData, query);
                        } else {
                            // The whole string must be ASCII digits; any other character, such as
                            // a plus sign or a space, sends the text down the generic query path.
                            if (actionData.matches("[0-9]+")) {
                                // Single digits are only dialed when they match a contact.
                                if(actionData.length() >= 2 || ContactManager.getInstance().searchContacts(actionData.toString()).size() > 0) {
                                    // The bare digits are rewrapped as {"PHONENUM": digits}, the
                                    // same shape CALL_NUM actions carry. For example "12" becomes
                                    // {"PHONENUM":"12"} and is dialed, while "7" returns null.
                                    JSONObject callNum = new JSONObject();
                                    callNum.put("PHONENUM", actionData);
                                    ret = createCallAction(actionCode, callNum.toString(), query);
                                } else {
                                    ret = null;
                                }
                            } else {
                                ret = createQueryAction(actionCode, actionData, query);
                            }
                        }
                    }
                } catch (JSONException e) {
                    DebugLogger.error(TAG, e.toString());
                    ret = null;
                }
                break;
            case SMS:
                ret = createSmsAction(actionCode, action, query);
                break;
            case GARBAGE:
                ret = null;
                break;
            default:
                // Reached for codes not listed above; the message puts the tag directly before the
                // text, with no separator.
                throw new RuntimeException(TAG + "Action code " + actionCode + " is not yet supported");
        }
        return ret;
    }

    /**
     * Each builder below follows the same rule: product type "lite" selects the first class, any
     * other value the second.
     */
    private static ActionResolver createCallAction(ActionCodeType actionCode, String action, String query) {
        ActionResolver handler;
        if (DeviceConfig.getProductType().equals("lite")) {
            handler = new CallLiteAnalyzer(actionCode, action, query);
        } else {
            handler = new CallQuery(actionCode, action, query);
        }
        return handler;
    }

    private static ActionResolver createSendAction(ActionCodeType actionCode, String action, String query) {
        ActionResolver handler;
        if (DeviceConfig.getProductType().equals("lite")) {
            handler = new SystemVoiceActionLite(actionCode, action, query);
        } else {
            handler = new SystemVoiceAction(actionCode, action, query);
        }
        return handler;
    }

    private static ActionResolver createContactAction(ActionCodeType actionCode, String action, String query) {
        ActionResolver handler;
        if (DeviceConfig.getProductType().equals("lite")) {
            handler = new ContactVoiceLiteAnalyzer(actionCode, action, query);
        } else {
            handler = new ContactVoiceQuery(actionCode, action, query);
        }
        return handler;
    }

    private static ActionResolver createQueryAction(ActionCodeType actionCode, String action, String query) {
        ActionResolver handler;
        if(DeviceConfig.getProductType().equals("lite")) {
            handler = new BroadLinkLiteAnalyzer(actionCode, action, query);
        } else {
            // The non-lite query class is built without the action text, from only the code and
            // the raw query.
            handler = new BroadLinkQuery(actionCode, query);
        }
        return handler;
    }

    private static ActionResolver createAppAction(ActionCodeType actionCode, String action, String query) {
        ActionResolver handler;
        if (DeviceConfig.getProductType().equals("lite")) {
            handler = new OpenCloseAppLite(actionCode, action, query);
        } else {
            handler = new OpenCloseAppQuery(actionCode, action, query);
        }
        return handler;
    }

    private static ActionResolver createSystemCmdAction(ActionCodeType actionCode, String action, String query) {
        ActionResolver handler;
        if (DeviceConfig.getProductType().equals("lite")) {
            handler = new SystemOptionLite(actionCode, action, query);
        } else {
            handler = new SystemOptionAction(actionCode, action, query);
        }
        return handler;
    }

    private static ActionResolver createSmsAction(ActionCodeType actionCode, String action, String query) {
        ActionResolver handler;
        if (DeviceConfig.getProductType().equals("lite")) {
            handler = new SmsLite(actionCode, action, query);
        } else {
            // The non-lite SMS action is always given an empty controller string.
            String controller = "";
            handler = new SmsAction(actionCode, action, query, controller);
        }
        return handler;
    }
}
