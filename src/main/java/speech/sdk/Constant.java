package speech.sdk;

/**
 * The offline recognizer's keys and names that OfflineQuery reads: the bundle key of its search
 * result (a JSON array of {query, semantic}), the semantic actions of a cancelled or not understood
 * query, and the task that both map to.
 */
public final class Constant {
    public static final String SEARCH_RESULT_KEY = "search_result";
    public static final String ACTION_TYPE_CANCEL = "com.torsazo.semantic.action.CANCEL";
    public static final String ACTION_TYPE_UNKNOWN = "com.torsazo.semantic.action.UNKNOWN";
    public static final String TASK_TYPE_CANCEL = "public.cancel";

    private Constant() {
    }
}
