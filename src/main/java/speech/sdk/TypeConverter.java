package speech.sdk;

/**
 * Converts a model field type to the value stored in its column and back.
 */
public abstract class TypeConverter<D, M> {
    public abstract D getDBValue(M model);

    public abstract M getModelValue(D data);
}
