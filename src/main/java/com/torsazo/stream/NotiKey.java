/*
 * Identifies a notification by package, id, tag and key. isSameNotification requires equal
 * packages when this one's package is set. It then compares keys if this key is non-null, and
 * otherwise compares ids and tags, where two null tags match.
 */
package com.torsazo.stream;

/**
 * Class to wrap notification info
 */
public class NotiKey {
    public String pkg;
    public int id;
    public String tag;
    public String key;

    public NotiKey(String packageName, int id, String tag, String key) {
        this.pkg = packageName;
        this.id = id;
        this.tag = tag;
        this.key = key;
    }

    public boolean isSameNotification(NotiKey otherKey) {
        if (pkg != null && !pkg.equals(otherKey.pkg)) {
            return false;
        }
        if (this.key != null) {
            return this.key.equals(otherKey.key);
        }
        return id == otherKey.id && (tag == null ? otherKey.tag == null : tag.equals(otherKey.tag));
    }
}
