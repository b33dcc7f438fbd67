/*
 * Stores a Boolean as 1 or 0; when reading, any nonzero integer, such as 2, counts as true.
 */
package speech.sdk;

public class BooleanConverter extends TypeConverter<Integer, Boolean> {
    @Override
    public Integer getDBValue(Boolean model) {
        return model == null ? null : (model ? 1 : 0);
    }

    @Override
    public Boolean getModelValue(Integer data) {
        return data == null ? null : data != 0;
    }
}
