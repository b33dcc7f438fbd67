/*
 * Request body that holds one DataSet2 for a push call.
 */
package speech.sdk;

public class PushRequest {
    public DataSet2 data_set;
}
