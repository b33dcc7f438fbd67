package speech.sdk;

import java.util.List;

/**
 * The points of one data source, as the health cloud sends and takes them.
 */
public class DataSet2 {
    public String data_source_name;
    public long min_start_time_ms;
    public long max_end_time_ms;
    public List<Point> points;

    public static class Point {
        public String data_type;
        public long start_time_millis;
        public long end_time_millis;
        public int int_val;
        public Float fp_val;
        public String string_val;
    }
}
