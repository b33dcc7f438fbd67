/*
 * Builds the details JSON array for a contact-name voice action from contact entries, on top of
 * ContactVoiceQuery. The constructor rejects a null list. mockDetailsJson then converts each entry
 * through contactToJson and adds every result that is not null.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactNameAction extends ContactVoiceQuery {
    private static final String TAG = ContactCallAction.class.getSimpleName();
    /**
     * Assigned only in the constructor, and never null after it returns because a null list throws
     * there.
     */
    private ArrayList<ContactEntry> contactBeans = null;

    public ContactNameAction(ArrayList<ContactEntry> beans, ActionCodeType actionCodeType, String errorMsg) {
        super(actionCodeType, errorMsg);
        this.contactBeans = beans;

        if (contactBeans == null) {
            throw new RuntimeException(TAG + "mContactBeans is null");
        }
    }

    /**
     * Keeps list order. An empty list yields an empty array, and entries that failed conversion
     * are dropped.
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
     * Writes five keys per contact. id and type are written as strings, for example a type of 2
     * becomes "2". On any exception the error is logged and null is returned.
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
