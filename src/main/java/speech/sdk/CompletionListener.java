/*
 * Declares one no-argument callback, onComplete, for completion listeners.
 */
package speech.sdk;

public interface CompletionListener {
        void onComplete();
    }
