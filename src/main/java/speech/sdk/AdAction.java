/*
 * Fastjson-mapped bean for an ad action, holding a target kind, a link, component and extra string
 * maps, an intent action and a flag.
 */
package speech.sdk;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.Map;

public class AdAction implements JsonBean {

    public int target;

    public String link;

    public Map<String, String> component;

    public Map<String, String> extra;

    /**
     * Maps the JSON key intent_action onto this camelCase field.
     */
    @JSONField(name = "intent_action")
    public String intentAction;

    public int flag;

    @Override
    public String toString() {
        return "Action{" +
                "target=" + target +
                ", link='" + link + '\'' +
                ", component='" + component + '\'' +
                ", extra='" + extra + '\'' +
                ", intent_action='" + intentAction + '\'' +
                ", flag='" + flag + '\'' +
                '}';
    }

    /**
     * The hash depends only on link, so actions with equal links hash alike. A null link makes
     * this call throw NullPointerException.
     */
    @Override
    public int hashCode() {
        return link.hashCode();
    }
}
