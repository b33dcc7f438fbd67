// Stand-in for Google Play services' com.google.android.gms.fitness.data.DataSource (not served):
// sources are equal when their stream identifiers are.
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private DataType dataType;
    private int type;
    private String appPackageName;
    private String streamName = "";

    public DataType getDataType() {
        return dataType;
    }

    public String getStreamIdentifier() {
        return (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":" + appPackageName + ":" + streamName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataSource && getStreamIdentifier().equals(((DataSource) o).getStreamIdentifier());
    }

    @Override
    public int hashCode() {
        return getStreamIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return "DataSource{" + getStreamIdentifier() + "}";
    }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setAppPackageName(String packageName) {
            source.appPackageName = packageName;
            return this;
        }

        public Builder setType(int type) {
            source.type = type;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        public DataSource build() {
            if (source.dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            // The same object is handed out on every build, so calling a setter afterwards changes
            // sources already built, including their stream identifier and hash code. Play
            // services builds a new immutable source and also requires the source type to be set,
            // whereas here an unset type stays 0, which is TYPE_RAW.
            return source;
        }
    }
}
