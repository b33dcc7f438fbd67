/*
 * Rewrites a recognizer result string for contact tasks before it is sent on. processResult parses
 * the string into a TorsazoResponse and takes the name and phone number from the first details
 * entry. For the call, sms and name tasks it looks contacts up with findContacts and serialises
 * the matching action through OneboxJsonBuilder. When no contact is found it returns an
 * empty-status response that carries a message. Unparsable, unsuccessful or other results are
 * returned exactly as given.
 */
package speech.sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.companion.R;
import com.torsazo.speech.SpeechService;
import com.torsazo.watch.apps.speech.be.TorsazoResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactResultProcessor {

    /**
     * Changes the given response in place, setting the EMPYT status and an error description, and
     * then serialises it again. Without an app context it uses a built-in fallback text instead of
     * the string resource.
     */
    private static String contactNotFoundResponse(TorsazoResponse torsazoResponse) {
        torsazoResponse.status = TorsazoResponse.Status.EMPYT.status;

        TorsazoResponse.ErrorMsg errorMsg = new TorsazoResponse.ErrorMsg();
        String desc = SpeechService.getAppContext() != null ? SpeechService.getAppContext().getString(R.string.contact_not_found) : "未找到此联系人\n请重试";
        errorMsg.desc = desc;
        torsazoResponse.errorMsg = errorMsg;

        return JSON.toJSONString(torsazoResponse);
    }

    /**
     * Same shape as contactNotFoundResponse but with a usage hint. Only the sms branch uses it,
     * when neither a name nor a number was heard.
     */
    private static String contactUsageResponse(TorsazoResponse torsazoResponse) {
        torsazoResponse.status = TorsazoResponse.Status.EMPYT.status;

        TorsazoResponse.ErrorMsg errorMsg = new TorsazoResponse.ErrorMsg();
        String desc = SpeechService.getAppContext() != null ? SpeechService.getAppContext().getString(R.string.contact_usage_suggestion) : "请指定联系人\n如:发短信给[爸爸]";
        errorMsg.desc = desc;
        torsazoResponse.errorMsg = errorMsg;

        return JSON.toJSONString(torsazoResponse);
    }

    public static String processResult(String result) {
        TorsazoResponse torsazoResponse = null;

        // A parse failure leaves torsazoResponse null, and the check below then returns the input
        // unchanged.
        try {
            torsazoResponse = JSON.parseObject(result, TorsazoResponse.class);
        } catch (Exception e) {
            // Do nothing.
        }

        if (torsazoResponse == null || !torsazoResponse.isSuccess()) {
            return result;
        }

        // Empty defaults let a result without details still reach the task checks, where
        // findContacts treats both empty as "no target".
        String contactName = "";
        String contactPhoneNumber = "";

        try {
            List details = (List) torsazoResponse.getDefaultParams().get("details");
            Map detailsMap = (Map) details.get(0);

            if (detailsMap.containsKey("name")) {
                contactName = detailsMap.get("name").toString();
            }

            if (detailsMap.containsKey("phoneNumber")) {
                contactPhoneNumber = detailsMap.get("phoneNumber").toString();
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            DebugLogger.debug("[SpeechSDK]ContactProcessor", e.getClass().getSimpleName() + ", result is not a call or sms");
        } catch (ClassCastException e) {
            // Details of another shape: the result is returned as given.
            DebugLogger.debug("[SpeechSDK]ContactProcessor", "ClassCastException, result is not a call or sms");
            return result;
        }

        // No empty check here: with both values empty, findContacts adds one blank entry, so the
        // call action is built with that placeholder rather than a not-found response.
        if ("public.call".equals(torsazoResponse.getDefaultTask())) {
            ArrayList<ContactEntry> contactBeans = findContacts(contactName, contactPhoneNumber);

            if (contactBeans.isEmpty()) {
                return contactNotFoundResponse(torsazoResponse);
            }

            return new OneboxJsonBuilder(new ContactCallAction(contactBeans, ActionCodeType.CALL, contactName)).toJson();
        }

        if ("public.sms".equals(torsazoResponse.getDefaultTask())) {
            // Unlike the call branch, an sms with neither name nor number gets the usage hint
            // before any lookup.
            if (TextUtils.isEmpty(contactPhoneNumber) && TextUtils.isEmpty(contactName)) {
                return contactUsageResponse(torsazoResponse);
            }

            ArrayList<ContactEntry> contactBeans = findContacts(contactName, contactPhoneNumber);

            if (contactBeans.isEmpty()) {
                return contactNotFoundResponse(torsazoResponse);
            }

            // The message body comes from the "content" param and is passed into the sms action
            // beside the contacts.
            String sceneContent = (String) torsazoResponse.getDefaultParams().get("content");
            return new OneboxJsonBuilder(new ContactSmsAction(contactBeans, ActionCodeType.SMS, contactName, sceneContent)).toJson();
        }

        if ("public.name".equals(torsazoResponse.getDefaultTask())) {
            ArrayList<ContactEntry> contactBeans = findContacts(contactName, contactPhoneNumber);

            if (contactBeans.isEmpty()) {
                return contactNotFoundResponse(torsazoResponse);
            }

            return new OneboxJsonBuilder(new ContactNameAction(contactBeans, ActionCodeType.VOICE_ACTIONS, contactName)).toJson();
        }

        return result;
    }

    /**
     * Collects the name search results first. If name and number are both empty, it adds one blank
     * entry. If only a number is known and the search found nothing, it adds one entry holding
     * that number. For example, name "" and number "123" with no matches gives one entry with
     * number "123". A name with no matches and no number stays empty.
     */
    private static ArrayList<ContactEntry> findContacts(String contactName, String contactPhoneNumber) {
        ArrayList<ContactEntry> contactBeans = new ArrayList<>();

        contactBeans.addAll(ContactManager.getInstance().searchContacts(contactName));

        if (TextUtils.isEmpty(contactPhoneNumber) && TextUtils.isEmpty(contactName)) {
            contactBeans.add(new ContactEntry());
        } else if (!TextUtils.isEmpty(contactPhoneNumber) && contactBeans.size() == 0) {
            ContactEntry bean = new ContactEntry();
            bean.number = contactPhoneNumber;
            contactBeans.add(bean);
        }

        return contactBeans;
    }
}
