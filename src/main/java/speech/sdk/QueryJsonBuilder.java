package speech.sdk;

/**
 * build raw json for query result
 */

public interface QueryJsonBuilder {
    /**
     * Builds the result JSON anew on each call.
     */
    String toJson();
}
