/*
 * JSON bean for one banner entry: image URL, link, title, status flag, creation and update times,
 * and a priority that orders banners in ascending order through compareTo.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import com.torsazo.android.common.json.JsonBean;

public class BannerResult implements JsonBean, Comparable{

    public int id;

    public String imageUrl;

    public String link;

    public int priority;

    public boolean status;

    public String title;

    public long createAt;

    public long updateAt;


    @Override
    public int compareTo(@NonNull Object o) {
        // The cast is unchecked, so comparing with another type throws ClassCastException.
        BannerResult another = (BannerResult)o;
        return compareByPriority(another);
    }

    @Override
    public String toString() {
        return "BannerResult{" +
                "id=" + id +
                ", imageUrl='" + imageUrl + '\'' +
                ", link='" + link + '\'' +
                ", priority=" + priority +
                ", status=" + status +
                ", title='" + title + '\'' +
                ", createAt=" + createAt +
                ", updateAt=" + updateAt +
                '}';
    }

    /**
     * Returns -1, 0 or 1 without subtracting, so extreme priorities cannot overflow. For example,
     * priority 3 against 1 gives 1, which sorts this banner after the other.
     */
    public int compareByPriority(@NonNull BannerResult another){
        if (this.priority > another.priority) {
            return 1;
        } else if (this.priority < another.priority) {
            return -1;
        } else {
            return 0;
        }
    }
}
