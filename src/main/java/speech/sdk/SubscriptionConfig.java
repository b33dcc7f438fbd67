/*
 * Records which paths and tags a channel subscribes to, together with inverted indexes from keys
 * to those entries. A builder collects entries into sorted sets and maps and hands them to the
 * config. The config can then say whether an event type is indexed at all and whether it is
 * registered for every path.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SubscriptionConfig {
    public final Map<String, Set<String>> pathIndex;
    public final Set<String> paths;
    public final Map<String, Set<String>> tagIndex;
    public final Set<String> tags;

    public static class SubscriptionBuilder {
        public final Map<String, Set<String>> pathIndex;
        public final Set<String> paths;
        public final Map<String, Set<String>> tagIndex;
        public final Set<String> tags;

        public SubscriptionBuilder() {
            this.paths = new TreeSet();
            this.tags = new TreeSet();
            this.pathIndex = new TreeMap();
            this.tagIndex = new TreeMap();
        }

        /**
         * The config receives the builder's own collections rather than copies, so entries added
         * after build also change configs already built.
         */
        public SubscriptionConfig build() {
            return new SubscriptionConfig(this.paths, this.tags, this.pathIndex, this.tagIndex);
        }

        /**
         * Adds the path and lists it under each event type; a null or empty list records the path
         * with no event types.
         */
        public SubscriptionBuilder addPath(@NonNull String path, @Nullable List<String> eventTypes) {
            return addEntry(this.paths, this.pathIndex, path, eventTypes);
        }

        /**
         * Stores the eventType itself in tags and lists it under each given tag key in tagIndex.
         */
        public SubscriptionBuilder addTag(String eventType, List<String> tags) {
            return addEntry(this.tags, this.tagIndex, eventType, tags);
        }

        /**
         * Sets collapse duplicates, so adding the same entry twice under a key leaves the index
         * unchanged. A new key gets its own sorted set on first use.
         */
        private SubscriptionBuilder addEntry(@NonNull Set<String> entries, @NonNull Map<String, Set<String>> index, @NonNull String entry, @Nullable List<String> keys) {
            entries.add(entry);
            if (keys != null && !keys.isEmpty()) {
                for (String key : keys) {
                    Set<String> entryList = index.get(key);
                    if (entryList == null) {
                        entryList = new TreeSet();
                        index.put(key, entryList);
                    }
                    entryList.add(entry);
                }
            }
            return this;
        }
    }

    public SubscriptionConfig(Set<String> paths, Set<String> tags, Map<String, Set<String>> pathIndex, Map<String, Set<String>> tagIndex) {
        this.paths = paths;
        this.tags = tags;
        this.pathIndex = pathIndex;
        this.tagIndex = tagIndex;
    }

    public boolean hasIndex(String eventType) {
        return this.pathIndex.containsKey(eventType) || this.tagIndex.containsKey(eventType);
    }

    /**
     * True only when the event is listed under every known path. Example: paths a and b, with a
     * registered for x and b for x and y. Then x covers 2 of 2 and is true, y covers 1 of 2 and is
     * false, and an unknown event is false.
     */
    public boolean isFullyCovered(String event) {
        return this.pathIndex.get(event) != null && this.pathIndex.get(event).size() == this.paths.size();
    }
}
