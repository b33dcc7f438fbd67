package speech.sdk;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;

public interface FitReadResult {
    /**
     * Returns the status of the read request
     */
    FitStatus getStatus();

    /**
     * Returns the requested data set
     * @param dataSource The data source of the data set to return.
     * @return Returns a {@link DataSet} for the given {@link DataSource}.
     */
    DataSet getDataSet(DataSource dataSource);
}
