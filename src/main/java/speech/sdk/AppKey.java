/*
 * Identifies a client app by its package name plus a signature digest, and interns instances
 * through a shared LRU cache so that of() usually returns one shared object for equal pairs. Both
 * fields must be non-empty. Equality and hashing use both fields, which lets the cache find an
 * existing key by value.
 */
package speech.sdk;

import android.text.TextUtils;
import android.util.LruCache;

public class AppKey {
    /**
     * Holds up to 100 keys, each mapped to itself, so a hit returns the shared instance. An
     * evicted key is simply rebuilt on the next of() call for that pair.
     */
    private static final LruCache<AppKey, AppKey> CACHE = new LruCache<AppKey, AppKey>(100);
    public final String packageName;
    public final String signature;

    private AppKey(String packageName, String signature) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("TextUtils.isEmpty(mPackageName) = true");
        }
        if (TextUtils.isEmpty(signature)) {
            throw new IllegalArgumentException("TextUtils.isEmpty(signature) = true");
        }
        this.packageName = packageName;
        this.signature = signature;
    }

    /**
     * A fresh instance is built first and used as the lookup probe, so empty input throws before
     * the cache is touched. The lookup and the put run under the cache's lock, so two threads
     * asking for the same pair end up with the same instance.
     */
    public static AppKey of(String packageName, String signature) {
        AppKey appKey;
        synchronized (CACHE) {
            appKey = new AppKey(packageName, signature);
            AppKey cached = CACHE.get(appKey);
            if (cached == null) {
                CACHE.put(appKey, appKey);
            } else {
                appKey = cached;
            }
        }
        return appKey;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AppKey)) {
            return false;
        }
        AppKey that = (AppKey) other;
        if (!this.packageName.equals(that.packageName) || !this.signature.equals(that.signature)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Multiplying the package hash by 37 makes order matter, so swapping the two strings
        // usually gives a different hash.
        return (this.packageName.hashCode() * 37) + 23273 + this.signature.hashCode();
    }

    @Override
    public String toString() {
        return String.format("AppKey[%s,%s]", new Object[]{this.packageName, this.signature});
    }
}
