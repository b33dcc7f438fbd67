/*
 * JSON bean that pairs an int hashcode with a long time and is serialized through its public
 * fields.
 */
package speech.sdk;

import com.torsazo.android.common.json.JsonBean;

public class AdStatus implements JsonBean {
    public int hashcode;
    public long time;

    /**
     * The no-arg constructor lets the JSON library create an instance before it fills the fields.
     */
    public AdStatus() {

    }

    public AdStatus(int hashcode, long time) {
        this.hashcode = hashcode;
        this.time = time;
    }

    @Override
    public String toString() {
        return "AdStatus{" +
                "hashcode=" + hashcode +
                ", time=" + time +
                '}';
    }
}
