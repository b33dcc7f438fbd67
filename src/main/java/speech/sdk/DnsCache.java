/*
 * Process-wide in-memory cache of host name resolutions, keyed by host string. lookup returns a
 * stored entry younger than 12 hours, measured on the elapsedRealtime clock. Otherwise it resolves
 * through InetAddress.getAllByName and stores the fresh result with the current time. Reads and
 * writes share one lock on the map, so concurrent misses are resolved one after another.
 */
package speech.sdk;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DnsCache {
    private final Map<String, CacheEntry> cache = new HashMap<>();
    private static DnsCache instance = null;

    private DnsCache() {
    }

    /**
     * Lazy singleton: the class lock makes sure only one instance is created even on a first
     * concurrent call.
     */
    public static DnsCache getInstance() {
        synchronized (DnsCache.class) {
            if (instance == null) {
                instance = new DnsCache();
            }
            return instance;
        }
    }

    public List<InetAddress> lookup(String host) throws UnknownHostException {
        if (host == null) {
            throw new UnknownHostException("hostname == null");
        }
        synchronized (cache) {
            if (cache.containsKey(host)) {
                CacheEntry entry = cache.get(host);
                // entries stay valid for 12 hours
                if ((SystemClock.elapsedRealtime() - entry.timestamp)
                        < 43200000L) {
                    DebugLogger.debug("DnsCacheManager", "Dns cache hit");
                    return entry.addresses;
                }
            }

            // Called while still holding the cache lock, so resolveAndCache can write the map
            // without locking again.
            return resolveAndCache(host);
        }
    }

    private List<InetAddress> resolveAndCache(String host) throws UnknownHostException {
        // host is not in the map or expired, check network
        DebugLogger.debug("DnsCacheManager", "Dns cache miss");
        // A failed resolution throws UnknownHostException before the put, so an expired entry
        // stays in the map until a later success replaces it.
        List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(host));
        CacheEntry entry = new CacheEntry(addresses);
        cache.put(host, entry);
        return addresses;
    }

    static class CacheEntry {
        List<InetAddress> addresses;
        long timestamp;

        public CacheEntry(List<InetAddress> addresses) {
            this.addresses = addresses;
            // elapsedRealtime keeps counting through device sleep and ignores wall-clock changes,
            // so the 12-hour age check is not thrown off by clock adjustments.
            this.timestamp = SystemClock.elapsedRealtime();
        }
    }
}
