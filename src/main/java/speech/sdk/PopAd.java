package speech.sdk;

import android.support.annotation.NonNull;

import com.torsazo.android.common.json.JsonBean;

import java.util.List;

/**
 * One start-up pop-up ad of the pop server's list: its image, its action and buttons. Sorts
 * ascending by priority, as BannerResult does. hashCode names the ad's cached image and its
 * shown-record, so it depends only on what the server sent (id and image), the same after every
 * JSON round trip.
 */
public class PopAd implements JsonBean, Comparable<PopAd> {
    public int id;

    public int imageSourceId;

    public String imageUrl;

    public String title;

    public int priority;

    public AdAction action;

    public List<AdButton> adButtons;

    @Override
    public int compareTo(@NonNull PopAd another) {
        return Integer.compare(priority, another.priority);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PopAd)) {
            return false;
        }
        PopAd another = (PopAd) o;
        return id == another.id && imageSourceId == another.imageSourceId
                && (imageUrl == null ? another.imageUrl == null : imageUrl.equals(another.imageUrl));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * id + imageSourceId) + (imageUrl == null ? 0 : imageUrl.hashCode());
    }

    @Override
    public String toString() {
        return "PopAd{id=" + id + ", imageSourceId=" + imageSourceId + ", imageUrl='" + imageUrl
                + "', title='" + title + "', priority=" + priority + '}';
    }
}
