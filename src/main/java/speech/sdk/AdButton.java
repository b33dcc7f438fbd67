/*
 * Bean for a named ad button with an ordering index and an AdAction; compareTo sorts buttons in
 * ascending index order.
 */
package speech.sdk;

import com.torsazo.android.common.json.JsonBean;

public class AdButton implements JsonBean, Comparable{
    public String name;

    public int index;

    public AdAction action;

    @Override
    public int compareTo(Object o) {
        // The cast is unchecked, so comparing with anything other than an AdButton throws
        // ClassCastException.
        AdButton another = (AdButton) o;
        return compareIndex(another);
    }

    @Override
    public String toString() {
        return "AdButton{" +
                "name='" + name + '\'' +
                ", index='" + index + '\'' +
                ", action='" + action.toString() + '\'' +
                '}';
    }

    /**
     * Returns -1, 0 or 1 rather than subtracting. For example, index 2 against 5 gives -1, which
     * places this button first.
     */
    public int compareIndex(AdButton another){
        if (this.index > another.index) {
            return 1;
        } else if (this.index < another.index) {
            return -1;
        } else {
            return 0;
        }
    }

}
