/*
 * Produces growing retry delays: each nextDelay call doubles the previous delay until the level
 * reaches maxLevel. Calling reset returns to the starting level. For example, with (1, 4) the
 * delays are 1000, 2000, 4000, 8000, 8000 ms.
 */
package speech.sdk;

public final class ExponentialBackoff {
    private final int BASE_DELAY_MS = 1000;
    private final int initialLevel;
    private final int maxLevel;
    private int level;

    public ExponentialBackoff(int firstDelaySeconds, int maxDelaySeconds) {
        this.initialLevel = firstDelaySeconds;
        this.maxLevel = maxDelaySeconds;
        this.level = firstDelaySeconds;
    }

    // Returns 2^(level - 1) seconds in milliseconds, then raises the level up to maxLevel.
    public final int nextDelay() {
        // Requires level to be at least 1.
        int delay = 1 << (this.level - 1);
        this.level = Math.min(this.maxLevel, this.level + 1);
        return delay * 1000;
    }

    public final void reset() {
        if (DebugConfig.debugEnabled) {
            BtLog.debug("CountClock", "reset");
        }
        this.level = this.initialLevel;
    }
}
