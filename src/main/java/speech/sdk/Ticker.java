/*
 * Thread-safe counter that yields start, then start plus step, capped at limit, until reset.
 */
package speech.sdk;

public class Ticker {
  private final int start;
  private final int step;
  private final int limit;
  private int current;

  public Ticker(int start, int step, int limit) {
    this.start = start;
    this.step = step;
    this.limit = limit;
    current = start;
  }

  public synchronized int next() {
    final int result = Math.min(current, limit);
    // Example: Ticker(0, 5, 12) returns 0, 5, 10, 12, 12 and keeps returning 12.
    current = Math.min(current + step, limit);
    return result;
  }

  public synchronized void reset() {
    current = start;
  }

}
