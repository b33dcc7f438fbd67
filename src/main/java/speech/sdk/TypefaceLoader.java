/*
 * Caches typefaces created from asset fonts in a static map keyed by asset name and guarded by the
 * map's own lock; entries are never removed.
 */
package speech.sdk;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;

public class TypefaceLoader {
    private static final ArrayMap<String, Typeface> typefaceCache = new ArrayMap<>();

    /**
     * Creation runs while the lock is held, so concurrent misses wait instead of each creating a
     * font; a cache hit ignores the assetManager argument.
     */
    public static Typeface loadTypeface(AssetManager assetManager, String typefaceName) {
        Typeface typeface;
        synchronized(typefaceCache) {
            typeface = typefaceCache.get(typefaceName);
        }
        if(typeface != null) {
            return typeface;
        } else {
            // Double-checked so each asset font is created only once.
            synchronized(typefaceCache) {
                typeface = typefaceCache.get(typefaceName);
                if(typeface != null) {
                    return typeface;
                } else {
                    typeface = Typeface.createFromAsset(assetManager, typefaceName);
                    typefaceCache.put(typefaceName, typeface);
                    return typeface;
                }
            }
        }
    }
}
