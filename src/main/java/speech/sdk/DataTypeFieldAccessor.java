/*
 * Exposes the field metadata of a DataType through the FieldAccessor interface, using one shared
 * instance that DataPointAccessor.getDataType returns. Fields are addressed by their position in
 * the collection returned by b().
 */
package speech.sdk;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

final class DataTypeFieldAccessor
    implements FieldAccessor
{

    public static final DataTypeFieldAccessor INSTANCE = new DataTypeFieldAccessor();

    private DataTypeFieldAccessor()
    {
    }

    /**
     * Every per-index method goes through this lookup, so an index outside 0 to getFieldCount
     * minus one fails in get.
     */
    private static Field findField(DataType datatype, int index)
    {
        return (Field)datatype.b().get(index);
    }

    @Override
    public final int getFieldCount(Object obj)
    {
        return ((DataType)obj).b().size();
    }

    @Override
    public final int getFieldFormat(Object obj, int index)
    {
        return findField((DataType)obj, index).b();
    }

    @Override
    public final boolean isKnownField(String name)
    {
        return FieldLookup.lookup(name) != null;
    }

    @Override
    public final String getTypeName(Object obj)
    {
        return ((DataType)obj).a();
    }

    @Override
    public final boolean isOptionalField(Object obj, int index)
    {
        // Boolean.TRUE.equals treats a null result from c() as not optional, instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(findField((DataType)obj, index).c());
    }

    @Override
    public final String getFieldName(Object obj, int index)
    {
        return findField((DataType)obj, index).a();
    }
}
