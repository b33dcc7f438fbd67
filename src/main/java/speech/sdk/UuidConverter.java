/*
 * Stores a UUID as its canonical text in a String column and parses it back, passing null through
 * both ways.
 */
package speech.sdk;

public class UuidConverter extends TypeConverter<String, java.util.UUID> {
    @Override
    public String getDBValue(java.util.UUID model) {
        return model == null ? null : model.toString();
    }

    @Override
    public java.util.UUID getModelValue(String data) {
        return data == null ? null : java.util.UUID.fromString(data);
    }
}
