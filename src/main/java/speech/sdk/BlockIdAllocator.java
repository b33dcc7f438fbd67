/*
 * Keeps the start of the current block and a count within it in memory, and persists the start of
 * the next block before any id from a new block is returned.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;

// Hands out ids from blocks of 1000 reserved in the preferences, so ids stay unique across restarts.
class BlockIdAllocator {
    private long base = 0L;
    private SharedPreferences prefs;
    private long remaining = 1000L;

    public BlockIdAllocator(Context context) {
        prefs = context.getSharedPreferences("torsazo_wearable_data", Context.MODE_PRIVATE);
    }

    public long nextId() {
        long id;
        synchronized ("nextBlockId") {
            // The count starts at 1000, so the first call reserves a block: a stored 1000 yields
            // ids 1001 to 2000 and stores 2000.
            if (remaining >= 1000L) {
                base = prefs.getLong("nextBlockId", 1000L);
                remaining = 0;
                prefs.edit().putLong("nextBlockId", base + 1000L).apply();
            }
            remaining++;
            id = base + remaining;
        }
        return id;
    }

    /**
     * Skips ahead past an id seen elsewhere; for example, id 2345 sets base 2000 and count 345, so
     * the next id is 2346 and 3000 is stored.
     */
    public void advanceTo(long id) {
        synchronized ("nextBlockId") {
            if (id > base + remaining) {
                base = (id / 1000L) * 1000L;
                remaining = id - base;
                prefs.edit().putLong("nextBlockId", base + 1000L).apply();
            }
        }
    }
}
