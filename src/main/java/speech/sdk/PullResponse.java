/*
 * Carries one DataSet2 under the field name data_set.
 */
package speech.sdk;

public class PullResponse {
    public DataSet2 data_set;
}
