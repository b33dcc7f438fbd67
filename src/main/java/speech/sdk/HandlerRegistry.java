/*
 * Process-wide registry that maps string ids to StateHandler instances and looks them up by id or
 * path.
 */
package speech.sdk;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler registry.
 */
public class HandlerRegistry {

    private static volatile HandlerRegistry instance;

    private Map<String, StateHandler> handlers = new HashMap<>();

    private HandlerRegistry() {}

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * threads that skip the lock.
     */
    public static HandlerRegistry getInstance() {
        if (instance == null) {
            synchronized (HandlerRegistry.class) {
                if (instance == null) {
                    instance = new HandlerRegistry();
                }
            }
        }
        return instance;
    }

    public boolean hasHandler(@NonNull String id) {
        return handlers.containsKey(id);
    }

    /**
     * A null or empty path yields null, as does a path with no entry. The map has no locking, so
     * it is read on the main thread as the annotation states.
     */
    @MainThread
    public StateHandler getHandler(String path) {
        if (!TextUtils.isEmpty(path)) {
            return handlers.get(path);
        }
        return null;
    }
}
