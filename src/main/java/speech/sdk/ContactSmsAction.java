/*
 * Builds the details JSON array for an sms action from contact entries, on top of SmsAction, which
 * also receives the message content. The constructor rejects a null list. mockDetailsJson converts
 * each entry with contactToJson and keeps those that are not null.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSmsAction extends SmsAction {
    private static final String TAG = "dqx";
    /**
     * Set only in the constructor, which throws if it is null, so iteration later needs no null
     * check.
     */
    private ArrayList<ContactEntry> contactBeans = null;

    public ContactSmsAction(ArrayList<ContactEntry> beans, ActionCodeType actionCodeType, String errorMsg, String content) {
        super(actionCodeType, errorMsg, content);
        this.contactBeans = beans;

        if (contactBeans == null) {
            throw new RuntimeException(TAG + "mContactBeans is null");
        }
    }

    /**
     * Output order matches the list. An empty list gives an empty array, and entries whose
     * conversion failed are skipped.
     */
    @Override
    protected JSONArray mockDetailsJson() throws JSONException {
        JSONArray text = new JSONArray();

        for (ContactEntry bean : contactBeans) {
            JSONObject json = contactToJson(bean);
            if (json != null) {
                text.put(json);
            }
        }

        return text;
    }

    /**
     * id and type are stored as strings through String.valueOf, for example 7 becomes "7". Any
     * exception is logged and null returned for that entry.
     */
    private JSONObject contactToJson(ContactEntry bean) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", bean.name);
            json.put("phoneNumber", bean.number);
            json.put("pinyin", bean.pinyin);
            json.put("contactId", String.valueOf(bean.id));
            json.put("phoneType", String.valueOf(bean.type));

            return json;
        } catch (Exception e) {
            DebugLogger.debug(TAG, e.toString());
        }
        return null;
    }

}
